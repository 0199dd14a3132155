/*
 * Drives the live lesson screen of LiveSessionActivity end to end under Robolectric, with
 * LiveApiServer behind LiveHost. Each test starts a session through startSession or open, builds a
 * LiveScreen, then plays the teacher's side with host.server calls (startLesson,
 * showExerciseState, nextExercise, recordAssessment). It then waits until the screen's label,
 * text, image, toast or countdown follows. The fields host, id and screen are set in that order by
 * the helpers and read by the tests and tearDown. Private fields of the fragment and its poller
 * are read or swapped through ReflectionHelpers, so renaming those fields breaks these tests.
 */
package com.telvolor.android.livesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.os.Binder;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.HandlerThread;
import android.os.Messenger;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import livelessonapi.LiveApiServer;

/**
 * The live lesson screen from LiveSessionActivity, through the real fragment, poller and service,
 * against the Live API replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveSessionScreenTest {

    /**
     * Replaced by every startSession with a host for that session length; tearDown calls stop on
     * it, so every test has to reach startSession.
     */
    private LiveHost host;
    /**
     * The session request id from createSession; every host.server call and host.lesson take it.
     */
    private String id;
    /**
     * Built only after the session is started; onlyANewExerciseIsAnimated never builds one and
     * works on a bare poller.
     */
    private LiveScreen screen;
    /**
     * Each bundle sent to the session's ResultReceiver is queued here; a blocking queue lets the
     * test thread wait for it with a timeout, whatever thread delivers it.
     */
    private final BlockingQueue<Bundle> left = new LinkedBlockingQueue<>();

    private void startSession(String lessonId, long sessionLength) throws Exception {
        host = new LiveHost(sessionLength);
        // Authorization comes first because LiveApiServer answers 401 to every path but
        // auth/partnerUser unless a token it issued is sent.
        host.authorize();
        // The session is asked to start now, and LiveApiServer sets its end at sessionStartAt plus
        // the length it was built with.
        id = host.createSession(lessonId, new Date()).getId();
        // With a null Handler, ResultReceiver calls onReceiveResult directly on the thread that
        // sends the result, not on the main looper.
        host.startSession(id, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                left.add(resultData);
            }
        });
    }

    /**
     * Uses the default length of 30 × 60_000 = 1_800_000 ms and returns only once the countdown
     * text is non-empty.
     */
    private void open(String lessonId) throws Exception {
        startSession(lessonId, LiveApiServer.DEFAULT_SESSION_LENGTH);
        screen = new LiveScreen();
        LiveScreen.runUntil("the countdown", () -> !screen.countdown().isEmpty());
    }

    /**
     * startLesson sets the server's exercise index to 0 and its state to PROMPT; the listen label
     * is how the screen shows that first prompt.
     */
    private void openAtTheFirstExercise(String lessonId) throws Exception {
        open(lessonId);
        host.server.startLesson(id);
        LiveScreen.runUntil("the first exercise", () -> screen.label().equals(string(R.string.listen)));
    }

    /**
     * Resolves against host.app, so expected texts come from the same resources the screen uses.
     */
    private String string(int resId) {
        return host.app.getString(resId);
    }

    /**
     * Follows the fragment's private player to its SoundPool and wraps it in Robolectric's shadow,
     * which records plays and lets a test report a sound as loaded.
     */
    private ShadowSoundPool sounds() {
        return shadowOf((SoundPool) ReflectionHelpers.getField(ReflectionHelpers.getField(screen.fragment(), "player"), "soundPool"));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void beforeTheLessonStartsThePreStartMessageShows() throws Exception {
        open("fruit-words");
        // The lesson is never started here, so after running for 3_500 the screen must still show
        // the pre-start label and message.
        LiveScreen.run(3_500);

        assertEquals(string(R.string.your_session_is_about_to_start), screen.label());
        assertEquals(string(R.string.lesson_pre_start_message), screen.text());
    }

    @Test
    public void theTeachersExerciseShowsItsBlocksStatesAndEnd() throws Exception {
        openAtTheFirstExercise("fruit-words");
        assertEquals("What is this? It is an  apple in a basket.", screen.text());
        // This one-to-one lesson sets 14 dp of extra line spacing; the classroom test expects 7
        // dp.
        assertEquals(Utils.dpToPixels(14, host.app), (int) screen.fragment().exerciseMainContentTv.getLineSpacingExtra());
        LiveScreen.runUntil("the exercise image", screen::image);

        // The blank's thumbnail and word open the larger image.
        Spanned text = (Spanned) screen.fragment().exerciseMainContentTv.getText();
        // The blank holds exactly one thumbnail, and clicking the first clickable span must open
        // the dialog with its image visible.
        assertEquals(1, text.getSpans(0, text.length(), LiveExerciseFragment.ThumbnailSpan.class).length);
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(screen.fragment().exerciseMainContentTv);
        LiveScreen.runUntil("the larger image", () -> screen.fragment().imageDialog.isShowing()
                && screen.fragment().dialogImage.getVisibility() == View.VISIBLE);
        // The dialog shows the image at LiveExerciseFragment.IMAGE_WIDTH, not at the thumbnail's
        // size.
        assertEquals(LiveExerciseFragment.IMAGE_WIDTH, screen.fragment().dialogImage.getDrawable().getIntrinsicWidth());
        screen.fragment().imageDialog.dismiss();

        // Only the state changes, to FEEDBACK, so the label must move from listen to talk on the
        // same exercise.
        host.server.showExerciseState(id, "FEEDBACK");
        LiveScreen.runUntil("the feedback state", () -> screen.label().equals(string(R.string.talk)));
        // Moves to index 1 in PROMPT; this exercise has text only, so no image may be left over
        // from the first.
        host.server.nextExercise(id);
        LiveScreen.runUntil("the second exercise", () -> screen.label().equals(string(R.string.listen_and_talk)));
        assertEquals("Say after me: I like bananas.", screen.text());
        assertFalse(screen.image());

        host.server.nextExercise(id);
        // The second of these steps goes past this lesson's last exercise; the server then reports
        // no current exercise and the screen shows the completion label.
        host.server.nextExercise(id);
        LiveScreen.runUntil("the end", () -> screen.label().equals(string(R.string.youve_completed_all_exercises)));
        assertEquals(string(R.string.exercise_no_content), screen.text());
    }

    @Test
    public void anImageLoadedLateLeavesTheNextExerciseAsItIs() throws Exception {
        open("fruit-words");
        Lesson lesson = host.lesson(id);
        // Invalidating each image of the first exercise in Picasso's cache makes its next load
        // fetch again instead of answering from memory; blocks with no imageUrl are skipped.
        for (Exercise.ContentBlock block : lesson.exercises.get(0).mainContent) {
            if (block.definition.imageUrl != null) {
                Picasso.with(host.app).invalidate(block.definition.imageUrl);
            }
        }

        // The first exercise's images are still loading when the second exercise shows.
        screen.fragment().setupLessonView(lesson.exercises.get(0), ExerciseState.PROMPT, true, false, null, null);
        // Set up right after the first exercise, while its images are still loading; after 5_000
        // of running, this exercise's text must remain and no image may appear.
        screen.fragment().setupLessonView(lesson.exercises.get(1), ExerciseState.PROMPT, true, false, null, null);
        LiveScreen.run(5_000);

        assertEquals("Say after me: I like bananas.", screen.text());
        assertFalse(screen.image());
    }

    @Test
    public void classroomSessionsUseClassroomStylesAndSkipAssessments() throws Exception {
        openAtTheFirstExercise("classroom-greetings");
        assertEquals(Utils.dpToPixels(7, host.app), (int) screen.fragment().exerciseMainContentTv.getLineSpacingExtra());

        // A score of 100 toasts in a one-to-one lesson, yet here the toast must stay empty through
        // 80 runs of 100.
        host.server.recordAssessment(id, 100);
        for (int i = 0; i < 80; i++) {
            LiveScreen.run(100);
            assertEquals("", screen.toast());
        }
    }

    @Test
    public void anAssessmentSlidesItsToastInAndOutWithItsSound() throws Exception {
        openAtTheFirstExercise("fruit-words");

        // 100 maps to the excellent text on the green notification background and the correct
        // sound.
        host.server.recordAssessment(id, 100);
        LiveScreen.runUntil("the toast", () -> screen.toast().equals(string(R.string.assessment_excellent)));
        assertEquals(host.app.getColor(R.color.zm_notification_background_green),
                ((ColorDrawable) screen.fragment().assessmentToastTv.getBackground()).getColor());
        // Runs the pool's load-complete handling for R.raw.correct before the play is checked.
        sounds().notifyResourceLoaded(R.raw.correct, true);
        assertTrue(sounds().wasResourcePlayed(R.raw.correct));
        LiveScreen.runUntil("the toast to leave", () -> screen.toast().isEmpty());
    }

    @Test
    public void onlyTwentyFiveAndOneHundredPlayASound() throws Exception {
        open("fruit-words");
        for (int score : new int[]{50, 75, 25}) {
            // Scores go straight to playSound without the server: 50 and 75 must play nothing, 25
            // plays R.raw.error, and R.raw.correct must stay unplayed.
            screen.fragment().playSound(score);
        }
        sounds().notifyResourceLoaded(R.raw.error, true);

        assertTrue(sounds().wasResourcePlayed(R.raw.error));
        assertFalse(sounds().wasResourcePlayed(R.raw.correct));
    }

    @Test
    public void theCountdownTurnsUrgentUnderTwoMinutesThenTheEndedDialogLeavesTheSession() throws Exception {
        // A 135_000 ms session lasts 2:15, so the countdown passes 02:00 about 15 seconds in and
        // the ended dialog follows about two minutes later.
        startSession("fruit-words", 135_000L);
        screen = new LiveScreen();
        final List<String> seen = new ArrayList<>();
        LiveScreen.runUntil("the session-ended dialog", () -> {
            // A countdown text is added only when it differs from the last one, so seen holds each
            // shown value once, in order.
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(screen.countdown())) {
                seen.add(screen.countdown());
            }
            return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
        });
        // The text right after "02:00 left" must be the urgent form, "Only 01:59 left!".
        int twoMinutes = seen.indexOf("02:00 left");
        assertEquals("Only 01:59 left!", seen.get(twoMinutes + 1));
        assertEquals(string(R.string.endedTitle), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());

        ShadowDialog.getLatestDialog().dismiss();
        LiveScreen.run(100);
        // After the dismissal the test waits up to 5 s for the bundle sent to the ResultReceiver.
        Bundle report = left.poll(5, TimeUnit.SECONDS);
        assertNotNull(report);
        long initialTime = report.getLong(LiveAPISessionPoller.INITIAL_TIME);
        // The initial time can't exceed the 135_000 the session was created with; the lower bound
        // allows 135_000 − 121_000 = 14_000 ms to pass before it is taken.
        assertTrue(initialTime > 121_000L && initialTime <= 135_000L);
        // The dialog shows only at the end, so under a second may remain.
        assertTrue(report.getLong(LiveAPISessionPoller.TIME_REMAINING) < 1_000L);
        assertTrue(screen.controller.get().isFinishing());
    }

    @Test
    public void reCreationKeepsThePollersState() throws Exception {
        openAtTheFirstExercise("fruit-words");
        host.server.recordAssessment(id, 75);
        LiveScreen.runUntil("the toast", () -> screen.toast().equals(string(R.string.assessment_good)));
        LiveScreen.runUntil("the toast to leave", () -> screen.toast().isEmpty());
        // Holds the old poller object; its fields are compared with those of the poller the
        // fragment has after recreate.
        LiveAPISessionPoller before = ReflectionHelpers.getField(screen.fragment(), "poller");

        screen.controller.recreate();

        LiveAPISessionPoller after = ReflectionHelpers.getField(screen.fragment(), "poller");
        // The scheduled end carries over unchanged, and the session type is ONE_TO_ONE for this
        // lesson.
        assertEquals(before.sessionScheduledEndAtOnClient, after.sessionScheduledEndAtOnClient);
        assertEquals(SessionRequest.SessionType.ONE_TO_ONE, after.sessionType);
        // Polling goes on from the last polled time, so the old assessment shows no toast again.
        for (int i = 0; i < 80; i++) {
            LiveScreen.run(100);
            assertEquals("", screen.toast());
        }
        // The new poller's last polled time may equal the old one or be later, but must not go
        // back.
        assertTrue(after.lastPolledAtOnServer.after(before.lastPolledAtOnServer) || after.lastPolledAtOnServer.equals(before.lastPolledAtOnServer));
    }

    @Test
    public void pausingEndsThePollingThreadsAndResumingPollsAgain() throws Exception {
        open("fruit-words");
        LiveAPISessionPoller poller = ReflectionHelpers.getField(screen.fragment(), "poller");
        List<HandlerThread> threads = new ArrayList<>();
        // Both HandlerThreads are captured before pause so they can be checked after it.
        for (String thread : new String[]{"networkProducerThread", "viewChangesConsumerThread"}) {
            threads.add(ReflectionHelpers.getField(poller, thread));
        }

        screen.controller.pause();
        for (HandlerThread thread : threads) {
            // join(5_000) returns after five seconds even if the thread lives on, so isAlive
            // decides, and the thread's name labels a failure.
            thread.join(5_000);
            assertFalse(thread.getName(), thread.isAlive());
        }

        // After resume, the lesson start must reach the screen, which shows that polling has
        // started again.
        screen.controller.resume();
        host.server.startLesson(id);
        LiveScreen.runUntil("the first exercise", () -> screen.label().equals(string(R.string.listen)));
    }

    @Test
    public void pollingGoesOnAfterTheServiceCouldNotBeReached() throws Exception {
        open("fruit-words");
        LiveAPISessionPoller poller = ReflectionHelpers.getField(screen.fragment(), "poller");
        Messenger service = poller.mService;
        // The binder of a service whose process died.
        poller.mService = new Messenger(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws DeadObjectException {
                throw new DeadObjectException();
            }
        });
        // While this runs, every send fails; the original messenger is then put back, and the
        // lesson start must still reach the screen.
        LiveScreen.run(4_000);

        poller.mService = service;
        host.server.startLesson(id);
        LiveScreen.runUntil("the first exercise", () -> screen.label().equals(string(R.string.listen)));
    }

    @Test
    public void onlyANewExerciseIsAnimated() throws Exception {
        startSession("fruit-words", LiveApiServer.DEFAULT_SESSION_LENGTH);
        final List<String> changes = new ArrayList<>();
        // A poller with no screen: the listener writes each callback as a line in changes, and
        // each change handler counts down the latch it is given.
        LiveAPISessionPoller poller = new LiveAPISessionPoller(host.app, null, null, null, new LiveAPISessionPoller.LiveAPISessionPollerListener() {
            @Override
            public void onExerciseAssessmentChanged(ExerciseAssessment assessment, CountDownLatch latch, boolean shouldAnimate, SessionRequest.SessionType sessionType) {
                changes.add("assessment " + assessment.exercise._id + " animated " + shouldAnimate);
                latch.countDown();
            }

            @Override
            public void onExerciseViewStateChanged(CountDownLatch latch, Exercise exercise, ExerciseState state, boolean hasLessonStarted, boolean shouldAnimate, SessionRequest.SessionType sessionType) {
                changes.add((exercise != null ? exercise._id : "none") + " " + state + " animated " + shouldAnimate);
                latch.countDown();
            }

            @Override
            public void onNoChanges() {
            }

            @Override
            public void onFailure(LiveSDKException exception) {
                changes.add("failure " + exception);
            }

            @Override
            public void onFetchedSessionEndAt(Date endAt) {
            }
        });
        host.server.startLesson(id);
        // The first prompt of a new exercise arrives animated, while the assessment and FEEDBACK
        // on that same exercise arrive not animated.
        LiveScreen.runUntil("the first exercise", () -> changes.contains("fruit-words-1 PROMPT animated true"));
        host.server.recordAssessment(id, 50);
        LiveScreen.runUntil("the assessment", () -> changes.contains("assessment fruit-words-1 animated false"));
        host.server.showExerciseState(id, "FEEDBACK");
        LiveScreen.runUntil("the feedback state", () -> changes.contains("fruit-words-1 FEEDBACK animated false"));
        host.server.nextExercise(id);
        // Moving to the next exercise animates again; polling then stops before the last check
        // reads changes.
        LiveScreen.runUntil("the second exercise", () -> changes.contains("fruit-words-2 PROMPT animated true"));
        poller.stopPollingCurrentExercise();

        // The view state put back after the assessment is the same exercise: not animated.
        assertTrue(changes.toString(), changes.contains("fruit-words-1 PROMPT animated false"));
    }
}
