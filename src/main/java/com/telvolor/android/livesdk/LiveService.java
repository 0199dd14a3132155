/*
 * Runs the client SDK's requests inside a service. Each incoming Intent names a method under
 * METHOD_NAME, and onHandleIntent checks the target and arguments, calls the matching helper, then
 * answers through the Intent's ResultReceiver: RESULT_SUCCESS with a Bundle, or RESULT_FAILURE
 * with the LiveSDKException under CAUSE. Network helpers share one Retrofit client, built lazily
 * in getLiveAPIService, whose interceptor adds a bearer token once authorize has stored one. State
 * that must outlive a single call lives in one private SharedPreferences file: the token, client
 * and learner ids, SDK target, lesson locale, and the latest session request id and type. Most
 * methods require a prior successful authorize, and startSession records the latest session
 * request id that the polling methods read afterwards.
 */
package com.telvolor.android.livesdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import us.zoom.sdk.MeetingService;
import us.zoom.sdk.ZoomSDK;

/**
 * LiveService is a bound service that makes the network calls for the client SDK.
 * An Intent should be used to start this service whenever client SDK calls are made,
 * and the ResultReceiver will be used to provide the response.
 */
public class LiveService extends BoundService {
    /**
     * Method name sent when the learner leaves a meeting; its extras are forwarded unchanged to
     * the receiver stored by START_SESSION.
     */
    public static final String LEFT_SESSION = "leftSession";
    /**
     * Intent extra for the START_SESSION call that holds a second ResultReceiver, kept until
     * LEFT_SESSION fires it once.
     */
    public static final String ON_SESSION_ENDED_RESULT_RECEIVER = "onSessionEndedResultReceiver";

    /**
     * Result codes passed to ResultReceiver.send; a failure Bundle always carries the exception
     * under CAUSE.
     */
    static final int RESULT_SUCCESS = 0;
    static final int RESULT_FAILURE = 1;

    /**
     * Bundle key under which sendFailure puts the serialized LiveSDKException.
     */
    static final String CAUSE = "cause";

    // Live SDK target
    static final String SDK_TARGET = "sdkTarget";

    /**
     * SharedPreferences key for the target's enum name. It holds the same text as SDK_TARGET, but
     * that constant names the Intent extra while this one names the stored entry.
     */
    private static final String SDK_TARGET_KEY = "sdkTarget";

    // Live token
    private static final String LIVE_TOKEN_KEY = "liveToken";

    // Client Id
    private static final String CLIENT_ID_KEY = "clientId";

    // Learner Id
    private static final String LEARNER_ID_KEY = "learnerId";

    // Latest session request id
    private static final String LATEST_SESSION_REQUEST_ID_KEY = "latestSessionRequestId";

    // Lesson Locale
    private static final String LESSON_LOCALE_LANGUAGE_KEY = "lessonLocaleLanguage";
    /**
     * Language and country are stored as two separate strings and rebuilt into a Locale by
     * getLessonLocale.
     */
    private static final String LESSON_LOCALE_COUNTRY_KEY = "lessonLocaleCountry";

    // Session Type
    private static final String LATEST_SESSION_TYPE_KEY = "latestSessionType";

    // Log label
    private static final String LIVE_SERVICE_LABEL = "LiveService";

    // Shared Preferences Namespace
    private static final String SHARED_PREFERENCES_NAMESPACE = "com.telvolor.android.livesdk.LiveService";


    // Method calls params
    static final String METHOD_NAME = "methodName";
    /**
     * Intent extra holding the caller's ResultReceiver. When it is absent, sendSuccess and
     * sendFailure drop the result silently.
     */
    static final String RESULT_RECEIVER = "resultReceiver";

    // Method names
    static final String AUTHORIZE = "authorize";
    /**
     * Method names below are compared with equals in onHandleIntent's if-else chain; a name
     * matching none of them gets no reply at all.
     */
    static final String SEND_LEARNER_JOINED = "learnerJoined";
    static final String GET_NEXT_AVAILABLE_TIMES = "getNextAvailableTimes";
    static final String GET_LOCALE = "getLocale";
    static final String GET_AUTHORIZED_LEARNER_ID = "getAuthorizedLearnerId";
    static final String DEAUTHORIZE = "deauthorize";
    static final String CREATE_SESSION_REQUEST = "createSessionRequest";
    static final String GET_SESSION_REQUEST = "getSessionRequest";
    static final String GET_SESSION_LESSON = "getSessionLesson";
    static final String CANCEL_SESSION_REQUEST = "cancelSessionRequest";
    static final String SEND_SESSION_FEEDBACK = "sendSessionFeedback";
    static final String START_SESSION = "startSession";
    static final String GET_SESSION_STATE_CHANGES_SINCE_TIME = "getSessionStateChangesSinceTime";
    static final String GET_CURRENT_EXERCISE_STATUS_IF_DIFFERENT = "getCurrentExerciseStatusIfDifferent";

    // Authorize params
    static final String AUTHORIZE_PARAM_CLIENT_ID = "clientId";
    static final String AUTHORIZE_PARAM_LEARNER_ID = "learnerId";
    /**
     * Passed through unchanged to the authorization request body; this class never computes or
     * checks it.
     */
    static final String AUTHORIZE_PARAM_HMAC = "hmac";

    // Learner Joined Params
    static final String SEND_LEARNER_JOINED_PARAM_SESSION_REQUEST_ID = "sessionRequestId";

    // Get Locale Return params
    static final String GET_LOCALE_RET_LOCALE = "locale";

    // Get Authorized Learner Id Return params
    static final String GET_AUTHORIZED_LEARNER_ID_RET_LEARNER_ID = "learnerId";

    // Create Session Request Params and Return values
    static final String CREATE_SESSION_REQUEST_PARAM_LEARNER_NAME = "learnerName";
    static final String CREATE_SESSION_REQUEST_PARAM_LESSON_ID = "lessonId";
    static final String CREATE_SESSION_REQUEST_PARAM_SESSION_START_AT = "sessionStartAt";
    static final String CREATE_SESSION_REQUEST_PARAM_LEARNER_PHOTO_URL = "learnerPhotoUrl";
    static final String CREATE_SESSION_REQUEST_PARAM_HMAC = "hmac";
    /**
     * The Bundle keys for results reuse short names such as "sessionRequest" and "locale" across
     * methods, because each reply Bundle belongs to one call only.
     */
    static final String CREATE_SESSION_REQUEST_RET_SESSION_REQUEST = "sessionRequest";

