// Stand-in for the Huawei SDK interface: the game service calls onExit when play time is used up.
package com.huawei.hms.jos;

public interface AntiAddictionCallback { void onExit(); }
