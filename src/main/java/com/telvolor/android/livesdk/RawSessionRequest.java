package com.telvolor.android.livesdk;

/**
 * A SessionRequest under another type, so that the SessionRequest deserializer can hand the plain
 * fields back to Gson without calling itself.
 */
class RawSessionRequest extends SessionRequest {
}
