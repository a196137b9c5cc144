// Stand-in for com.aspsine:multithreaddownload's log helper L (not served): forwards to android.util.Log.
package com.aspsine.multithreaddownload.util;

import android.util.Log;

public final class L {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
