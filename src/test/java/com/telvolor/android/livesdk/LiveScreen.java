package com.telvolor.android.livesdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The live lesson screen as a person sees it: LiveSessionActivity started as the host starts it,
 * read from its views, with the main looper's clock run on beside the real threads.
 */
class LiveScreen {

    private static final long STEP = 100;

    final ActivityController<LiveSessionActivity> controller = Robolectric.buildActivity(LiveSessionActivity.class).setup();

    LiveExerciseFragment fragment() {
        return (LiveExerciseFragment) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    String label() {
        return fragment().exerciseStateTv.getText().toString();
    }

    /** The message or exercise text in view. */
    String text() {
        LiveExerciseFragment fragment = fragment();
        if (fragment.lessonPreStartMessageTv.getVisibility() == View.VISIBLE) {
            return fragment.lessonPreStartMessageTv.getText().toString();
        } else if (fragment.exerciseNoContentTv.getVisibility() == View.VISIBLE) {
            return fragment.exerciseNoContentTv.getText().toString();
        }
        return fragment.exerciseMainContentTv.getText().toString();
    }

    /** Whether the exercise shows a loaded image. */
    boolean image() {
        return fragment().exerciseV.getVisibility() == View.VISIBLE && fragment().exerciseIv.getDrawable() instanceof BitmapDrawable;
    }

    /** The assessment toast's text while it is in view, else "". */
    String toast() {
        View toast = fragment().assessmentToastTv;
        return toast.getAlpha() > 0.5f ? fragment().assessmentToastTv.getText().toString() : "";
    }

    String countdown() {
        return fragment().countDownTv.getText().toString();
    }

    /** Runs the main looper's clock for millis in steps, giving the other threads real time too. */
    static void run(long millis) throws InterruptedException {
        for (long ran = 0; ran < millis; ran += STEP) {
            Thread.sleep(STEP / 10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
        }
    }

    /** Runs the clock until the condition holds, for three minutes at the most. */
    static void runUntil(String what, Callable<Boolean> condition) throws Exception {
        for (long ran = 0; !condition.call(); ran += STEP) {
            if (ran > 180_000) {
                fail("Not seen within three minutes: " + what);
            }
            run(STEP);
        }
    }

    @Override
    public String toString() {
        return "state: " + label() + " | text: " + text() + " | image: " + (image() ? "shown" : "none") + " | toast: " + toast() + " | countdown: " + countdown();
    }
}
