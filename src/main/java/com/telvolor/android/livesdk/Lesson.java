/*
 * A lesson's id and its exercises, Serializable so a reply Bundle can carry it.
 */
package com.telvolor.android.livesdk;

import java.io.Serializable;
import java.util.ArrayList;

public class Lesson implements Serializable {

    String _id;
    ArrayList<Exercise> exercises;
}
