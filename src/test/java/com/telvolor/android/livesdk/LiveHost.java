/*
 * Each call travels as an Intent in Message.obj to the service's Messenger. The reply comes back
 * through a parcelled ResultReceiver whose Handler runs on replyThread, so call can block the test
 * thread on a queue while the reply is delivered on another thread. The constructor must complete
 * before any call: it starts the server, builds the service, registers its binder with
 * Robolectric, binds, idles the main looper so messenger is set, and starts replyThread. stop
 * shuts the reply thread, the service and the server.
 */
package com.telvolor.android.livesdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.ResultReceiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import livelessonapi.LiveApiServer;

/**
 * The host app's part, as Robolectric needs it: creates LiveService, registers its binding, binds
 * it and calls its methods through the Messenger; also starts the Live API replacement at the
 * sandbox_base_url setting.
 */
class LiveHost {

    /**
     * Fixed ids sent by authorize; tests compare the stored learner id against LEARNER_ID.
     */
    static final String CLIENT_ID = "client-1";
    static final String LEARNER_ID = "learner-7";

    /** A reply: the result code and its data. */
    static class Reply {
        final int code;
        final Bundle data;

        Reply(int code, Bundle data) {
            this.code = code;
            this.data = data;
        }

        /**
         * data is the Bundle the service replied with; a reply with no data makes this throw.
         */
        Object get(String key) {
            return data.get(key);
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final LiveApiServer server;
    final LiveService service;
    private Messenger messenger;
    /**
     * A separate thread, so replies arrive while the test thread waits in call; a Handler on the
     * main looper would run only when the test idles it.
     */
    private final HandlerThread replyThread = new HandlerThread("host replies");

    LiveHost(long sessionLength) throws IOException {
        // The server listens on the port of the sandbox base URL, which is the address the service
        // uses for the SANDBOX target.
        int port = Uri.parse(app.getString(R.string.sandbox_base_url)).getPort();
        server = new LiveApiServer(port, Paths.get("stubs", "live-api"), sessionLength).start();
        service = Robolectric.buildService(LiveService.class).create().get();
        Intent bindIntent = new Intent(app, LiveService.class);
        // Robolectric does not connect bindService on its own; this tells its shadow which binder
        // to hand back for LiveService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LiveService.class), service.onBind(bindIntent));
        app.bindService(bindIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                messenger = new Messenger(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                messenger = null;
            }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected is posted to the main looper, and idling runs it so that messenger is
        // set before the constructor returns.
        shadowOf(Looper.getMainLooper()).idle();
        replyThread.start();
    }

    void stop() {
        replyThread.quit();
        service.onDestroy();
        server.stop();
    }

    static Intent method(String methodName) {
        return new Intent().putExtra(LiveService.METHOD_NAME, methodName);
    }

    /** Sends the method's Intent and waits for its reply; null when none comes. */
    Reply call(Intent intent) throws RemoteException, InterruptedException {
        final BlockingQueue<Reply> replies = new LinkedBlockingQueue<>();
        // receiverForSending gives a plain ResultReceiver that forwards to this one, and this one
        // puts the reply in the queue on replyThread.
        intent.putExtra(LiveService.RESULT_RECEIVER, Utils.receiverForSending(new ResultReceiver(new Handler(replyThread.getLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                replies.add(new Reply(resultCode, resultData));
            }
        }));
        send(intent);
        // poll returns null after five seconds with no reply; the helpers below then fail with a
        // NullPointerException when they read from it.
        return replies.poll(5, TimeUnit.SECONDS);
    }

    /**
     * One-way: no ResultReceiver is attached and nothing waits for the outcome, which suits
     * methods that send no reply.
     */
    void send(Intent intent) throws RemoteException {
        Message message = Message.obtain();
        message.obj = intent;
        // messenger is still null if the binding never connected, and then this throws.
        messenger.send(message);
    }

    Reply authorize() throws RemoteException, InterruptedException {
        // Targets SANDBOX, which the service stores, so later calls can leave the target out.
        return call(method(LiveService.AUTHORIZE)
                .putExtra(LiveService.AUTHORIZE_PARAM_CLIENT_ID, CLIENT_ID)
                .putExtra(LiveService.AUTHORIZE_PARAM_LEARNER_ID, LEARNER_ID)
                .putExtra(LiveService.AUTHORIZE_PARAM_HMAC, "hmac-of-learner-7")
                .putExtra(LiveService.SDK_TARGET, LiveSDKTarget.SANDBOX));
    }

    SessionRequest createSession(String lessonId, Date startAt) throws RemoteException, InterruptedException {
        // Reads the SessionRequest the service puts in a successful reply.
        return (SessionRequest) call(method(LiveService.CREATE_SESSION_REQUEST)
                .putExtra(LiveService.CREATE_SESSION_REQUEST_PARAM_LEARNER_NAME, "Ann")
                .putExtra(LiveService.CREATE_SESSION_REQUEST_PARAM_LESSON_ID, lessonId)
                .putExtra(LiveService.CREATE_SESSION_REQUEST_PARAM_SESSION_START_AT, startAt)
                .putExtra(LiveService.CREATE_SESSION_REQUEST_PARAM_LEARNER_PHOTO_URL, "https://photos.invalid/ann.png")
                .putExtra(LiveService.CREATE_SESSION_REQUEST_PARAM_HMAC, "hmac-of-ann"))
                .get(LiveService.CREATE_SESSION_REQUEST_RET_SESSION_REQUEST);
    }

    /**
     * Fetches the lesson for a session request; the request only needs to exist, not to have
     * started.
     */
    Lesson lesson(String sessionRequestId) throws RemoteException, InterruptedException {
        return (Lesson) call(method(LiveService.GET_SESSION_LESSON)
                .putExtra(LiveService.GET_SESSION_LESSON_PARAM_SESSION_REQUEST_ID, sessionRequestId))
                .get(LiveService.GET_SESSION_LESSON_RET_LESSON);
    }

    /**
     * onSessionEnded may be null; when given, it later receives the session-left report. Locale.US
     * becomes the stored lesson locale.
     */
    Reply startSession(String sessionRequestId, ResultReceiver onSessionEnded) throws RemoteException, InterruptedException {
        return call(method(LiveService.START_SESSION)
                .putExtra(LiveService.START_SESSION_PARAM_SESSION_REQUEST_ID, sessionRequestId)
                .putExtra(LiveService.START_SESSION_PARAM_LESSON_LOCALE, Locale.US)
                .putExtra(LiveService.ON_SESSION_ENDED_RESULT_RECEIVER, onSessionEnded));
    }
}
