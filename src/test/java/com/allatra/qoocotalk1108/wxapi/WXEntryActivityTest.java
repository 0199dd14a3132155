/*
 * Under Robolectric, starts WXEntryActivity by its full component name and checks that it is
 * already finishing right after onCreate.
 */
package com.allatra.qoocotalk1108.wxapi;

import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void closesItselfRightAfterCreation() {
        // WeChat launches <application id>.wxapi.WXEntryActivity by its name.
        Intent intent = new Intent().setComponent(new ComponentName(RuntimeEnvironment.getApplication(),
                "com.allatra.qoocotalk1108.wxapi.WXEntryActivity"));
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, intent).create().get();

        // isFinishing is true once finish has been called, so the activity closes during creation
        // without any user input.
        assertTrue(activity.isFinishing());
    }
}
