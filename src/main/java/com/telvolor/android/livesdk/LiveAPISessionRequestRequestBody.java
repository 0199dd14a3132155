/*
 * Body for creating a session request: the learner's name and photo URL, the lesson id, the
 * planned start time and an hmac; the constructor only assigns the fields.
 */
package com.telvolor.android.livesdk;

import java.util.Date;

class LiveAPISessionRequestRequestBody {

    String learnerName;
    String lessonId;
    Date sessionStartAt;
    String learnerPhotoUrl;
    String hmac;

    LiveAPISessionRequestRequestBody(String learnerName, String lessonId, Date sessionStartAt, String learnerPhotoUrl, String hmac) {
        this.learnerName = learnerName;
        this.lessonId = lessonId;
        this.sessionStartAt = sessionStartAt;
        this.learnerPhotoUrl = learnerPhotoUrl;
        this.hmac = hmac;
    }
}
