package com.velvonix.h5shell;

/**
 * Settles one rewarded-ad attempt. verify() (the ad paid out) and close() (the ad closed) return
 * null until both have happened, then "rewarded"; closeTimeout() and fail() always settle it.
 */
final class RewardGate {
    private boolean rewarded, closed;

    String verify() { rewarded = true; return closed ? "rewarded" : null; }
    String close() { closed = true; return rewarded ? "rewarded" : null; }
    String closeTimeout() { return rewarded ? "rewarded" : "cancelled"; }
    String fail() { return rewarded ? "rewarded" : "failed"; }
}
