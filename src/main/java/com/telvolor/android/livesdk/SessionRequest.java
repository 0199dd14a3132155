/*
 * Holds a session request between a teacher and a learner, with its status, type and timestamps,
 * and Gson annotations map JSON strings onto the enums. Each Date getter shifts the stored time by
 * timeDifference. The stored time and the offset must both be non-null before a getter is called,
 * or getTime and unboxing throw NullPointerException.
 */
package com.telvolor.android.livesdk;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class SessionRequest implements Serializable {

  /**
   * Each constant is read from the quoted JSON string, not its Java name: for example,
   * "NoTeachersAvailable" becomes NO_TEACHERS_AVAILABLE.
   */
  public enum Status implements Serializable {
    @SerializedName("Processing") PROCESSING,
    @SerializedName("NoTeachersAvailable") NO_TEACHERS_AVAILABLE,
    @SerializedName("Accepted") ACCEPTED,
    @SerializedName("LearnerCanceled") LEARNER_CANCELED,
    @SerializedName("TeacherCanceled") TEACHER_CANCELED
  }

  public enum SessionType implements Serializable {
    @SerializedName("OneToOne") ONE_TO_ONE,
    @SerializedName("OneToMany") ONE_TO_MANY
  }

  /**
   * The ratings map to 1, 3 and 5, leaving gaps at 2 and 4, and value is package-private.
   */
  public enum CallQuality implements Serializable {
    POOR(1),
    OKAY(3),
    GREAT(5),
    ;

    int value;
    CallQuality(int value) {
      this.value = value;
    }
  }

  public enum TeacherHelpfulness implements Serializable {
    POOR(1),
    OKAY(3),
    GREAT(5),
    ;

    int value;
    TeacherHelpfulness(int value) {
      this.value = value;
    }
  }

  public static class Teacher implements Serializable {
    String name;
    String photoUrl;
    String location;
    ArrayList<String> interests;

    public String getName() {
      return this.name;
    }

    public String getLocation() {
      return this.location;
    }

    public String getPhotoUrl() {
      return this.photoUrl;
    }

    public ArrayList<String> getInterests() {
      return this.interests;
    }
  }

  public static class Learner implements  Serializable {
    String name;
    String photoUrl;

    public String getName() {
      return this.name;
    }

    public String getPhotoUrl() {
      return this.photoUrl;
    }
  }

  SessionType sessionType;
  Long currentTime;
  /**
   * Offset in milliseconds added to every stored Date; if it is null, each Date getter throws when
   * unboxing it.
   */
  Long timeDifference;
  String _id;

  String meetingId;

  Teacher teacher;
  Learner learner;
  Status status;

  Date sessionStartAt;
  Date requestMadeAt;
  Date sessionReadyAt;
  Date canceledAt;
  Date sessionEndAt;

  public SessionType getSessionType() { return this.sessionType; }

  public String getId() {
    return this._id;
  }

  public Teacher getTeacher() {
    return this.teacher;
  }

  public Learner getLearner() {
    return this.learner;
  }

  public Status getStatus() {
    return this.status;
  }

  public Date getSessionStartAt() {
    // Returns a new Date on each call and leaves the field unchanged: a stored 10,000 ms plus an
    // offset of 500 gives 10,500.
    return new Date(sessionStartAt.getTime() + timeDifference);
  }

  public Long getMillisUntilSessionStart() {
    // Positive before the shifted start and negative after it: a shifted start of 10,500 at a
    // current time of 10,000 yields 500.
    return sessionStartAt.getTime() + timeDifference - (new Date()).getTime();
  }

  public Date getRequestMadeAt() {
    return new Date(requestMadeAt.getTime() + timeDifference);
  }

  public Date getSessionReadyAt() {
    return new Date(sessionReadyAt.getTime() + timeDifference);
  }

  public Date getCanceledAt() {
    return new Date(canceledAt.getTime() + timeDifference);
  }

  public Date getSessionEndAt() {
    return new Date(sessionEndAt.getTime() + timeDifference);
  }
}
