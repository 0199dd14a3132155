package com.telvolor.android.livesdk;

import android.os.ResultReceiver;

import org.robolectric.annotation.Implements;

/**
 * Replaces Robolectric's ResultReceiver shadow, which calls onReceiveResult on the very object send
 * is called on: a receiver that travelled as a parcelled copy (Utils.receiverForSending) would
 * never reach the original. With no methods, the framework's own send runs and posts to the
 * original's Handler.
 */
@Implements(ResultReceiver.class)
public class FrameworkResultReceiverShadow {
}
