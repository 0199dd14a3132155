/*
 * Carries the body of the current-exercise-status reply; the assessment is a nullable Boolean.
 */
package com.telvolor.android.livesdk;

class LiveAPICurrentExerciseStatusResponseBody {

    boolean hasChanged;
    boolean hasLessonStarted;
    Exercise currentExercise;
    ExerciseState currentExerciseState;
    Boolean currentExerciseAssessment;

}
