package com.allatra;

import android.app.Activity;

/**
 * The app's base Activity.
 */
public class WIGActivity extends Activity {
}
