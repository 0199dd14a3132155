package com.telvolor.android.livesdk;

/**
 * The teacher's stage of the current exercise: the prompt, then the feedback.
 */
public enum ExerciseState {
    PROMPT,
    FEEDBACK
}
