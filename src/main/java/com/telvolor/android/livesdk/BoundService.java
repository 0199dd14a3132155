package com.telvolor.android.livesdk;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.annotation.Nullable;

/**
 * A bound service that takes Intents as Message.obj through the Messenger its binder gives, and
 * hands each to onHandleIntent, one at a time, on the service's own worker thread.
 */
public abstract class BoundService extends Service {

    private HandlerThread workerThread;
    private Messenger messenger;

    @Override
    public void onCreate() {
        super.onCreate();
        workerThread = new HandlerThread(getClass().getSimpleName());
        workerThread.start();
        messenger = new Messenger(new Handler(workerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                onHandleIntent((Intent) msg.obj);
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        workerThread.quit();
        super.onDestroy();
    }

    protected abstract void onHandleIntent(@Nullable Intent intent);
}
