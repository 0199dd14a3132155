package com.telvolor.android.livesdk;

import java.util.Date;

/**
 * Envelope of every Live API reply.
 */
class LiveAPIResponse<T> {

    T data;
    Metadata metadata;

    static class Metadata {
        Date serverTime;
    }
}
