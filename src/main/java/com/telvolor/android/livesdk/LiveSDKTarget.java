package com.telvolor.android.livesdk;

/**
 * The Live API a host app talks to: PRODUCTION, or the SANDBOX it tests against.
 */
public enum LiveSDKTarget {
    PRODUCTION,
    SANDBOX
}
