/*
 * Turns an incoming "STOPACTION" broadcast into a new implicit "STOPACTION" broadcast that carries
 * only the "offlineCode" extra; other actions are ignored.
 */
package com.lorrotec.d2h.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver {

    public NotificationReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("STOPACTION".equals(intent.getAction())) {
            context.sendBroadcast(new Intent("STOPACTION").putExtra("offlineCode", intent.getStringExtra("offlineCode")));
        }
    }

}
