/*
 * Authorization reply body, carrying only the token the API returns.
 */
package com.telvolor.android.livesdk;

class LiveAPIAuthResponseBody {

    String token;
}
