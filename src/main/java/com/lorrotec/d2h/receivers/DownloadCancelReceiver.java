/*
 * Cancels one download in the system DownloadManager and one notification when the broadcast
 * carries any extras, taking the download id from "DownloadId" and the notification id from
 * "NotificationId", each 0 when absent.
 */
package com.lorrotec.d2h.receivers;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DownloadCancelReceiver extends BroadcastReceiver {
    public static final String SMS_BUNDLE = "pdus";

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getExtras() != null) {

            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            dm.remove(intent.getLongExtra("DownloadId", 0));
            NotificationManager mNotifyMgr =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.cancel(intent.getIntExtra("NotificationId",0));

        }

    }
}
