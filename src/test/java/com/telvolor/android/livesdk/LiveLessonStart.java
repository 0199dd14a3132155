/*
 * Runs one full lesson. The host authorizes, then creates and starts a session with a receiver for
 * the session-left report. LiveScreen then opens the screen, and for each teacher action the test
 * tells the server, runs the clock until the screen shows the effect, and prints it. The steps
 * must stay in this order, because each wait checks for the state that the previous server call
 * leads to. The only assertion is that the screen is finishing after the ended dialog is
 * dismissed; everything else is printed output.
 */
package com.telvolor.android.livesdk;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.ResultReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start: a live lesson from the host app's calls to the session-left report, under
 * Robolectric and against the Live API replacement, printing what the screen shows after each
 * change. Kept out of the default test run: mvn -q test -Dtest=LiveLessonStart
 */
@RunWith(RobolectricTestRunner.class)
public class LiveLessonStart {

    /**
     * Passed to the server as the session length; the later waits for the urgent countdown and the
     * ended dialog need the session to run out within runUntil's three-minute limit.
     */
    private static final long SESSION_LENGTH = 150_000L;

    private LiveScreen screen;

    /**
     * Prints the change with everything the screen shows at that moment.
     */
    private void show(String change) {
        System.out.println("[" + change + "] " + screen);
    }

    @Test
    public void run() throws Exception {
        LiveHost host = new LiveHost(SESSION_LENGTH);
        System.out.println("Live API replacement on " + host.app.getString(R.string.sandbox_base_url));
        host.authorize();
        final SessionRequest session = host.createSession("fruit-words", new Date());
        final String id = session.getId();
        final BlockingQueue<Bundle> left = new LinkedBlockingQueue<>();
        // With no Handler, onReceiveResult runs on the thread that sends, so the queue fills
        // without any looper being idled.
        host.startSession(id, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                left.add(resultData);
            }
        });
        System.out.println("Host: authorized, session " + id + " of lesson fruit-words started, ends at " + session.getSessionEndAt());

        screen = new LiveScreen();
        // Waits until the countdown has any text before the first state is printed.
        LiveScreen.runUntil("the countdown", () -> !screen.countdown().isEmpty());
        show("screen opened");

        // Only the server is told; the screen picks the change up on its own, hence the wait on
        // the label.
        host.server.startLesson(id);
        LiveScreen.runUntil("the first exercise", () -> screen.label().equals("Listen"));
        show("teacher started the lesson: exercise 1, PROMPT");

        // The label changes from "Listen" in PROMPT to "Talk" in FEEDBACK, which is what the wait
        // checks.
        host.server.showExerciseState(id, "FEEDBACK");
        LiveScreen.runUntil("the feedback state", () -> screen.label().equals("Talk"));
        show("teacher: FEEDBACK");

        host.server.recordAssessment(id, 100);
        LiveScreen.runUntil("the toast", () -> !screen.toast().isEmpty());
        show("teacher assessed 100");
        // Waiting for the toast to fade keeps the next assessment's toast from being taken for
        // this one.
        LiveScreen.runUntil("the toast to leave", () -> screen.toast().isEmpty());

        host.server.nextExercise(id);
        LiveScreen.runUntil("the second exercise", () -> screen.text().startsWith("Say after me"));
        show("teacher: next exercise");

        host.server.recordAssessment(id, 25);
        LiveScreen.runUntil("the toast", () -> !screen.toast().isEmpty());
        show("teacher assessed 25");
        LiveScreen.runUntil("the toast to leave", () -> screen.toast().isEmpty());

        // Two moves on from the second exercise: the first reaches exercise 3, and the second
        // leaves none of the lesson's three.
        host.server.nextExercise(id);
        host.server.nextExercise(id);
        LiveScreen.runUntil("the end of the exercises", () -> screen.label().startsWith("You've completed"));
        show("teacher: no exercise left");

        LiveScreen.runUntil("the urgent countdown", () -> screen.countdown().startsWith("Only"));
        show("under two minutes left");

        // Checks isShowing as well, because the latest dialog may be one that is no longer shown.
        LiveScreen.runUntil("the session-ended dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog ended = (AlertDialog) ShadowDialog.getLatestDialog();
        show("session ended; the dialog says: " + org.robolectric.Shadows.shadowOf(ended).getTitle()
                + " - " + org.robolectric.Shadows.shadowOf(ended).getMessage());

        // Dismissing the dialog leads to leaving the session; run(200) lets the main looper carry
        // that out.
        ended.dismiss();
        LiveScreen.run(200);
        // report is null if no session-left report comes within ten seconds, and the next line
        // would then throw.
        Bundle report = left.poll(10, TimeUnit.SECONDS);
        System.out.println("Host: session left, initialTime=" + report.getLong(LiveAPISessionPoller.INITIAL_TIME)
                + " ms, timeRemaining=" + report.getLong(LiveAPISessionPoller.TIME_REMAINING) + " ms; screen closed: "
                + screen.controller.get().isFinishing());
        assertTrue(screen.controller.get().isFinishing());
        host.stop();
    }
}
