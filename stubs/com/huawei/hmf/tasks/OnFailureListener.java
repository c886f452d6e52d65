// Stand-in for the Huawei SDK interface.
package com.huawei.hmf.tasks;

public interface OnFailureListener { void onFailure(Exception exception); }
