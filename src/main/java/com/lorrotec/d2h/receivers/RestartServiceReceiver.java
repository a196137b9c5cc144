/*
 * Starts DownloadService with the action "kill" on any broadcast; that intent holds no AppInfo, so
 * the service starts running but begins no download.
 */
package com.lorrotec.d2h.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorrotec.d2h.services.DownloadService;

public class RestartServiceReceiver extends BroadcastReceiver {

    String nothing;
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context.getApplicationContext(), DownloadService.class);
        serviceIntent.setAction("kill");
        context.startService(serviceIntent);

    }
}
