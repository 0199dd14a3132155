package com.allatra.qoocotalk1108.wxapi;

import android.os.Bundle;

import com.allatra.WIGActivity;

/**
 * WeChat SDK entry activity; closes itself right after creation.
 */
public class WXEntryActivity extends WIGActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android requires super.onCreate here, even when the activity finishes at once.
        super.onCreate(savedInstanceState);

        finish();
    }
}
