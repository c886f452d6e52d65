// Stand-in for the Huawei SDK class: the signed-in player.
package com.huawei.hms.jos.games.player;

public final class Player { }
