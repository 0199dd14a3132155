package com.telvolor.android.livesdk;

import android.content.Context;
import android.os.Parcel;
import android.os.ResultReceiver;

class Utils {

    /**
     * Throws CheckedNullException when any of the objects is null.
     */
    static void ensureNonNull(Object... objects) throws LiveSDKException.CheckedNullException {
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] == null) {
                throw new LiveSDKException.CheckedNullException("Argument " + i + " must not be null.");
            }
        }
    }

    static int dpToPixels(int dp, Context context) {
        return dpToPixels(dp, context.getResources().getDisplayMetrics().density);
    }

    static int dpToPixels(int dp, float scale) {
        return (int) (dp * scale + 0.5f);
    }

    /**
     * A plain ResultReceiver that forwards to the given one. Unlike an anonymous subclass, it can
     * be unparcelled anywhere, so it can travel inside an Intent to the service.
     */
    static ResultReceiver receiverForSending(ResultReceiver actualReceiver) {
        Parcel parcel = Parcel.obtain();
        actualReceiver.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ResultReceiver receiverForSending = ResultReceiver.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return receiverForSending;
    }
}
