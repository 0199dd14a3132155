/*
 * Stand-in for the meeting SDK's meeting service, which can't be had here: there is never a
 * current meeting, so leaving one does nothing.
 */
package us.zoom.sdk;

public class MeetingService {

    public void leaveCurrentMeeting(boolean endMeeting) {
    }
}