    // Get Session Request Params and Return Values
    static final String GET_SESSION_REQUEST_PARAM_SESSION_REQUEST_ID = "sessionRequestId";
    static final String GET_SESSION_REQUEST_RET_SESSION_REQUEST = "sessionRequest";
    /**
     * The GET_SESSION_REQUEST reply carries the stored lesson locale next to the fetched request.
     */
    static final String GET_SESSION_REQUEST_RET_LOCALE = "locale";

    // Get Session Lesson Params and Return Values
    static final String GET_SESSION_LESSON_PARAM_SESSION_REQUEST_ID = "sessionRequestId";
    static final String GET_SESSION_LESSON_RET_LESSON = "lesson";
    
    // Cancel Session Request Params and Return Values
    static final String CANCEL_SESSION_REQUEST_PARAM_SESSION_REQUEST_ID = "sessionRequestId";
    static final String CANCEL_SESSION_REQUEST_RET_SESSION_REQUEST = "sessionRequest";

    // Get Next Available Times Return values
    static final String GET_NEXT_AVAILABLE_TIMES_RET_DATES = "dates";

    // Send Session Feedback Params and Return values
    static final String SEND_SESSION_FEEDBACK_PARAM_SESSION_REQUEST_ID = "sessionRequestId";
    static final String SEND_SESSION_FEEDBACK_PARAM_CALL_QUALITY = "callQuality";
    static final String SEND_SESSION_FEEDBACK_PARAM_TEACHER_WAS_UNDERSTANDABLE = "teacherWasUnderstandable";
    static final String SEND_SESSION_FEEDBACK_PARAM_TEACHER_HELPFULNESS = "teacherHelpfulness";
    /**
     * Feedback replies return the updated SessionRequest from the server under this key.
     */
    static final String SEND_SESSION_FEEDBACK_RET_SESSION_REQUEST = "sessionRequest";

    // Start Session Params and Return values
    static final String START_SESSION_PARAM_SESSION_REQUEST_ID = "sessionRequestId";
    static final String START_SESSION_PARAM_LESSON_LOCALE = "lessonLocale";
    /**
     * These two keys are filled by initialize with decrypted values; the three below are added by
     * startSession from the fetched SessionRequest.
     */
    static final String START_SESSION_RET_ZOOM_API_KEY = "zoomAPIKey";
    static final String START_SESSION_RET_ZOOM_API_SECRET = "zoomAPISecret";
    static final String START_SESSION_RET_MEETING_ID = "meetingId";
    static final String START_SESSION_RET_LEARNER_NAME = "learnerName";
    static final String START_SESSION_RET_SESSION_TYPE = "sessionType";


    //GET Session State Changes Since Time Params
    static final String GET_SESSION_STATE_CHANGES_SINCE_TIME_PARAM_RECORDED_SINCE = "recordedSince";
    /**
     * Declared for callers; the GET_SESSION_STATE_CHANGES_SINCE_TIME branch here reads only
     * recordedSince.
     */
    static final String GET_SESSION_STATE_CHANGES_SINCE_TIME_PARAM_VERBOSE = "verbose";

    //GET Session State Changes Since Time Return values
    static final String GET_SESSION_STATE_CHANGES_SINCE_TIME_RET_CHANGES = "changes";
    /**
     * serverTime is copied from the response metadata so callers can use the server's clock in
     * their next recordedSince.
     */
    static final String GET_SESSION_STATE_CHANGES_SINCE_TIME_RET_SERVER_TIME = "serverTime";

    //GET Current Exercise Status if Different Params
    static final String GET_CURRENT_EXERCISE_STATUS_IF_DIFFERENT_PARAM_CURRENT_EXERCISE_ID = "exerciseId";
    /**
     * Exercise id and state are sent to the server so it can reply that nothing has changed when
     * both still match.
     */
    static final String GET_CURRENT_EXERCISE_STATUS_IF_DIFFERENT_PARAM_CURRENT_EXERCISE_STATE = "currentExerciseStatus";

    //GET Current Exercise Status if Different Return Values
    static final String GET_CURRENT_EXERCISE_STATUS_IF_DIFFERENT_RET_EXERCISE = "exercise";
    static final String GET_CURRENT_EXERCISE_STATUS_IF_DIFFERENT_RET_EXERCISE_STATE = "exerciseState";
    /**
     * hasLessonStarted is put as a boolean, not a serializable, so callers read it with
     * getBoolean.
     */
    static final String GET_CURRENT_EXERCISE_STATUS_IF_DIFFERENT_RET_HAS_LESSON_STARTED = "hasLessonStarted";
    static final String GET_CURRENT_EXERCISE_STATUS_IF_DIFFERENT_RET_LOCALE = "locale";
    static final String GET_CURRENT_EXERCISE_STATUS_IF_DIFFERENT_PARAM_CURRENT_EXERCISE_ASSESSMENT = "currentExerciseAssessment";


    /**
     * Retrofit service built on the first call to getLiveAPIService and reused by every later call
     * on this instance.
     */
    private LiveAPIService _api;

    /**
     * Set by each START_SESSION intent, even to null when the extra is missing. It is consumed and
     * cleared by the first LEFT_SESSION handled on this same service instance.
     */
    ResultReceiver onSessionEndedReceiver;

