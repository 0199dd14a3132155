/*
 * Tests each service method as the host app calls it. setUp builds a new LiveHost for each test
 * and tearDown stops it. Most tests rely on state the service keeps from earlier calls in the same
 * test: the learner and token from authorize, the target, and the latest session and its locale
 * from startSession. Failures come back with code RESULT_FAILURE and the exception under CAUSE,
 * which the failure helper unpacks.
 */
package com.telvolor.android.livesdk;

import static com.telvolor.android.livesdk.LiveHost.method;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.ResultReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import livelessonapi.LiveApiServer;

/**
 * Each service method as the host app calls it, against the Live API replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveServiceTest {

    /**
     * Rebuilt in setUp and stopped in tearDown, once for each test.
     */
    private LiveHost host;

    @Before
    public void setUp() throws Exception {
        // Tests here do not wait for the session to run out, so the server's default length
        // serves.
        host = new LiveHost(LiveApiServer.DEFAULT_SESSION_LENGTH);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Asserts that the reply is a failure and returns the exception, which arrives as a
     * LiveSDKException because it travels in the Bundle as a Serializable.
     */
    private static LiveSDKException failure(LiveHost.Reply reply) {
        assertEquals(LiveService.RESULT_FAILURE, reply.code);
        return (LiveSDKException) reply.get(LiveService.CAUSE);
    }

    /**
     * The learner id is read from the reply's data, and it is null once the learner has been
     * cleared.
     */
    private LiveHost.Reply learnerId() throws Exception {
        return host.call(method(LiveService.GET_AUTHORIZED_LEARNER_ID));
    }

    /**
     * Authorizes, creates a session starting now and starts it with no ended-receiver, asserting
     * success at each step. Later calls that fall back to the latest session use this one.
     */
    private SessionRequest startedSession(String lessonId) throws Exception {
        assertEquals(LiveService.RESULT_SUCCESS, host.authorize().code);
        SessionRequest session = host.createSession(lessonId, new Date());
        assertEquals(LiveService.RESULT_SUCCESS, host.startSession(session.getId(), null).code);
        return session;
    }

    @Test
    public void authorizeStoresTheLearnerOnceAndNeedsEveryExtra() throws Exception {
        // Every extra except the hmac: the call fails before anything is stored, since the
        // authorize that follows still succeeds.
        LiveHost.Reply missingHmac = host.call(method(LiveService.AUTHORIZE)
                .putExtra(LiveService.AUTHORIZE_PARAM_CLIENT_ID, LiveHost.CLIENT_ID)
                .putExtra(LiveService.AUTHORIZE_PARAM_LEARNER_ID, LiveHost.LEARNER_ID)
                .putExtra(LiveService.SDK_TARGET, LiveSDKTarget.SANDBOX));
        assertTrue(failure(missingHmac) instanceof LiveSDKException.CheckedNullException);

        assertEquals(LiveService.RESULT_SUCCESS, host.authorize().code);
        // Authorizing again while a learner is stored fails instead of replacing the learner.
        assertTrue(failure(host.authorize()) instanceof LiveSDKException.AlreadyAuthorizedException);
        // The target was stored: later calls need no sdkTarget.
        assertEquals(LiveService.RESULT_SUCCESS, host.call(method(LiveService.GET_NEXT_AVAILABLE_TIMES)).code);
    }

    @Test
    public void getAuthorizedLearnerIdGivesTheStoredLearner() throws Exception {
        host.authorize();
        // The id comes back exactly as authorize sent it.
        assertEquals(LiveHost.LEARNER_ID, learnerId().data.getString(LiveService.GET_AUTHORIZED_LEARNER_ID_RET_LEARNER_ID));
    }

    @Test
    public void deauthorizeClearsTheLearnerAndTheToken() throws Exception {
        host.authorize();
        // Deauthorize itself succeeds with no extras.
        assertEquals(LiveService.RESULT_SUCCESS, host.call(method(LiveService.DEAUTHORIZE)).code);

        // The learner id call still succeeds but holds no id, while a call that needs the token
        // fails.
        assertNull(learnerId().data.getString(LiveService.GET_AUTHORIZED_LEARNER_ID_RET_LEARNER_ID));
        assertTrue(failure(host.call(method(LiveService.GET_NEXT_AVAILABLE_TIMES))) instanceof LiveSDKException.UserNotAuthorizedException);
    }

    @Test
    public void getNextAvailableTimesGivesTheComingStartTimes() throws Exception {
        host.authorize();
        // Needs only the token and the stored target, no extras.
        @SuppressWarnings("unchecked")
        List<Date> dates = (List<Date>) host.call(method(LiveService.GET_NEXT_AVAILABLE_TIMES)).get(LiveService.GET_NEXT_AVAILABLE_TIMES_RET_DATES);

        // The list must hold at least two dates, the first after now and the second after the
        // first.
        assertFalse(dates.isEmpty());
        assertTrue(dates.get(0).after(new Date()));
        assertTrue(dates.get(1).after(dates.get(0)));
    }

    @Test
    public void createSessionRequestGivesTheNewRequest() throws Exception {
        host.authorize();
        // One hour ahead: 3 600 000 ms.
        Date startAt = new Date(new Date().getTime() + 3_600_000L);
        SessionRequest session = host.createSession("fruit-words", startAt);

        // The id in the reply is one the server knows.
        assertNotNull(host.server.session(session.getId()));
        assertEquals("Ann", session.getLearner().getName());
        // These values are what the server reports for a new request for this lesson.
        assertEquals(SessionRequest.SessionType.ONE_TO_ONE, session.getSessionType());
        assertEquals(SessionRequest.Status.ACCEPTED, session.getStatus());
        // Shifted by the clock difference, which is a few milliseconds here.
        assertTrue(Math.abs(session.getSessionStartAt().getTime() - startAt.getTime()) < 1_000);
    }

    @Test
    public void getSessionRequestGivesTheRequestTheLatestOneOrNotFound() throws Exception {
        SessionRequest started = startedSession("fruit-words");

        // No id given, so the service answers with the latest session request, the one
        // startSession used.
        LiveHost.Reply latest = host.call(method(LiveService.GET_SESSION_REQUEST));
        assertEquals(started.getId(), ((SessionRequest) latest.get(LiveService.GET_SESSION_REQUEST_RET_SESSION_REQUEST)).getId());
        // The locale given to startSession is returned alongside the request.
        assertEquals(Locale.US, latest.get(LiveService.GET_SESSION_REQUEST_RET_LOCALE));

        // An id the server does not know gives a failure, not an empty success.
        LiveHost.Reply unknown = host.call(method(LiveService.GET_SESSION_REQUEST)
                .putExtra(LiveService.GET_SESSION_REQUEST_PARAM_SESSION_REQUEST_ID, "no-such-request"));
        assertTrue(failure(unknown) instanceof LiveSDKException.ResourceNotFoundException);
    }

    @Test
    public void getSessionLessonGivesTheLessonOfTheSession() throws Exception {
        host.authorize();
        // Only created, not started: the lesson can be read as soon as the request exists.
        SessionRequest session = host.createSession("fruit-words", new Date());

        Lesson lesson = host.lesson(session.getId());

        // The lesson id equals the one the request was created with.
        assertEquals("fruit-words", lesson._id);
        assertEquals(3, lesson.exercises.size());
    }

    @Test
    public void canceledSessionRequestCannotBeStarted() throws Exception {
        host.authorize();
        SessionRequest session = host.createSession("fruit-words", new Date());

        // Canceling replies with the updated request.
        SessionRequest canceled = (SessionRequest) host.call(method(LiveService.CANCEL_SESSION_REQUEST)
                .putExtra(LiveService.CANCEL_SESSION_REQUEST_PARAM_SESSION_REQUEST_ID, session.getId()))
                .get(LiveService.CANCEL_SESSION_REQUEST_RET_SESSION_REQUEST);
        // The canceled request carries the learner-canceled status and a cancel time.
        assertEquals(SessionRequest.Status.LEARNER_CANCELED, canceled.getStatus());
        assertNotNull(canceled.getCanceledAt());

        // Starting it afterwards is refused with its own exception type.
        assertTrue(failure(host.startSession(session.getId(), null)) instanceof LiveSDKException.SessionCanceledException);
    }

    @Test
    public void sendSessionFeedbackStoresTheFeedback() throws Exception {
        host.authorize();
        SessionRequest session = host.createSession("fruit-words", new Date());
        // Call quality is left out, so the service rejects the feedback as a null argument.
        LiveHost.Reply noCallQuality = host.call(method(LiveService.SEND_SESSION_FEEDBACK)
                .putExtra(LiveService.SEND_SESSION_FEEDBACK_PARAM_SESSION_REQUEST_ID, session.getId())
                .putExtra(LiveService.SEND_SESSION_FEEDBACK_PARAM_TEACHER_HELPFULNESS, SessionRequest.TeacherHelpfulness.OKAY));
        assertTrue(failure(noCallQuality) instanceof LiveSDKException.CheckedNullException);

        LiveHost.Reply reply = host.call(method(LiveService.SEND_SESSION_FEEDBACK)
                .putExtra(LiveService.SEND_SESSION_FEEDBACK_PARAM_SESSION_REQUEST_ID, session.getId())
                .putExtra(LiveService.SEND_SESSION_FEEDBACK_PARAM_CALL_QUALITY, SessionRequest.CallQuality.GREAT)
                .putExtra(LiveService.SEND_SESSION_FEEDBACK_PARAM_TEACHER_WAS_UNDERSTANDABLE, false)
                .putExtra(LiveService.SEND_SESSION_FEEDBACK_PARAM_TEACHER_HELPFULNESS, SessionRequest.TeacherHelpfulness.OKAY));

        // The reply holds the updated request for the same id.
        assertEquals(session.getId(), ((SessionRequest) reply.get(LiveService.SEND_SESSION_FEEDBACK_RET_SESSION_REQUEST)).getId());
        LiveApiServer.Session stored = host.server.session(session.getId());
        // The server keeps the feedback as numbers: CallQuality.GREAT is stored as 5 and
        // TeacherHelpfulness.OKAY as 3, and the understandable flag stays false.
        assertEquals(Integer.valueOf(5), stored.callQuality());
        assertEquals(Boolean.FALSE, stored.teacherWasUnderstandable());
        assertEquals(Integer.valueOf(3), stored.teacherHelpfulness());
    }

    @Test
    public void startSessionDecryptsTheMeetingKeyAndSecret() throws Exception {
        host.authorize();
        // This lesson gives a ONE_TO_MANY session, unlike fruit-words.
        SessionRequest session = host.createSession("classroom-greetings", new Date());

        // The meeting key and secret arrive encrypted; the reply must hold the same plain values
        // the server stored.
        LiveHost.Reply reply = host.startSession(session.getId(), null);

        LiveApiServer.Session stored = host.server.session(session.getId());
        assertEquals(stored.meetingKey(), reply.data.getString(LiveService.START_SESSION_RET_ZOOM_API_KEY));
        assertEquals(stored.meetingSecret(), reply.data.getString(LiveService.START_SESSION_RET_ZOOM_API_SECRET));
        // The meeting id is taken from the request as created, not from the start reply.
        assertEquals(session.meetingId, reply.data.getString(LiveService.START_SESSION_RET_MEETING_ID));
        assertEquals("Ann", reply.data.getString(LiveService.START_SESSION_RET_LEARNER_NAME));
        assertEquals(SessionRequest.SessionType.ONE_TO_MANY, reply.get(LiveService.START_SESSION_RET_SESSION_TYPE));
    }

    @Test
    public void learnerJoinedTellsTheApi() throws Exception {
        SessionRequest session = startedSession("fruit-words");

        host.send(method(LiveService.SEND_LEARNER_JOINED).putExtra(LiveService.SEND_LEARNER_JOINED_PARAM_SESSION_REQUEST_ID, session.getId()));
        // Calls are handled in order, so the learner has joined once the next call is answered.
        host.call(method(LiveService.GET_LOCALE));

        // Set by the server only once it has received the joined call.
        assertNotNull(host.server.session(session.getId()).learnerJoinedAt());
    }

    @Test
    public void getLocaleGivesTheStoredLessonLocale() throws Exception {
        startedSession("fruit-words");
        // Gives the Locale.US that LiveHost.startSession passed in.
        assertEquals(Locale.US, host.call(method(LiveService.GET_LOCALE)).get(LiveService.GET_LOCALE_RET_LOCALE));
    }

    @Test
    public void getSessionStateChangesSinceTimeGivesTheNewAssessments() throws Exception {
        SessionRequest session = startedSession("fruit-words");
        // Starting the lesson makes fruit-words-1 the current exercise, so the 75 is recorded
        // against it.
        host.server.startLesson(session.getId());
        host.server.recordAssessment(session.getId(), 75);

        // new Date(0) is the epoch, so every assessment so far is included.
        LiveHost.Reply all = host.call(method(LiveService.GET_SESSION_STATE_CHANGES_SINCE_TIME)
                .putExtra(LiveService.GET_SESSION_STATE_CHANGES_SINCE_TIME_PARAM_RECORDED_SINCE, new Date(0)));
        @SuppressWarnings("unchecked")
        ArrayList<ExerciseAssessment> changes = (ArrayList<ExerciseAssessment>) all.get(LiveService.GET_SESSION_STATE_CHANGES_SINCE_TIME_RET_CHANGES);
        assertEquals(1, changes.size());
        assertEquals(Integer.valueOf(75), changes.get(0).scaleResult);
        assertEquals("fruit-words-1", changes.get(0).exercise._id);

        // Asking again from the first reply's server time returns an empty list, since nothing was
        // recorded after it.
        Date serverTime = (Date) all.get(LiveService.GET_SESSION_STATE_CHANGES_SINCE_TIME_RET_SERVER_TIME);
        LiveHost.Reply since = host.call(method(LiveService.GET_SESSION_STATE_CHANGES_SINCE_TIME)
                .putExtra(LiveService.GET_SESSION_STATE_CHANGES_SINCE_TIME_PARAM_RECORDED_SINCE, serverTime));
        assertTrue(((ArrayList<?>) since.get(LiveService.GET_SESSION_STATE_CHANGES_SINCE_TIME_RET_CHANGES)).isEmpty());
    }

    @Test
    public void getCurrentExerciseStatusIfDifferentAnswersOnlyChanges() throws Exception {
        SessionRequest session = startedSession("fruit-words");
        // With the lesson not started and no current exercise given, the reply's result code is
        // NO_CHANGES, not a success code.
        assertEquals(LiveAPISessionPoller.NO_CHANGES, host.call(method(LiveService.GET_CURRENT_EXERCISE_STATUS_IF_DIFFERENT)).code);

        host.server.startLesson(session.getId());
        // Once the lesson has started, the same call with no current exercise reports a change.
        LiveHost.Reply changed = host.call(method(LiveService.GET_CURRENT_EXERCISE_STATUS_IF_DIFFERENT));
        assertEquals(LiveAPISessionPoller.HAS_CHANGED, changed.code);
        Exercise exercise = (Exercise) changed.get(LiveService.GET_CURRENT_EXERCISE_STATUS_IF_DIFFERENT_RET_EXERCISE);
        assertEquals("fruit-words-1", exercise._id);
        // A new exercise begins in PROMPT, and the reply also says that the lesson has started.
        assertEquals(ExerciseState.PROMPT, changed.get(LiveService.GET_CURRENT_EXERCISE_STATUS_IF_DIFFERENT_RET_EXERCISE_STATE));
        assertTrue(changed.data.getBoolean(LiveService.GET_CURRENT_EXERCISE_STATUS_IF_DIFFERENT_RET_HAS_LESSON_STARTED));

        // Passing the exercise and state the caller already shows gives NO_CHANGES again.
        LiveHost.Reply same = host.call(method(LiveService.GET_CURRENT_EXERCISE_STATUS_IF_DIFFERENT)
                .putExtra(LiveService.GET_CURRENT_EXERCISE_STATUS_IF_DIFFERENT_PARAM_CURRENT_EXERCISE_ID, "fruit-words-1")
                .putExtra(LiveService.GET_CURRENT_EXERCISE_STATUS_IF_DIFFERENT_PARAM_CURRENT_EXERCISE_STATE, ExerciseState.PROMPT));
        assertEquals(LiveAPISessionPoller.NO_CHANGES, same.code);
    }

    @Test
    public void leftSessionReachesTheSessionEndedReceiver() throws Exception {
        host.authorize();
        SessionRequest session = host.createSession("fruit-words", new Date());
        final BlockingQueue<Bundle> ended = new LinkedBlockingQueue<>();
        // With no Handler, the receiver runs on the sending thread and fills the queue directly.
        host.startSession(session.getId(), new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                ended.add(resultData);
            }
        });

        // Sent without a reply: 1 800 000 ms is 30 minutes and 600 000 ms is 10, and the service
        // forwards both to the receiver given at startSession.
        host.send(method(LiveService.LEFT_SESSION)
                .putExtra(LiveAPISessionPoller.INITIAL_TIME, 1_800_000L)
                .putExtra(LiveAPISessionPoller.TIME_REMAINING, 600_000L));

        // Null after five seconds if no report arrives, and the assertions then throw.
        Bundle report = ended.poll(5, TimeUnit.SECONDS);
        // The values arrive unchanged under the same keys they were sent with.
        assertEquals(1_800_000L, report.getLong(LiveAPISessionPoller.INITIAL_TIME));
        assertEquals(600_000L, report.getLong(LiveAPISessionPoller.TIME_REMAINING));
    }
}
