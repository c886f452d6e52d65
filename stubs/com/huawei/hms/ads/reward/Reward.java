// Stand-in for the Huawei SDK class: the reward a rewarded ad paid out.
package com.huawei.hms.ads.reward;

public final class Reward { }
