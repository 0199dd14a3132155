/*
 * Stand-in for the meeting SDK's entry point, which can't be had here. It holds no meeting and
 * only lets the Live SDK's calls run: nothing joins, leaves or logs in for real.
 */
package us.zoom.sdk;

public class ZoomSDK {

    private static final ZoomSDK INSTANCE = new ZoomSDK();

    private final MeetingService meetingService = new MeetingService();

    public static ZoomSDK getInstance() {
        return INSTANCE;
    }

    public MeetingService getMeetingService() {
        return meetingService;
    }

    public boolean isInitialized() {
        return false;
    }

    public boolean logoutZoom() {
        return true;
    }
}
