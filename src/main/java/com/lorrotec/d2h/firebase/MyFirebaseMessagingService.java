/*
 * Turns each incoming Firebase data message into a system notification that opens MainActivity
 * with the message's asset and push details as extras. onMessageReceived copies the known keys
 * from the data map into fields and passes them to sendNotification. sendNotification downloads an
 * optional image, builds either a big-picture or a big-text notification and posts it under an id
 * taken from the current time. Exceptions thrown while building are printed and caught, so such a
 * message posts nothing.
 */
package com.lorrotec.d2h.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lorrotec.d2h.R;
import com.lorrotec.d2h.activities.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fields live as long as the service instance but are cleared for each message, so a key missing
 * from a message is null, and title is "".
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyGcmListenerService";
    /**
     * Serves as both the PendingIntent request code and the notification id for the message being
     * handled, and is overwritten for each message.
     */
    private int uniqueId = 0;

    private String title = "";
    private String message;
    private String badge;
    private String url;
    private String asset_type;
    private String asset_name;
    private String push_id;
    private String push_date;
    private String end_date;
    private String start_date;
    private String image;
    private String assetcode;
    private String push_type;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        if (remoteMessage.getData() != null) {
            try {
                // The chained assignment resets these fields to null before this message is read,
                // so values from an earlier message cannot leak in.
                message = url = image = assetcode = asset_type = asset_name = push_id = push_date = null;
                title = "";
                if (remoteMessage.getData().containsKey("alert")) {
                    message = remoteMessage.getData().get("alert");
                }
                if (remoteMessage.getData().containsKey("url")) {
                    url = remoteMessage.getData().get("url");
                }
                if (remoteMessage.getData().containsKey("image")) {
                    image = remoteMessage.getData().get("image");
                }
                if (remoteMessage.getData().containsKey("title")) {
                    title = remoteMessage.getData().get("title");
                }

                if (remoteMessage.getData().containsKey("assetcode")) {
                    assetcode = remoteMessage.getData().get("assetcode");
                }
                if (remoteMessage.getData().containsKey("asset_type")) {
                    asset_type = remoteMessage.getData().get("asset_type");
                }
                if (remoteMessage.getData().containsKey("asset_name")) {
                    asset_name = remoteMessage.getData().get("asset_name");
                }
                if (remoteMessage.getData().containsKey("push_id")) {
                    push_id = remoteMessage.getData().get("push_id");
                }
                if (remoteMessage.getData().containsKey("push_date")) {
                    push_date = remoteMessage.getData().get("push_date");
                }
                // Only the keys alert, url, image, title, assetcode, asset_type, asset_name,
                // push_id and push_date are read from the data map.
                sendNotification(message, url,image,assetcode,asset_type,asset_name,push_id,push_date,title);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendNotification(String message, String url,String image,String code,String asset_type,String asset_name,String push_id,String push_date,String title) {
        try {
            // The id is taken before anything is built, so the request code and the notification
            // id below match.
            generateUniqueId();
            Bitmap bitmap = null;

            // The image is fetched synchronously before the notification is built. If an
            // IOException occurs, bitmap stays null and the notification is still posted.
            if (image != null && image.trim().length() > 0) {
                try {
                    URL url2 = new URL(image);
                    HttpURLConnection connection = (HttpURLConnection) url2.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    bitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    connection.disconnect();
                } catch (IOException e) {
                    // Log exception
                    e.printStackTrace();
                }
            }

            Intent intent = new Intent(this, MainActivity.class);
            Bundle bundle = new Bundle();
            // The asset code from the "assetcode" key is passed on under the extra name "code", so
            // MainActivity must read it by that name.
            bundle.putString("url", url);
            bundle.putString("code", code);
            bundle.putString("asset_type", asset_type);
            bundle.putString("asset_name", asset_name);
            bundle.putString("push_id", push_id);
            bundle.putString("push_date", push_date);
            intent.putExtras(bundle);
            // With CLEAR_TOP, if MainActivity is already in the task, the activities above it are
            // closed rather than a new copy being stacked on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request codes form part of a PendingIntent's identity. A distinct code keeps each
            // notification's extras from being merged with another's, and FLAG_ONE_SHOT lets the
            // intent fire once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, uniqueId /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = null;
            // The picture style is chosen when the image string is longer than five characters,
            // whether or not the download produced a bitmap. The summary text repeats the message
            // under the expanded picture.
            if (image != null && image.length() > 5) {
                notificationBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(getNotificationIcon())
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setContentTitle(title)
                        .setSound(defaultSoundUri)
                        .setColor(getColor())
                        .setStyle(new NotificationCompat.BigPictureStyle()
                                .bigPicture(bitmap)
                                .setSummaryText(message))
                        .setContentIntent(pendingIntent);
            } else {
                // Without an image, BigTextStyle lets a long message expand to its full text.
                notificationBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(getNotificationIcon())
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(message))
                        .setContentTitle(title)
                        .setColor(getColor())
                        .setSound(defaultSoundUri)
                        .setContentText(message)
                        .setContentIntent(pendingIntent);
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(uniqueId /* ID of notification */, notificationBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void generateUniqueId() {
        // Casting milliseconds to int keeps only the low 32 bits, so the id can be negative. Two
        // messages in the same millisecond share an id, and the second replaces the first
        // notification.
        uniqueId = (int) System.currentTimeMillis();
    }

    private int getNotificationIcon() {
        // From Lollipop on, a separate drawable is used for the small icon; older versions use the
        // launcher mipmap.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.icon_other : R.mipmap.icon;
    }

    /**
     * The accent colour is read only from Lollipop on. Below that, 0 is passed to setColor.
     */
    private int getColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return getResources().getColor(R.color.notification);
        } else {
            return 0;
        }
    }

}