    /**
     * Dispatches one request. It first resolves the SDK target, then runs the branch named by
     * methodName, turning IOException into NetworkException and any LiveSDKException into a
     * RESULT_FAILURE reply.
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra(RESULT_RECEIVER);
        String methodName = intent.getStringExtra(METHOD_NAME);

        // A stored target wins over the one in the Intent. Only when none is stored is the
        // Intent's extra read and saved, so later calls can omit it.
        LiveSDKTarget target = getSDKTarget(this);
        try {
            if (target == null) {
                target = (LiveSDKTarget) intent.getSerializableExtra(SDK_TARGET);
                if (target == null) {
                    // With no target from either source, the request cannot choose a base URL, so
                    // it fails before any branch runs.
                    throw new LiveSDKException.CheckedNullException("target was found in neither intent nor SharedPrefs.");
                } else {
                    storeSDKTarget(this, target);
                }
            }
            // A null method name is caught here and reported, which keeps the equals calls below
            // from being made on null.
            Utils.ensureNonNull(methodName, target);
        } catch (LiveSDKException.CheckedNullException e) {
            sendFailure(e, receiver);
            return;
        }

        // authorize checks the three Intent values for null and makes the network call. It
        // succeeds with a null Bundle once the token and ids are stored.
        if (methodName.equals(AUTHORIZE)) {
            String clientId = intent.getStringExtra(AUTHORIZE_PARAM_CLIENT_ID);
            String learnerId = intent.getStringExtra(AUTHORIZE_PARAM_LEARNER_ID);
            String hmac = intent.getStringExtra(AUTHORIZE_PARAM_HMAC);

            try {
                Utils.ensureNonNull(clientId, learnerId, hmac);
                authorize(this, clientId, learnerId, hmac, target);
                sendSuccess(null, receiver);
            } catch (IOException e) {
                sendFailure(new LiveSDKException.NetworkException(e), receiver);
            } catch (LiveSDKException e) {
                sendFailure(e, receiver);
            }
        } else if (methodName.equals(SEND_LEARNER_JOINED)) {
            // The session request id is not checked for null here, and this branch sends nothing
            // to the receiver; its failures are only printed.
            String sessionRequestId = intent.getStringExtra(SEND_LEARNER_JOINED_PARAM_SESSION_REQUEST_ID);
            try {
                ensureAuthorized(this);
                getLiveAPIService(this, target).learnerJoinedSession(sessionRequestId).execute();
            } catch (LiveSDKException.UserNotAuthorizedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (LiveSDKException.CheckedNullException e) {
                e.printStackTrace();
            }
        } else if (methodName.equals(GET_LOCALE)) {
            // Reads local storage only, so it needs neither authorization nor network. With
            // nothing stored, the locale has empty language and country.
            Bundle b = new Bundle();
            b.putSerializable(GET_LOCALE_RET_LOCALE, getLessonLocale(this));
            sendSuccess(b, receiver);
        } else if (methodName.equals(GET_AUTHORIZED_LEARNER_ID)) {
            // Returns the stored learner id, or null in the Bundle when nobody is authorized; it
            // always reports success.
            Bundle b = new Bundle();
            b.putString(GET_AUTHORIZED_LEARNER_ID_RET_LEARNER_ID, getAuthorizedLearnerId(this));
            sendSuccess(b, receiver);
        } else if (methodName.equals(DEAUTHORIZE)) {
            // Deauthorization is local apart from leaving the meeting, so only a failed
            // preferences commit makes it fail.
            try {
                deauthorize(this);
                sendSuccess(null, receiver);
            } catch (LiveSDKException.DeauthorizationException e) {
                sendFailure(e, receiver);
            }
        } else if (methodName.equals(GET_NEXT_AVAILABLE_TIMES)) {
            try {
                ensureAuthorized(this);
                // The dates come from the API as epoch milliseconds, turned into Date objects by
                // the Gson adapter in getLiveAPIService.
                ArrayList<Date> dates = getNextAvailableTimes(this, target);
                Bundle data = new Bundle();
                data.putSerializable(GET_NEXT_AVAILABLE_TIMES_RET_DATES, dates);
                sendSuccess(data, receiver);
            } catch (IOException e) {
                sendFailure(new LiveSDKException.NetworkException(e), receiver);
            } catch (LiveSDKException e) {
                sendFailure(e, receiver);
            }
        } else if (methodName.equals(CREATE_SESSION_REQUEST)) {
            String learnerName = intent.getStringExtra(CREATE_SESSION_REQUEST_PARAM_LEARNER_NAME);
            String lessonId = intent.getStringExtra(CREATE_SESSION_REQUEST_PARAM_LESSON_ID);
            Date sessionStartAt = (Date) intent.getSerializableExtra(CREATE_SESSION_REQUEST_PARAM_SESSION_START_AT);
            String learnerPhotoUrl = intent.getStringExtra(CREATE_SESSION_REQUEST_PARAM_LEARNER_PHOTO_URL);
            String hmac = intent.getStringExtra(CREATE_SESSION_REQUEST_PARAM_HMAC);
            try {
                // Every argument, learnerPhotoUrl included, must be non-null before the
                // authorization check or the request is made.
                Utils.ensureNonNull(learnerName, lessonId, sessionStartAt, learnerPhotoUrl, hmac);
                ensureAuthorized(this);
                SessionRequest sessionRequest = createSessionRequest(this, learnerName, lessonId, sessionStartAt, learnerPhotoUrl, hmac, target);
                Bundle data = new Bundle();
                data.putSerializable(CREATE_SESSION_REQUEST_RET_SESSION_REQUEST, sessionRequest);
                sendSuccess(data, receiver);
            } catch (IOException e) {
                sendFailure(new LiveSDKException.NetworkException(e), receiver);
            } catch (LiveSDKException e) {
                sendFailure(e, receiver);
            }
        } else if (methodName.equals(GET_SESSION_REQUEST)) {
            String sessionRequestId = intent.getStringExtra(GET_SESSION_REQUEST_PARAM_SESSION_REQUEST_ID);
            // When no id is given, the id recorded by the last startSession is used; if that is
            // also missing, ensureNonNull fails the call.
            if (sessionRequestId == null) {
                sessionRequestId = getLatestSessionRequestId(this);
            }
            try {
                Utils.ensureNonNull(sessionRequestId);
                ensureAuthorized(this);
                SessionRequest sessionRequest = getSessionRequest(this, sessionRequestId, target);
                Bundle data = new Bundle();
                data.putSerializable(GET_SESSION_REQUEST_RET_SESSION_REQUEST, sessionRequest);
                data.putSerializable(GET_SESSION_REQUEST_RET_LOCALE, getLessonLocale(this));
                sendSuccess(data, receiver);
            } catch (IOException e) {
                sendFailure(new LiveSDKException.NetworkException(e), receiver);
            } catch (LiveSDKException e) {
                sendFailure(e, receiver);
            }
        } else if (methodName.equals(GET_SESSION_LESSON)) {
            // Unlike GET_SESSION_REQUEST, this branch and the cancel and feedback branches have no
            // fallback to the stored latest id.
            String sessionRequestId = intent.getStringExtra(GET_SESSION_LESSON_PARAM_SESSION_REQUEST_ID);
            try {
                Utils.ensureNonNull(sessionRequestId);
                ensureAuthorized(this);
                Lesson lesson = getSessionLesson(this, sessionRequestId, target);
                Bundle data = new Bundle();
                data.putSerializable(GET_SESSION_LESSON_RET_LESSON, lesson);
                sendSuccess(data, receiver);
            } catch (IOException e) {
                sendFailure(new LiveSDKException.NetworkException(e), receiver);
            } catch (LiveSDKException e) {
                sendFailure(e, receiver);
            }
        } else if (methodName.equals(CANCEL_SESSION_REQUEST)) {
            String sessionRequestId = intent.getStringExtra(CANCEL_SESSION_REQUEST_PARAM_SESSION_REQUEST_ID);
            try {
                Utils.ensureNonNull(sessionRequestId);
                ensureAuthorized(this);
                SessionRequest sessionRequest = cancelSessionRequest(this, sessionRequestId, target);
                Bundle data = new Bundle();
                data.putSerializable(CANCEL_SESSION_REQUEST_RET_SESSION_REQUEST, sessionRequest);
                sendSuccess(data, receiver);
            } catch (IOException e) {
                sendFailure(new LiveSDKException.NetworkException(e), receiver);
            } catch (LiveSDKException e) {
                sendFailure(e, receiver);
            }
        } else if (methodName.equals(SEND_SESSION_FEEDBACK)) {
            String sessionRequestId = intent.getStringExtra(SEND_SESSION_FEEDBACK_PARAM_SESSION_REQUEST_ID);
            SessionRequest.CallQuality callQuality =  (SessionRequest.CallQuality) intent.getSerializableExtra(SEND_SESSION_FEEDBACK_PARAM_CALL_QUALITY);
            // When the extra is missing, teacherWasUnderstandable defaults to true. The two enum
            // extras must be present or the call fails.
            boolean teacherWasUnderstandable = intent.getBooleanExtra(SEND_SESSION_FEEDBACK_PARAM_TEACHER_WAS_UNDERSTANDABLE, true);
            SessionRequest.TeacherHelpfulness teacherHelpfulness =  (SessionRequest.TeacherHelpfulness) intent.getSerializableExtra(SEND_SESSION_FEEDBACK_PARAM_TEACHER_HELPFULNESS);
            try {
                Utils.ensureNonNull(sessionRequestId, callQuality, teacherHelpfulness);
                ensureAuthorized(this);
                SessionRequest sessionRequest = sendSessionFeedback(this, sessionRequestId, callQuality, teacherWasUnderstandable, teacherHelpfulness, target);
                Bundle data = new Bundle();
                data.putSerializable(SEND_SESSION_FEEDBACK_RET_SESSION_REQUEST, sessionRequest);
                sendSuccess(data, receiver);
            } catch (IOException e) {
                sendFailure(new LiveSDKException.NetworkException(e), receiver);
            } catch (LiveSDKException e) {
                sendFailure(e, receiver);
            }
        } else if (methodName.equals(START_SESSION)) {
            String sessionRequestId = intent.getStringExtra(START_SESSION_PARAM_SESSION_REQUEST_ID);
            Locale lessonLocale = (Locale) intent.getSerializableExtra(START_SESSION_PARAM_LESSON_LOCALE);
            // The receiver for the session's end is captured before validation, so it is replaced
            // even when this start request later fails.
            onSessionEndedReceiver = intent.getParcelableExtra(ON_SESSION_ENDED_RESULT_RECEIVER);
            try {
                Utils.ensureNonNull(sessionRequestId);
                ensureAuthorized(this);
                // startSession returns a Bundle with the decrypted meeting credentials plus the
                // meeting id, learner name and session type, and that Bundle is sent as is.
                Bundle data = startSession(this, sessionRequestId, lessonLocale, target);
                sendSuccess(data, receiver);
            } catch (IOException e) {
                sendFailure(new LiveSDKException.NetworkException(e), receiver);
            } catch (InterruptedException e) {
                // An interrupted wait is reported to the caller as a network failure.
                sendFailure(new LiveSDKException.NetworkException(e), receiver);
            } catch (LiveSDKException e) {
                sendFailure(e, receiver);
            }
        } else if (methodName.equals(GET_SESSION_STATE_CHANGES_SINCE_TIME)) {
            // recordedSince goes to the server as epoch milliseconds in decimal text; for example,
            // a Date of 1000 ms after the epoch is sent as "1000".
            Date recordedSince = (Date) intent.getSerializableExtra(GET_SESSION_STATE_CHANGES_SINCE_TIME_PARAM_RECORDED_SINCE);
            try {
                Utils.ensureNonNull(recordedSince);
                ensureAuthorized(this);
                // Assessments are requested for the latest stored session request id, not for an
                // id taken from the Intent.
                Response<LiveAPIResponse<ArrayList<ExerciseAssessment>>> res = getLiveAPIService(this, target).getAssessmentsForSessionSince(getLatestSessionRequestId(this), Long.toString(recordedSince.getTime())).execute();
                throwsExceptionIfResponseError(res);
                Bundle data = new Bundle();
                data.putSerializable(GET_SESSION_STATE_CHANGES_SINCE_TIME_RET_CHANGES, res.body().data);
                data.putSerializable(GET_SESSION_STATE_CHANGES_SINCE_TIME_RET_SERVER_TIME, res.body().metadata.serverTime);
                sendSuccess(data, receiver);
            } catch (IOException e) {
                sendFailure(new LiveSDKException.NetworkException(e), receiver);
            } catch (LiveSDKException e) {
                sendFailure(e, receiver);
            }
        } else if (methodName.equals(GET_CURRENT_EXERCISE_STATUS_IF_DIFFERENT)) {
            // Missing exercise id or state are sent as empty strings, so the server still receives
            // both query values.
            String currentExerciseId = intent.getStringExtra(GET_CURRENT_EXERCISE_STATUS_IF_DIFFERENT_PARAM_CURRENT_EXERCISE_ID);
            ExerciseState currentExerciseState = (ExerciseState) intent.getSerializableExtra(GET_CURRENT_EXERCISE_STATUS_IF_DIFFERENT_PARAM_CURRENT_EXERCISE_STATE);
            try {
                ensureAuthorized(this);
                LiveAPIService liveAPIService = getLiveAPIService(this, target);
                String latestSessionRequestId = getLatestSessionRequestId(this);
                if (currentExerciseId == null) { currentExerciseId = ""; }
                Response<LiveAPIResponse<LiveAPICurrentExerciseStatusResponseBody>> res = liveAPIService.getCurrentExerciseStatusIfDifferent(latestSessionRequestId, currentExerciseId, currentExerciseState != null ? currentExerciseState.name() : "").execute();
                throwsExceptionIfResponseError(res);
                Bundle data = new Bundle();
                // When hasChanged is true, the new exercise, its state, the lesson-started flag
                // and the stored locale are returned. Otherwise the poller's NO_CHANGES code goes
                // back with no Bundle.
                if (res.body().data.hasChanged) {
                    data.putSerializable(GET_CURRENT_EXERCISE_STATUS_IF_DIFFERENT_RET_EXERCISE, res.body().data.currentExercise);
                    data.putSerializable(GET_CURRENT_EXERCISE_STATUS_IF_DIFFERENT_RET_EXERCISE_STATE, res.body().data.currentExerciseState);
                    data.putBoolean(GET_CURRENT_EXERCISE_STATUS_IF_DIFFERENT_RET_HAS_LESSON_STARTED, res.body().data.hasLessonStarted);
                    data.putSerializable(GET_CURRENT_EXERCISE_STATUS_IF_DIFFERENT_RET_LOCALE, getLessonLocale(this));
                    // This branch calls receiver.send directly rather than sendSuccess, so the
                    // receiver has no null check here.
                    receiver.send(RESULT_SUCCESS, data);
                } else {
                    receiver.send(LiveAPISessionPoller.NO_CHANGES, null);
                }
            } catch (IOException e) {
                sendFailure(new LiveSDKException.NetworkException(e), receiver);
            } catch (LiveSDKException e) {
                sendFailure(e, receiver);
            }
        } else if (methodName.equals(LEFT_SESSION)) {
            // Forwards the LEFT_SESSION extras to the start caller once, then clears the field so
            // a second LEFT_SESSION sends nothing.
            if (onSessionEndedReceiver != null) {
                onSessionEndedReceiver.send(RESULT_SUCCESS, intent.getExtras());
                onSessionEndedReceiver = null;
            }
        }
    }

    /**
     * Builds the Retrofit API on first use. It needs Gson adapters for epoch-millisecond Dates and
     * SessionRequest, a base URL chosen from target, and an interceptor adding auth headers; later
     * calls return the cached _api.
     */
    private LiveAPIService getLiveAPIService(@NonNull final Context context, @NonNull LiveSDKTarget target) throws LiveSDKException.CheckedNullException {
        if (_api == null) {
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                        // Dates arrive as JSON numbers of epoch milliseconds; a value that is not
                        // a primitive throws from getAsJsonPrimitive.
                        public Date deserialize(JsonElement json, Type typeOfT,
                                                JsonDeserializationContext context) throws JsonParseException
                        {
                            return new Date(json.getAsJsonPrimitive().getAsLong());
                        }
                    })
                    .registerTypeAdapter(Date.class, new JsonSerializer<Date>() {
                        public JsonElement serialize(
                                Date src, Type typeOfSrc,
                                JsonSerializationContext context) {
                            // Outgoing Dates, such as the session start time in a create request,
                            // are written as epoch milliseconds.
                            return new JsonPrimitive(src.getTime());
                        }
                    })
                    .registerTypeAdapter(SessionRequest.class, new JsonDeserializer<SessionRequest>() {
                        public SessionRequest deserialize(JsonElement json, Type typeOfT,
                                                          JsonDeserializationContext context) throws JsonParseException
                        {
                            // Parses into RawSessionRequest, then stores device time minus the
                            // server's currentTime. For example, a device clock at 1,000,500 ms
                            // and a currentTime of 1,000,000 give a timeDifference of 500.
                            RawSessionRequest result = context.deserialize(json.getAsJsonObject(), RawSessionRequest.class);
                            result.timeDifference = new Date().getTime() - result.currentTime;
                            return result;
                        }
                    })
                    .create();
            int baseUrlResource;
            Utils.ensureNonNull(target);
            // PRODUCTION selects the production URL resource; every other target value falls
            // through to the sandbox URL.
            switch (target) {
                case PRODUCTION:
                    baseUrlResource = R.string.production_base_url;
                    break;
                default:
                    baseUrlResource = R.string.sandbox_base_url;
                    break;
            }
            Retrofit rf = new Retrofit.Builder()
                    .client(new OkHttpClient.Builder().addInterceptor(new Interceptor() {
                        @Override
                        public okhttp3.Response intercept(Chain chain) throws IOException {
                            Request request = chain.request();
                            // The token is read from preferences on every request, not when the
                            // client is built, so a token stored by authorize applies to the next
                            // call without rebuilding _api.
                            String token = getLiveToken(context);
                            // Without a token, the request goes out with no added headers; this is
                            // the case for the authorize call itself.
                            if (token != null) {
                                String version = "N/A";
                                try {
                                    // The host app's versionName goes in the version header; if
                                    // the package lookup fails, the header carries "N/A".
                                    version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                                } catch (PackageManager.NameNotFoundException e) {
                                    // keep "N/A" as the version
                                }
                                request = request.newBuilder()
                                        .addHeader("Authorization", "Bearer " + token)
                                        .addHeader("kz-sdk-version", version)
                                        .build();
                            }
                            return chain.proceed(request);
                        }
                    }).build())
                    .baseUrl(context.getString(baseUrlResource))
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build();

