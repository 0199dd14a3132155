package com.telvolor.android.livesdk;

import java.io.Serializable;
import java.util.Date;

/**
 * The teacher's score of an exercise: 25, 50, 75 or 100.
 */
public class ExerciseAssessment implements Serializable {

    Exercise exercise;
    Integer scaleResult;
    Date recordedAtOnServer;
}
