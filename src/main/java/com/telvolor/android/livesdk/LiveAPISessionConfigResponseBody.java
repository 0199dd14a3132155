package com.telvolor.android.livesdk;

/**
 * The meeting key and secret, each AES-encrypted and hex encoded.
 */
class LiveAPISessionConfigResponseBody {

    String sessionStartId;
    String sessionStartCode;
}
