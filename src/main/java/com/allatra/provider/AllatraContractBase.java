/*
 * Defines one parsed content URI constant naming the provider authority.
 */
package com.allatra.provider;

import android.net.Uri;

public class AllatraContractBase {

    public static final Uri AUTHORITY_URI = Uri.parse("content://com.allatra.qoocotalk1108");
}
