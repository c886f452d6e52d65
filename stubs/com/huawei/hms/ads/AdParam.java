// Stand-in for the Huawei SDK class: an ad request's parameters.
package com.huawei.hms.ads;

public final class AdParam {
    public static final class Builder {
        public AdParam build() { return new AdParam(); }
    }
}
