// Stand-in for the Huawei SDK class: a signed-in account.
package com.huawei.hms.support.account.result;

public final class AuthAccount { }
