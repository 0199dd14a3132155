/*
 * Binds to LiveService and, once connected, fetches the session request and the locale and starts
 * two loops on their own HandlerThreads. A producer sends the service an assessment request, which
 * is skipped for ONE_TO_MANY sessions, and a current-exercise request. It waits on a latch for
 * both replies, which arrive on two more HandlerThreads, puts the results into a queue of at most
 * ten, and repeats 3 seconds after each cycle ends. A consumer takes changes one by one, hands
 * each one, except assessments in ONE_TO_MANY sessions, to the listener through uiHandler, and
 * waits for the listener to count down a latch before taking the next. The exercise and state the
 * consumer last handled are what the producer sends next, so the service can answer that nothing
 * changed.
 */
package com.telvolor.android.livesdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;

/**
 * One instance owns one service binding and, while polling, four HandlerThreads;
 * stopPollingCurrentExercise ends the threads and doUnbindService ends the binding.
 */
class LiveAPISessionPoller {

    /**
     * Extra keys for the start time and the time remaining that onSessionLeft sends to the
     * service.
     */
    static final String INITIAL_TIME = "initialTime";
    static final String TIME_REMAINING = "timeRemaining";
    
    /**
     * Capacity of changesQueue; once ten changes are waiting, the producer's put blocks until the
     * consumer takes one.
     */
    private static final int CHANGES_QUEUE_SIZE = 10;
    private static final long CHANGES_POLLING_INITIAL_DELAY = 0;
    /**
     * Zero delay: the consumer reposts itself at once, and its blocking take keeps this from
     * spinning.
     */
    private static final long CHANGES_POLLING_PERIOD = 0;
    private static final long POLLING_INITIAL_DELAY = 0;
    /**
     * Milliseconds from the end of one producer cycle to the start of the next, because the repost
     * happens only after both replies were handled.
     */
    private static final long POLLING_PERIOD = 3000;

    /**
     * Result codes for the current-exercise reply, checked in sendExerciseRequest next to
     * LiveService's success and failure codes.
     */
    static final int NO_CHANGES = -1;
    static final int HAS_CHANGED = 0;

    /**
     * Set when the service connects and cleared when it disconnects; while it is null, sendIntent
     * drops requests, and startPollingCurrentExercise and onSessionLeft return early.
     */
    Messenger mService;

    private final LiveAPISessionPollerListener listener;
    private final Context context;
    /**
     * When the constructor is given this end time, getSessionRequest skips the service and reports
     * the value as it is.
     */
    Date sessionScheduledEndAtOnClient;
    /**
     * Server time from the last assessment reply, so the next assessment request asks only for
     * later ones; null means the request asks from Date(0).
     */
    volatile Date lastPolledAtOnServer;

    /**
     * Raw hasStarted from the last consumed view state, reused when the consumer re-queues the
     * current view state after an assessment.
     */
    volatile Boolean hasStarted;

    /**
     * Written only by the consumer thread and read by the producer, which sends the id and the
     * state so the service can reply NO_CHANGES.
     */
    private volatile Exercise currentExercise;
    private volatile ExerciseState currentExerciseState;
    /**
     * Exercise of the last assessment or view state the consumer handled; a view state for the
     * same exercise is shown without animation.
     */
    private volatile Exercise assessmentExercise;

    /**
     * Read on the producer and consumer threads and set on uiHandler's thread by
     * getSessionRequest; ONE_TO_MANY turns off assessment requests and display.
     */
    volatile SessionRequest.SessionType sessionType;

    /**
     * Bound to the Looper of the thread that runs the constructor, since the no-argument Handler
     * needs one; every listener call and the session and locale replies run there.
     */
    private Handler uiHandler;

    /**
     * One HandlerThread per loop: producer requests, assessment replies, exercise replies and the
     * consumer, all created in startPollingCurrentExercise.
     */
    private HandlerThread networkProducerThread;
    private volatile Handler networkProducerHandler;
    private HandlerThread assessmentResultThread;
    private volatile Handler assessmentResultHandler;
    private HandlerThread exerciseResultThread;
    private volatile Handler exerciseResultHandler;

