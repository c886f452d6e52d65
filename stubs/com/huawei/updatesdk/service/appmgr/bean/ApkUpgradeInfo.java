// Stand-in for the Huawei SDK class: the store's newer version.
package com.huawei.updatesdk.service.appmgr.bean;

import java.io.Serializable;

public final class ApkUpgradeInfo implements Serializable {
    public final int versionCode;

    public ApkUpgradeInfo(int versionCode) { this.versionCode = versionCode; }
}
