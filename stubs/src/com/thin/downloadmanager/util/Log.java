// Stand-in for the ThinDownloadManager library's Log (not served): forwards to android.util.Log.
package com.thin.downloadmanager.util;

public final class Log {
    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}