    private HandlerThread viewChangesConsumerThread;
    private volatile Handler viewChangesConsumerHandler;

    boolean isBound = false;

    /**
     * onServiceConnected starts the work in order: session request, locale, then polling; each
     * step needs mService to be set first, because sendIntent and startPollingCurrentExercise do
     * nothing without it.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = new Messenger(service);
            Log.i("service", "connected");
            getSessionRequest();
            getLocale();
            startPollingCurrentExercise();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Polling stops before mService is cleared; any request made afterwards is dropped by
            // sendIntent.
            stopPollingCurrentExercise();
            mService = null;
        }
    };

    /**
     * Both dates and the session type may be null; a null end time makes the poller fetch it once
     * connected, and a null session type counts as not ONE_TO_MANY.
     */
    LiveAPISessionPoller(@NonNull Context context, @Nullable Date lastPolledAtOnServer, @Nullable Date sessionScheduledEndAtOnClient, @Nullable SessionRequest.SessionType sessionType, @NonNull LiveAPISessionPollerListener listener) {
        uiHandler = new Handler();
        Log.i("service", "init");
        this.context = context;
        doBindService();
        this.lastPolledAtOnServer = lastPolledAtOnServer;
        this.sessionScheduledEndAtOnClient = sessionScheduledEndAtOnClient;
        this.listener = listener;
        this.sessionType = sessionType;
    }

    /**
     * BIND_AUTO_CREATE creates LiveService if it isn't running; the connection's callbacks then
     * drive the rest of the work.
     */
    private void doBindService() {
        context.bindService(new Intent(context, LiveService.class),
                connection, Context.BIND_AUTO_CREATE);
        isBound = true;
        Log.i("service", "bind");
    }

     /**
      * Unbinds at most once per bind because isBound is cleared; stopping the polling threads is
      * left to stopPollingCurrentExercise.
      */
     void doUnbindService() {
        if (isBound) {
            // Detach our existing connection.
            context.unbindService(connection);
            isBound = false;
            Log.i("service", "unbind");
        }
    }
    
