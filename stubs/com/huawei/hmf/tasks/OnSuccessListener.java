// Stand-in for the Huawei SDK interface.
package com.huawei.hmf.tasks;

public interface OnSuccessListener<T> { void onSuccess(T result); }
