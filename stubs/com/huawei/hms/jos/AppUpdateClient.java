// Stand-in for the Huawei SDK update client. The store's latest version code is the system property
// updatesdk.latestVersionCode (unset: no newer version); updatesdk.compulsory marks it forced.
package com.huawei.hms.jos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

public final class AppUpdateClient {
    public void checkAppUpdate(Context context, CheckUpdateCallBack callBack) {
        long installed;
        try {
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException error) {
            callBack.onUpdateStoreError(-1);
            return;
        }
        int latest = Integer.getInteger("updatesdk.latestVersionCode", 0);
        Intent info = new Intent().putExtra("status", latest > installed ? 1 : 0);
        if (latest > installed) {
            info.putExtra("updatesdk_update_info", new ApkUpgradeInfo(latest))
                    .putExtra("compulsoryUpdateCancel", Boolean.getBoolean("updatesdk.compulsory"));
        }
        callBack.onUpdateInfo(info);
    }

    public void showUpdateDialog(Context context, ApkUpgradeInfo info, boolean forced) {
        // The Update button has no action in this stub, unlike the Huawei SDK dialog, which leads
        // the user on to the store update.
        new AlertDialog.Builder(context).setTitle("Update available")
                .setMessage("Version " + info.versionCode + " is available in the store.")
                .setCancelable(!forced).setPositiveButton("Update", null).show();
    }

    public void releaseCallBack() { }
}
