package com.telvolor.android.livesdk;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import us.zoom.sdk.MeetingService;
import us.zoom.sdk.ZoomSDK;

/**
 * The live lesson screen: shows the LiveExerciseFragment beside the meeting.
 */
public class LiveSessionActivity extends FragmentActivity {

    private LiveExerciseFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            fragment = LiveExerciseFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment)
                    .commit();
        } else {
            // Re-created: the fragment manager has restored the fragment.
            fragment = (LiveExerciseFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    /**
     * Leaves the meeting, reports the session left and closes the screen.
     */
    void leaveCall() {
        MeetingService meetingService = ZoomSDK.getInstance().getMeetingService();
        if (meetingService != null) {
            meetingService.leaveCurrentMeeting(false);
        }
        fragment.onSessionLeft();
        finish();
    }
}