            _api = rf.create(LiveAPIService.class);
        }
        return _api;
    }

    /**
     * Returns null when no token is stored; isAuthorized relies on that null to mean signed out.
     */
    private String getLiveToken(@NonNull Context context) {
        return context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, MODE_PRIVATE)
                .getString(LIVE_TOKEN_KEY, null);
    }

    /**
     * Falls back to an empty string rather than null, so initialize can always concatenate it into
     * the decryption key.
     */
    private String getClientId(@NonNull Context context) {
        return context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, MODE_PRIVATE)
                .getString(CLIENT_ID_KEY, "");
    }

    private String getLearnerId(@NonNull Context context) {
        return context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, MODE_PRIVATE)
                .getString(LEARNER_ID_KEY, null);
    }

    /**
     * Each store and clear helper uses commit, which writes synchronously and returns whether the
     * write succeeded; startSession turns a false result into an exception.
     */
    private boolean storeLatestSessionRequestId(@NonNull Context context, @NonNull String sessionRequestId) {
        return context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, MODE_PRIVATE)
                .edit()
                .putString(LATEST_SESSION_REQUEST_ID_KEY, sessionRequestId).commit();
    }

    private String getLatestSessionRequestId(@NonNull Context context) {
        return context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, MODE_PRIVATE)
                .getString(LATEST_SESSION_REQUEST_ID_KEY, null);
    }

    private boolean clearLatestSessionRequestId(@NonNull Context context) {
        return context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, MODE_PRIVATE)
                .edit()
                .remove(LATEST_SESSION_REQUEST_ID_KEY).commit();
    }

    private boolean storeLessonLocale(@NonNull Context context, @NonNull Locale lessonLocale) {
        return context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, MODE_PRIVATE)
                .edit()
                .putString(LESSON_LOCALE_COUNTRY_KEY, lessonLocale.getCountry())
                .putString(LESSON_LOCALE_LANGUAGE_KEY, lessonLocale.getLanguage()).commit();
    }

    /**
     * Both parts default to empty strings, so this never returns null. A stored "fr" and "CA"
     * rebuild Locale("fr", "CA").
     */
    private Locale getLessonLocale(@NonNull Context context) {
        String country = context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, MODE_PRIVATE)
                .getString(LESSON_LOCALE_COUNTRY_KEY, "");
        String language = context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, MODE_PRIVATE)
                .getString(LESSON_LOCALE_LANGUAGE_KEY, "");

        return new Locale(language, country);
    }

    private boolean clearLessonLocale(@NonNull Context context) {
        return context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, MODE_PRIVATE)
                .edit()
                .remove(LESSON_LOCALE_LANGUAGE_KEY)
                .remove(LESSON_LOCALE_COUNTRY_KEY).commit();
    }

    private boolean storeSDKTarget(@NonNull Context context, @NonNull LiveSDKTarget target) {
        return context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, MODE_PRIVATE)
                .edit()
                .putString(SDK_TARGET_KEY, target.name()).commit();
    }

    /**
     * The stored text is turned back with valueOf, which throws IllegalArgumentException if it
     * matches no LiveSDKTarget constant.
     */
    private LiveSDKTarget getSDKTarget(@NonNull Context context) {
        String targetName = context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, MODE_PRIVATE)
                .getString(SDK_TARGET_KEY, null);
        return targetName != null ? LiveSDKTarget.valueOf(targetName) : null;
    }

    private boolean clearSDKTarget(@NonNull Context context) {
        return context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, MODE_PRIVATE)
                .edit()
                .remove(SDK_TARGET_KEY).commit();
    }

    private boolean storeLatestSessionType(@NonNull Context context, @NonNull SessionRequest.SessionType type) {
        return context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, MODE_PRIVATE)
                .edit()
                .putString(LATEST_SESSION_TYPE_KEY, type.name()).commit();
    }

    /**
     * Returns null when no session type has been stored; startSession stores one only when the
     * server sent a non-null type.
     */
    private SessionRequest.SessionType getLatestSessionType(@NonNull Context context) {
        String typeName = context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, MODE_PRIVATE)
                .getString(LATEST_SESSION_TYPE_KEY, null);
        return typeName != null ? SessionRequest.SessionType.valueOf(typeName) : null;
    }

    private boolean clearLatestSessionType(@NonNull Context context) {
        return context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, MODE_PRIVATE)
                .edit()
                .remove(LATEST_SESSION_TYPE_KEY).commit();
    }

    /**
     * Maps HTTP status to exceptions: 400, 401, 403 and 404 get specific types, and any other code
     * of 400 or more, such as 500, becomes NetworkException. Codes below 400 return normally.
     */
    private <T> void throwsExceptionIfResponseError(Response<T> response) throws LiveSDKException.InvalidRequestException, LiveSDKException.InvalidAuthorizationException, LiveSDKException.ResourceNotFoundException, LiveSDKException.AccessForbiddenException, LiveSDKException.NetworkException {
        try {
            int code = response.code();
            if (code == 400) {
                throw new LiveSDKException.InvalidRequestException(response.errorBody().string());
            } else if (code == 401) {
                throw new LiveSDKException.InvalidAuthorizationException(response.errorBody().string());
            } else if (code == 403) {
                throw new LiveSDKException.AccessForbiddenException(response.errorBody().string());
            } else if (code == 404) {
                throw new LiveSDKException.ResourceNotFoundException(response.errorBody().string());
            } else if (code >= 400) {
                throw new LiveSDKException.NetworkException(response.errorBody().string());
            }
        } catch (IOException e) {
            // A failure while reading the error body is also reported as NetworkException, with
            // the IOException as cause.
            throw new LiveSDKException.NetworkException(e);
        }
    }

    /**
     * Kept as its own method so the GET_AUTHORIZED_LEARNER_ID branch reads only the learner id
     * entry, without checking the token.
     */
    private String getAuthorizedLearnerId(@NonNull Context context) {
        return getLearnerId(context);
    }

    /**
     * Authorization means only that a token is stored; the token is not checked with the server
     * here.
     */
    private boolean isAuthorized(@NonNull Context context) {
        return getLiveToken(context) != null;
    }

    /**
     * A null receiver drops the result without error, which lets intents sent with no receiver
     * still run.
     */
    private void sendSuccess(Bundle data, ResultReceiver receiver) {
        if (receiver != null) {
            receiver.send(RESULT_SUCCESS, data);
        }
    }

    /**
     * Static and package-visible, so other classes can report failures in the same CAUSE Bundle
     * format.
     */
    static void sendFailure(LiveSDKException e, ResultReceiver receiver) {
        if (receiver != null) {
            Bundle b = new Bundle();
            b.putSerializable(CAUSE, e);
            receiver.send(RESULT_FAILURE, b);
        }
    }

    /**
     * Called before every authenticated network branch, so an unauthorized call fails locally
     * without sending a request.
     */
    private void ensureAuthorized(@NonNull Context context) throws LiveSDKException.UserNotAuthorizedException {
        if (!isAuthorized(context)) {
            throw new LiveSDKException.UserNotAuthorizedException("The user is unauthorized to call this method. Call authorize first.");
        }
    }

    /**
     * Requests a token for the client and learner and stores the token and both ids in one commit,
     * so either all three are saved or the commit reports failure.
     */
    private void authorize(@NonNull Context context, @NonNull String clientId, @NonNull String learnerId, @NonNull String hmac, @NonNull LiveSDKTarget target) throws IOException, LiveSDKException.AlreadyAuthorizedException, LiveSDKException.InvalidAuthorizationException, LiveSDKException.ResourceNotFoundException, LiveSDKException.InvalidRequestException, LiveSDKException.AccessForbiddenException, LiveSDKException.NetworkException, LiveSDKException.AuthorizationException, LiveSDKException.CheckedNullException {

        // A second authorize while a token exists is rejected; callers must deauthorize first to
        // switch learners.
        if (isAuthorized(context)) {
            throw new LiveSDKException.AlreadyAuthorizedException("User is already authorized. To reauthorize, please first deauthorize.");
        } else {
            Response<LiveAPIResponse<LiveAPIAuthResponseBody>> res = getLiveAPIService(context, target).authorize(new LiveAPIAuthPartnerRequestBody(clientId, learnerId, hmac)).execute();

            // Error statuses throw before the body is read, so res.body() below is only used for
            // non-error responses.
            throwsExceptionIfResponseError(res);
            boolean storedSuccessfully = context
                    .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, MODE_PRIVATE)
                    .edit()
                    .putString(LIVE_TOKEN_KEY, res.body().data.token)
                    .putString(CLIENT_ID_KEY, clientId)
                    .putString(LEARNER_ID_KEY, learnerId).commit();
            if (!storedSuccessfully) {
                throw new LiveSDKException.AuthorizationException("Authorization data couldn't be stored.");
            }

        }
    }

    /**
     * Leaves any current Zoom meeting and logs out of Zoom, then removes the token and ids. The
     * SDK target, lesson locale and latest session entries stay stored.
     */
    private void deauthorize(@NonNull Context context) throws LiveSDKException.DeauthorizationException {
        ZoomSDK sdk = ZoomSDK.getInstance();
        MeetingService ms = sdk.getMeetingService();
        // getMeetingService may return null, in which case there is no meeting to leave and only
        // the logout runs.
        if (ms != null) {
            ms.leaveCurrentMeeting(true);
        }
        sdk.logoutZoom();

        boolean clearedSuccessfully = context
                .getSharedPreferences(SHARED_PREFERENCES_NAMESPACE, MODE_PRIVATE)
                .edit()
                .remove(LIVE_TOKEN_KEY)
                .remove(CLIENT_ID_KEY)
                .remove(LEARNER_ID_KEY).commit();
        if (!clearedSuccessfully) {
            throw new LiveSDKException.DeauthorizationException("Authorization data couldn't be removed.");
        }
    }

    /**
     * The reply is checked for an error status and its data list is returned as parsed by the Date
     * adapter.
     */
    private ArrayList<Date> getNextAvailableTimes(@NonNull Context context, @NonNull LiveSDKTarget target) throws IOException, LiveSDKException.InvalidRequestException, LiveSDKException.InvalidAuthorizationException, LiveSDKException.ResourceNotFoundException, LiveSDKException.AccessForbiddenException, LiveSDKException.NetworkException, LiveSDKException.CheckedNullException {
        Response<LiveAPIResponse<ArrayList<Date>>> res = getLiveAPIService(context, target).getAvailabilities().execute();
        throwsExceptionIfResponseError(res);
        return res.body().data;
    }

    private SessionRequest createSessionRequest(@NonNull Context context, @NonNull String learnerName, @NonNull String lessonId, @NonNull Date sessionStartAt, @NonNull String learnerPhotoUrl, @NonNull String hmac, @NonNull LiveSDKTarget target) throws IOException, LiveSDKException.InvalidRequestException, LiveSDKException.InvalidAuthorizationException, LiveSDKException.AccessForbiddenException, LiveSDKException.ResourceNotFoundException, LiveSDKException.NetworkException, LiveSDKException.CheckedNullException {
        // The request body bundles the learner details, the lesson id, the start Date (sent as
        // epoch milliseconds) and the hmac supplied by the caller.
        Response<LiveAPIResponse<SessionRequest>> res = getLiveAPIService(context, target).createSessionRequest(new LiveAPISessionRequestRequestBody(learnerName, lessonId, sessionStartAt, learnerPhotoUrl, hmac)).execute();
        throwsExceptionIfResponseError(res);
        return res.body().data;
    }

    /**
     * Turns each pair of hex digits into one byte, high digit first. For example, "0aF3" gives two
     * bytes: 0x0a (10) and 0xF3 (243, stored as -13).
     */
    private byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Character.digit returns -1 for a non-hex character, and that value is added into the
            // byte. An odd-length string makes charAt(i+1) throw on the last digit.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }


    /**
     * Hashes the key with SHA-256 to get a 32-byte AES key, then decrypts the hex ciphertext with
     * AES/CBC/PKCS5Padding using a 16-byte IV left at its default zero bytes. The plaintext is
     * read as UTF-8.
     */
    private String decrypt(String key, String encryptedHexString) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, UnsupportedEncodingException {
        // The key text is encoded with the platform default charset, while the output below is
        // always decoded as UTF-8.
        Charset UTF8 = Charset.defaultCharset();

        byte[]    raw = key.getBytes(UTF8);
        byte[] digested = MessageDigest.getInstance("SHA-256").digest(raw);
        SecretKeySpec skeySpec = new SecretKeySpec(digested, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] encrypted = hexStringToByteArray(encryptedHexString);
        // Wrong key material or ciphertext usually shows up as BadPaddingException from doFinal,
        // which initialize reports as CipherNotValidException.
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(new byte[16]));
        byte[] decrypted = cipher.doFinal(encrypted);
        return new String(decrypted, "UTF-8");
    }

    /**
     * Fetches the session config and decrypts its two fields into the Zoom API key and secret. The
     * key is the stored client id followed by the session request id; for example, "c1" and "s9"
     * give "c1s9".
     */
    private Bundle initialize(@NonNull Context context, @NonNull String sessionRequestId, @NonNull LiveSDKTarget target) throws IOException, InterruptedException, LiveSDKException.AlreadyAuthorizedException, LiveSDKException.InvalidAuthorizationException, LiveSDKException.ResourceNotFoundException, LiveSDKException.InvalidRequestException, LiveSDKException.AccessForbiddenException, LiveSDKException.NetworkException, LiveSDKException.SessionCanceledException, LiveSDKException.NetworkUnavailableException, LiveSDKException.DeviceNotSupportedException, LiveSDKException.InitializationException, LiveSDKException.CipherNotValidException, LiveSDKException.CheckedNullException {
        String zoomAPIKey;
        String zoomAPISecret;

        Response<LiveAPIResponse<LiveAPISessionConfigResponseBody>> res = getLiveAPIService(context, target).getSessionConfig(sessionRequestId).execute();

        // The status is checked before the body is read, so a missing session config surfaces as
        // ResourceNotFoundException, not a null dereference.
        throwsExceptionIfResponseError(res);

        String clientId = getClientId(context);

        try {
            zoomAPIKey = decrypt(clientId + sessionRequestId, res.body().data.sessionStartId);
            zoomAPISecret = decrypt(clientId + sessionRequestId, res.body().data.sessionStartCode);
        } catch (GeneralSecurityException e) {
            throw new LiveSDKException.CipherNotValidException("Decryption failed.", e);
        } catch (UnsupportedEncodingException e) {
            throw new LiveSDKException.CipherNotValidException("Decryption failed with unsupported encoding.", e);
        }
        Bundle b = new Bundle();
        b.putString(START_SESSION_RET_ZOOM_API_KEY, zoomAPIKey);
        b.putString(START_SESSION_RET_ZOOM_API_SECRET, zoomAPISecret);
        return b;
    }

    /**
     * Reports the Zoom SDK's own initialization flag; it does not change any state held by this
     * service.
     */
    private boolean isInitialized() {
        return ZoomSDK.getInstance().isInitialized();
    }

    /**
     * The returned SessionRequest goes through the custom Gson deserializer, so its timeDifference
     * is set against this device's clock.
     */
    private SessionRequest getSessionRequest(@NonNull Context context, @NonNull String sessionRequestId, @NonNull LiveSDKTarget target) throws IOException, LiveSDKException.InvalidRequestException, LiveSDKException.InvalidAuthorizationException, LiveSDKException.AccessForbiddenException, LiveSDKException.ResourceNotFoundException, LiveSDKException.NetworkException, LiveSDKException.CheckedNullException {
        Response<LiveAPIResponse<SessionRequest>> res = getLiveAPIService(context, target).getSessionRequest(sessionRequestId).execute();
        throwsExceptionIfResponseError(res);
        return res.body().data;
    }

    private Lesson getSessionLesson(@NonNull Context context, @NonNull String sessionRequestId, @NonNull LiveSDKTarget target) throws IOException, LiveSDKException.InvalidRequestException, LiveSDKException.InvalidAuthorizationException, LiveSDKException.AccessForbiddenException, LiveSDKException.ResourceNotFoundException, LiveSDKException.NetworkException, LiveSDKException.CheckedNullException {
        Response<LiveAPIResponse<Lesson>> res = getLiveAPIService(context, target).getSessionLesson(sessionRequestId).execute();
        throwsExceptionIfResponseError(res);
        return res.body().data;
    }

    private SessionRequest cancelSessionRequest(@NonNull Context context, @NonNull String sessionRequestId, @NonNull LiveSDKTarget target) throws IOException, LiveSDKException.InvalidRequestException, LiveSDKException.InvalidAuthorizationException, LiveSDKException.AccessForbiddenException, LiveSDKException.ResourceNotFoundException, LiveSDKException.NetworkException, LiveSDKException.CheckedNullException {
        Response<LiveAPIResponse<SessionRequest>> res = getLiveAPIService(context, target).cancelSessionRequest(sessionRequestId).execute();
        throwsExceptionIfResponseError(res);
        return res.body().data;
    }

    private SessionRequest sendSessionFeedback(@NonNull Context context, @NonNull String sessionRequestId, @NonNull SessionRequest.CallQuality callQuality, boolean teacherWasUnderstandable, @NonNull SessionRequest.TeacherHelpfulness teacherHelpfulness, @NonNull LiveSDKTarget target) throws IOException, LiveSDKException.InvalidRequestException, LiveSDKException.InvalidAuthorizationException, LiveSDKException.AccessForbiddenException, LiveSDKException.ResourceNotFoundException, LiveSDKException.NetworkException, LiveSDKException.CheckedNullException {
        // The enums' value fields are sent, not their names, so the server sees the value each
        // constant defines.
        Response<LiveAPIResponse<SessionRequest>> res = getLiveAPIService(context, target).sendSessionFeedback(sessionRequestId, callQuality.value, teacherWasUnderstandable, teacherHelpfulness.value).execute();
        throwsExceptionIfResponseError(res);
        return res.body().data;
    }

    /**
     * Prepares a session start. It saves the locale, fetches the request, records it as latest,
     * rejects missing or canceled statuses, saves the session type, then adds decrypted
     * credentials and meeting details to one Bundle.
     */
    private Bundle startSession(@NonNull Context context, @NonNull String sessionRequestId, @Nullable Locale lessonLocale, @NonNull LiveSDKTarget target) throws IOException, InterruptedException, LiveSDKException.AlreadyAuthorizedException, LiveSDKException.InvalidAuthorizationException, LiveSDKException.ResourceNotFoundException, LiveSDKException.AccessForbiddenException, LiveSDKException.InvalidRequestException, LiveSDKException.NetworkException, LiveSDKException.LatestSessionRequestIdNotStoredException, LiveSDKException.SessionCanceledException, LiveSDKException.NetworkUnavailableException, LiveSDKException.DeviceNotSupportedException, LiveSDKException.InitializationException, LiveSDKException.SessionException, LiveSDKException.LatestSessionTypeNotStoredException, LiveSDKException.CipherNotValidException, LiveSDKException.InvalidSessionStatusException, LiveSDKException.CheckedNullException {
        // A null locale is replaced by the device default, so a locale is always stored before any
        // network call.
        storeLessonLocale(context, lessonLocale == null ? Locale.getDefault() : lessonLocale);

        SessionRequest sessionRequest = getSessionRequest(context, sessionRequestId, target);

        // Guards against a response that passed the status check but had no data.
        if (sessionRequest == null) {
            throw new LiveSDKException.ResourceNotFoundException("A session request with the provided id was not found.");
        }

        // The id comes from the server's _id. It is stored before the status checks, so even a
        // canceled session becomes the latest one that the polling branches use.
        if (!storeLatestSessionRequestId(context, sessionRequest._id)) {
            throw new LiveSDKException.LatestSessionRequestIdNotStoredException("Couldn't store latest session request id.");
        }

        if (sessionRequest.status == null) {
            throw new LiveSDKException.InvalidSessionStatusException();
        } else if (sessionRequest.status.equals(SessionRequest.Status.TEACHER_CANCELED) || sessionRequest.status.equals(SessionRequest.Status.LEARNER_CANCELED)) {
            throw new LiveSDKException.SessionCanceledException();
        }

        // A null session type is allowed and simply not stored; only a failed commit of a non-null
        // type aborts.
        if (sessionRequest.sessionType != null && !storeLatestSessionType(context, sessionRequest.sessionType)) {
            throw new LiveSDKException.LatestSessionTypeNotStoredException("Couldn't store latest session type.");
        }

        Bundle b = initialize(context, sessionRequestId, target);
        b.putString(START_SESSION_RET_MEETING_ID, sessionRequest.meetingId);
        // learner is used without a null check; the server's reply is expected to include it.
        b.putString(START_SESSION_RET_LEARNER_NAME, sessionRequest.learner.name);
        // sessionType may be null here, and the Bundle then carries null under the session type
        // key.
        b.putSerializable(START_SESSION_RET_SESSION_TYPE, sessionRequest.sessionType);

        return b;
    }
}