    /**
     * If mService is null, nothing is delivered, and the intent's result receiver will never be
     * called. If send throws RemoteException, the receiver gets a failure.
     */
    private void sendIntent(Intent intent) {
        if (mService != null) {
            // Message.obtain takes a Message from the pool; the whole intent, with its methodName
            // and resultReceiver extras, travels as msg.obj.
            Message msg = Message.obtain();
            msg.obj = intent;
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                LiveService.sendFailure(new LiveSDKException("The service could not be reached.", e),
                        intent.getParcelableExtra("resultReceiver"));
            }

        }
    }

    /**
     * Asks the service only when no end time is known. On success, the end time and session type
     * come from the returned SessionRequest. onFetchedSessionEndAt is called in both cases, with
     * null when the reply held no session.
     */
    private void getSessionRequest() {
        if (sessionScheduledEndAtOnClient == null) {
            sendIntent(new Intent(context, LiveService.class).putExtra("methodName", "getSessionRequest")
                                                             .putExtra("resultReceiver", Utils.receiverForSending(new ResultReceiver(uiHandler) {
                                                                         @Override
                                                                         protected void onReceiveResult(int resultCode, Bundle resultData) {
                                                                             super.onReceiveResult(resultCode, resultData);
                                                                             switch (resultCode) {
                                                                                 case LiveService.RESULT_SUCCESS:
                                                                                     SessionRequest session = (SessionRequest) resultData.getSerializable("sessionRequest");
                                                                                     if (session != null) {
                                                                                         sessionScheduledEndAtOnClient = session.getSessionEndAt();
                                                                                         sessionType = session.sessionType;
                                                                                     }
                                                                                     listener.onFetchedSessionEndAt(sessionScheduledEndAtOnClient);

                                                                                     break;
                                                                                 // Any code other than success or failure is ignored,
                                                                                 // and the listener hears nothing.
                                                                                 case LiveService.RESULT_FAILURE:
                                                                                     listener.onFailure((LiveSDKException) resultData.getSerializable("cause"));
                                                                                     break;
                                                                             }
                                                                         }
                                                                     })
                                                             ));
        }
        else {
            listener.onFetchedSessionEndAt(sessionScheduledEndAtOnClient);
        }
    }

    /**
     * Applies the service's locale to this poller's Context resources; a failure or any code other
     * than success leaves the locale as it was, with no listener call.
     */
    private void getLocale() {
        sendIntent(new Intent(context, LiveService.class).putExtra("methodName", "getLocale")
                                                         .putExtra("resultReceiver", Utils.receiverForSending(new ResultReceiver(uiHandler) {
                                                             @Override
                                                             protected void onReceiveResult(int resultCode, Bundle resultData) {
                                                                 super.onReceiveResult(resultCode, resultData);
                                                                 switch (resultCode) {
                                                                     case LiveService.RESULT_SUCCESS:
                                                                         Locale locale = (Locale) resultData.getSerializable("locale");
                                                                         setLocale(context,locale);
                                                                         break;
                                                                 }
                                                             }
                                                         })
                                                         ));
    }

    /**
     * Changes the Configuration of context's Resources in place and writes it back with
     * updateConfiguration, so other code that uses the same Resources sees the new locale.
     */
    private void setLocale(Context context, Locale locale) {
        Resources res = context.getResources();

        Configuration config = res.getConfiguration();
        config.locale = locale;
        res.updateConfiguration(config, null);
    }

    /**
     * Asks for assessments recorded since lastPolledAtOnServer and counts the latch down once,
     * whatever the result, so the producer waiting on it can go on. Only a success stores data in
     * changes, under key; failures go to the listener through uiHandler.
     */
    private void sendAssessmentRequest(@NonNull final CountDownLatch latch, @NonNull final SparseArray<Object> changes, final int key) {
        sendIntent(new Intent(context, LiveService.class).putExtra("methodName", "getSessionStateChangesSinceTime")
                                                         .putExtra("recordedSince", lastPolledAtOnServer != null ? lastPolledAtOnServer : new Date(0))
                                                         .putExtra("resultReceiver", Utils.receiverForSending(new ResultReceiver(assessmentResultHandler) {
                                                             @Override
                                                             protected void onReceiveResult(int resultCode, Bundle resultData) {
                                                                 super.onReceiveResult(resultCode, resultData);
                                                                 switch (resultCode) {
                                                                     case LiveService.RESULT_SUCCESS:
                                                                         // Sorting by recordedAtOnServer, oldest first, lets
                                                                         // the producer queue the assessments, and the
                                                                         // consumer show them, in the order they were
                                                                         // recorded.
                                                                         List<ExerciseAssessment> assessments = (ArrayList<ExerciseAssessment>) resultData.getSerializable("changes");
                                                                         Collections.sort(assessments, new Comparator<ExerciseAssessment>() {
                                                                             @Override
                                                                             public int compare(ExerciseAssessment lhs, ExerciseAssessment rhs) {
                                                                                 return lhs.recordedAtOnServer.compareTo(rhs.recordedAtOnServer);
                                                                             }
                                                                         });
                                                                         // Taking the server's time rather than the client's
                                                                         // means the next request's cut-off uses the server's
                                                                         // own clock.
                                                                         lastPolledAtOnServer = (Date) resultData.getSerializable("serverTime");
                                                                         // Keys 1 and 2 keep the two replies apart in the
                                                                         // shared SparseArray, which both result threads write.
                                                                         synchronized (changes) { changes.put(key, assessments); }
                                                                         break;
                                                                     case LiveService.RESULT_FAILURE:
                                                                         // Posted because this code runs on the result
                                                                         // thread, and listener calls belong on uiHandler's
                                                                         // thread.
                                                                         uiHandler.post(new Runnable() {
                                                                             @Override
                                                                             public void run() {
                                                                                 listener.onFailure((LiveSDKException) resultData.getSerializable("cause"));
                                                                             }
                                                                         });
                                                                         break;
                                                                     // Codes other than success and failure are reported
                                                                     // as UnhandledExerciseResultException.
                                                                     default:
                                                                         uiHandler.post(new Runnable() {
                                                                             @Override
                                                                             public void run() {
                                                                                 listener.onFailure(new LiveSDKException.UnhandledExerciseResultException());
                                                                             }
                                                                         });
                                                                         break;
                                                                 }
                                                                 // Counted down on every path, so each reply, failed
                                                                 // or not, releases its share of the producer's wait.
                                                                 latch.countDown();
                                                             }
                                                         })));
    }

        /**
         * Sends the consumer's last exercise id and state so the service can answer NO_CHANGES
         * when they still match; both are null before any view state has been consumed. Like the
         * assessment request, it counts the latch down on every path and stores only a changed
         * state under key.
         */
        private void sendExerciseRequest(@NonNull final CountDownLatch latch, @NonNull final SparseArray<Object> changes, final int key) {
            sendIntent(new Intent(context, LiveService.class).putExtra("methodName", "getCurrentExerciseStatusIfDifferent")
                                                             .putExtra("exerciseId", currentExercise != null ? currentExercise._id : null)
                                                             .putExtra("currentExerciseStatus", currentExerciseState)
                                                             .putExtra("resultReceiver", Utils.receiverForSending(new ResultReceiver(exerciseResultHandler) {
                                                                 @Override
                                                                 protected void onReceiveResult(int resultCode, Bundle resultData) {
                                                                     super.onReceiveResult(resultCode, resultData);
                                                                     switch (resultCode) {
                                                                         // NO_CHANGES only notifies the listener; nothing
                                                                         // reaches the queue, so the consumer keeps its
                                                                         // current view.
                                                                         case NO_CHANGES:
                                                                             uiHandler.post(new Runnable() {
                                                                                 @Override
                                                                                 public void run() {
                                                                                     listener.onNoChanges();
                                                                                 }
                                                                             });
                                                                             break;
                                                                         case HAS_CHANGED:
                                                                             Exercise exercise = (Exercise) resultData.getSerializable("exercise");
                                                                             ExerciseState exerciseState = (ExerciseState) resultData.getSerializable("exerciseState");
                                                                             // A missing hasLessonStarted extra reads as false,
                                                                             // so states built here never carry a null
                                                                             // hasStarted; only the consumer's re-queued copy
                                                                             // can.
                                                                             boolean hasLessonStarted = resultData.getBoolean("hasLessonStarted", false);
                                                                             ExerciseViewState state = new ExerciseViewState();
                                                                             state.exercise = exercise;
                                                                             state.exerciseState = exerciseState;
                                                                             state.hasStarted = hasLessonStarted;
                                                                             synchronized (changes) { changes.put(key, state); }
                                                                             break;
                                                                         case LiveService.RESULT_FAILURE:
                                                                             uiHandler.post(new Runnable() {
                                                                                 @Override
                                                                                 public void run() {
                                                                                     listener.onFailure((LiveSDKException) resultData.getSerializable("cause"));
                                                                                 }
                                                                             });
                                                                             break;
                                                                         default:
                                                                             uiHandler.post(new Runnable() {
                                                                                 @Override
                                                                                 public void run() {
                                                                                     listener.onFailure(new LiveSDKException.UnhandledExerciseResultException());
                                                                                 }
                                                                             });
                                                                             break;
                                                                     }
                                                                     latch.countDown();
                                                                 }
                                                             }
                                                             )));
        }

    /**
     * One polling cycle on networkProducerThread: send the requests, block until every reply has
     * counted down the latch, then queue the results and schedule the next cycle.
     */
    private final Runnable networkProducingPoller = new Runnable() {
        @Override
        public void run() {
            // A null sessionType is not ONE_TO_MANY, so assessments are requested until
            // getSessionRequest says otherwise. Example: a null type gives a latch of 2 and keys 1
            // and 2; ONE_TO_MANY gives a latch of 1 and only key 2.
            final boolean shouldSendAssessmentRequest = sessionType != SessionRequest.SessionType.ONE_TO_MANY;
            final CountDownLatch pollingLatch = new CountDownLatch(shouldSendAssessmentRequest ? 2 : 1);
            // A new SparseArray each cycle, so a request that stored nothing leaves its key empty
            // and get returns null below.
            final SparseArray<Object> changes = new SparseArray<>();
            if (shouldSendAssessmentRequest) {
                sendAssessmentRequest(pollingLatch, changes, 1);
            }
            sendExerciseRequest(pollingLatch, changes, 2);
            try {
                // An interrupt, as sent by stopPollingCurrentExercise, ends the wait early;
                // whatever replies are already in changes are still queued.
                pollingLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (shouldSendAssessmentRequest) {
                List<ExerciseAssessment> assessments = (List<ExerciseAssessment>) changes.get(1);
                if (assessments != null) {
                    // Assessments go in oldest first and ahead of this cycle's view state, so the
                    // consumer shows them before the current exercise.
                    for (ExerciseAssessment assessment : assessments) {
                        if (assessment != null) {
                            try {
                                changesQueue.put(assessment);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            final ExerciseViewState state = (ExerciseViewState) changes.get(2);
            if (state != null) {
                try {
                    changesQueue.put(state);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The handler is null once stopPollingCurrentExercise has run, which ends the loop;
            // otherwise the next cycle starts 3000 ms after this one finished.
            if (networkProducerHandler != null) {
                networkProducerHandler.postDelayed(networkProducingPoller, POLLING_PERIOD);
            }
        }
    };

    /**
     * Holds ExerciseAssessment and ExerciseViewState objects; every put runs on the producer's
     * thread and every take on the consumer's thread.
     */
    private final BlockingQueue<Object> changesQueue = new ArrayBlockingQueue<>(CHANGES_QUEUE_SIZE);

    /**
     * Needs a connected service. Creates the four threads and posts both loops with no delay; the
     * two result handlers are the threads that each request's ResultReceiver runs on.
     */
    void startPollingCurrentExercise() {
        if (mService == null) {
            Log.i("polling", "no service connected");
            return;
        } else {
            networkProducerThread = new HandlerThread("networkProducerHandler");
            networkProducerThread.start();
            networkProducerHandler = new Handler(networkProducerThread.getLooper());
            networkProducerHandler.postDelayed(networkProducingPoller, POLLING_INITIAL_DELAY);
            assessmentResultThread = new HandlerThread("assessmentResultHandler");
            assessmentResultThread.start();
            assessmentResultHandler = new Handler(assessmentResultThread.getLooper());
            exerciseResultThread = new HandlerThread("exerciseResultHandler");
            exerciseResultThread.start();
            exerciseResultHandler = new Handler(exerciseResultThread.getLooper());
            viewChangesConsumerThread = new HandlerThread("viewChangesConsumerHandler");
            viewChangesConsumerThread.start();
            viewChangesConsumerHandler = new Handler(viewChangesConsumerThread.getLooper());
            viewChangesConsumerHandler.postDelayed(viewChangesConsumingPoller, CHANGES_POLLING_INITIAL_DELAY);


            Log.i("polling", "Create pollers");
        }
    }

    /**
     * Also drops pending uiHandler posts, including listener callbacks that replies have already
     * queued. Nulling the handlers stops both loops from rescheduling, and interrupting the
     * producer and consumer ends their waits for replies, changes or the listener's latch.
     */
    void stopPollingCurrentExercise() {
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        if (networkProducerThread != null) {
            networkProducerThread.quit();
            networkProducerThread.interrupt();
        }
        // Each field is cleared so that a later startPollingCurrentExercise builds new threads and
        // both loops' null checks see the stop.
        networkProducerThread = null;
        if (networkProducerHandler != null) {
            networkProducerHandler.removeCallbacksAndMessages(null);
        }
        networkProducerHandler = null;
        // The result threads are only quit, not interrupted; replies that arrive afterwards are
        // dropped, because their handler's looper has quit.
        if (assessmentResultThread != null) {
            assessmentResultThread.quit();
        }
        assessmentResultThread = null;
        if (assessmentResultHandler != null) {
            assessmentResultHandler.removeCallbacksAndMessages(null);
        }
        assessmentResultHandler = null;
        if (exerciseResultThread != null) {
            exerciseResultThread.quit();
        }
        exerciseResultThread = null;
        if (exerciseResultHandler != null) {
            exerciseResultHandler.removeCallbacksAndMessages(null);
        }
        exerciseResultHandler = null;
        if (viewChangesConsumerThread != null) {
            viewChangesConsumerThread.quit();
            viewChangesConsumerThread.interrupt();
        }
        viewChangesConsumerThread = null;
        if (viewChangesConsumerHandler != null) {
            viewChangesConsumerHandler.removeCallbacksAndMessages(null);
        }
        viewChangesConsumerHandler = null;
        Log.i("polling", "Destroy pollers");
    }

    /**
     * Handles one change per run on viewChangesConsumerThread: take blocks until the producer
     * queues something, the change goes to the listener through uiHandler, and the run waits on
     * animationLatch so the next change waits for the listener to finish.
     */
    private final Runnable viewChangesConsumingPoller = new Runnable() {
        @Override
        public void run() {
            try {
                final Object change = changesQueue.take();
                final CountDownLatch animationLatch = new CountDownLatch(1);

                if (change instanceof ExerciseAssessment) {
                    // Assessments queued before the session type became ONE_TO_MANY are skipped;
                    // counting the latch down here keeps the await below from blocking.
                    if (sessionType != SessionRequest.SessionType.ONE_TO_MANY) {
                        final ExerciseAssessment assessment = (ExerciseAssessment) change;
                        boolean tempShouldAnimate = true;
                        // Animation is skipped when the assessment is for the exercise already
                        // current, or when both exercises are null. Example: with currentExercise
                        // E1, an assessment for E1 gives shouldAnimate false and one for E2 gives
                        // true.
                        assessmentExercise = assessment.exercise;
                        if (assessment.exercise != null) {
                            if (assessment.exercise.equals(currentExercise)) {
                                tempShouldAnimate = false;
                            }
                        } else if (currentExercise == null) {
                            tempShouldAnimate = false;
                        }
                        final boolean shouldAnimate = tempShouldAnimate;
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // This thread may post after stopPollingCurrentExercise dropped
                                // the pending posts, when the listener may be gone.
                                if (viewChangesConsumerHandler == null) {
                                    return;
                                }
                                listener.onExerciseAssessmentChanged(assessment, animationLatch, shouldAnimate, sessionType);
                            }
                        });
                    } else {
                        animationLatch.countDown();
                    }
                } else if (change instanceof ExerciseViewState) {
                    final ExerciseViewState viewState = (ExerciseViewState) change;
                    boolean tempShouldAnimate = true;
                    // Compared with assessmentExercise, not currentExercise: after an assessment
                    // for E2, a view state for E2 comes without animation, while one for E3
                    // animates. A view state with no exercise animates only if an exercise was
                    // current before.
                    if (viewState.exercise != null) {
                        if (viewState.exercise.equals(assessmentExercise)) {
                            tempShouldAnimate = false;
                        }
                    } else if (currentExercise == null) {
                        tempShouldAnimate = false;
                    }
                    boolean tempHasStarted = false;
                    // A null hasStarted counts as not started for the listener, while the field
                    // below keeps the raw value.
                    if (viewState.hasStarted != null) {
                        tempHasStarted = viewState.hasStarted;
                    }
                    final boolean hasStarted = tempHasStarted;
                    final boolean shouldAnimate = tempShouldAnimate;
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Dropped once polling has stopped, as above.
                            if (viewChangesConsumerHandler == null) {
                                return;
                            }
                            listener.onExerciseViewStateChanged(animationLatch, viewState.exercise, viewState.exerciseState, hasStarted, shouldAnimate, sessionType);
                        }
                    });
                    // Updated after the post; the posted Runnable reads viewState and the final
                    // locals, so these writes don't change what the listener gets. The producer's
                    // next exercise request sends currentExercise and currentExerciseState.
                    assessmentExercise = viewState.exercise;
                    currentExercise = viewState.exercise;
                    currentExerciseState = viewState.exerciseState;
                    LiveAPISessionPoller.this.hasStarted = viewState.hasStarted;
                }

                // Blocks until the listener counts the latch down; an interrupt from
                // stopPollingCurrentExercise ends the wait through the catch below.
                animationLatch.await();
                // if we have no additional changes and if we just consumed an exerciseAssessment, which might be old, and the server didn't return
                // any additional changes, we should consume the latest view state
                if (changesQueue.isEmpty() && change instanceof ExerciseAssessment) {
                    // Example: the queue held only an assessment for E2 while E3 is current; after
                    // the assessment is shown, this copy of E3 is queued, and since
                    // assessmentExercise is now E2, it animates back to E3.
                    final ExerciseViewState currentViewState = new ExerciseViewState();
                    currentViewState.exercise = currentExercise;
                    currentViewState.exerciseState = currentExerciseState;
                    // This is the field, because the local hasStarted belongs to the other branch;
                    // it is null if no view state has been consumed yet.
                    currentViewState.hasStarted = hasStarted;
                    // Put from the producer thread because put can block when the queue is full.
                    // This thread is the only one that drains the queue, so blocking here would
                    // never end. Polling may have stopped meanwhile, leaving no producer.
                    final Handler producerHandler = networkProducerHandler;
                    if (producerHandler != null) producerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                changesQueue.put(currentViewState);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } catch (InterruptedException e) {
                // An interrupted take or await skips the change; the loop still reposts unless
                // polling has stopped.
                e.printStackTrace();
            }
            // The null check ends the loop after stopPollingCurrentExercise; otherwise the next
            // run is queued on this thread's looper.
            if (viewChangesConsumerHandler != null) {
                viewChangesConsumerHandler.postDelayed(viewChangesConsumingPoller, CHANGES_POLLING_PERIOD);
            }
        }
    };

    /**
     * One queued view change; hasStarted is a Boolean so that the re-queued copy can carry the
     * field's null.
     */
    private static class ExerciseViewState {
        Exercise exercise;
        ExerciseState exerciseState;
        Boolean hasStarted;
    }

    /**
     * Calls come on uiHandler's thread. The consumer waits on each latch it passes, so an
     * implementation has to count it down once it is done with the change, or no further changes
     * are delivered.
     */
    interface LiveAPISessionPollerListener {
        void onExerciseAssessmentChanged(@NonNull ExerciseAssessment assessment, @NonNull CountDownLatch latch, boolean shouldAnimate, @Nullable SessionRequest.SessionType sessionType);
        void onExerciseViewStateChanged(@Nullable CountDownLatch latch, @Nullable Exercise exercise, @Nullable ExerciseState state, boolean hasLessonStarted, boolean shouldAnimate, @Nullable SessionRequest.SessionType sessionType);
        void onNoChanges();
        void onFailure(LiveSDKException exception);
        void onFetchedSessionEndAt(Date endAt);
    }

    /**
     * Tells the service the session was left, with the start time and the time remaining under
     * INITIAL_TIME and TIME_REMAINING. The intent has no resultReceiver, so no reply is handled,
     * and nothing is sent without a connected service.
     */
    void onSessionLeft(Long timeSessionStarted, Long timeLeft) {
        if (mService == null) {
            Log.i("poller", "session left not called");
            return;
        }
        else {
            Log.i("poller", "session left");
        }
        // As Long objects, the times match putExtra's Serializable overload, so null values are
        // stored as they are.
        sendIntent(new Intent(context, LiveService.class).putExtra("methodName", "leftSession")
                                                         .putExtra(INITIAL_TIME, timeSessionStarted)
                                                         .putExtra(TIME_REMAINING, timeLeft));
    }
}
