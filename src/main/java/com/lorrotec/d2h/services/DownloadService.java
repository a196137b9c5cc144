/*
 * Runs video downloads through the multithreaddownload DownloadManager as a started service. It
 * mirrors each download's state into DataBaseHelper rows, a notification and local broadcasts.
 * intentDownload packs an AppInfo and an optional PNG icon into an ACTION_DOWNLOAD intent.
 * onStartCommand passes that intent to download, which marks the asset as started, builds the
 * notification's stop and open PendingIntents and registers a DownloadCallBack. That callback
 * turns library events into AppInfo status codes, database updates, notification changes and
 * ACTION_DOWNLOAD_BROAD_CAST broadcasts. The STOP actions cancel notifications, and STOPACTION
 * also deletes one in-progress download's rows and file.
 */
package com.lorrotec.d2h.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.aspsine.multithreaddownload.CallBack;
import com.aspsine.multithreaddownload.DownloadException;
import com.aspsine.multithreaddownload.DownloadManager;
import com.aspsine.multithreaddownload.DownloadRequest;
import com.aspsine.multithreaddownload.util.L;
import com.lorrotec.d2h.R;
import com.lorrotec.d2h.activities.MainActivity;
import com.lorrotec.d2h.database.DataBaseHelper;
import com.lorrotec.d2h.models.AppInfo;
import com.lorrotec.d2h.models.OfflineModel;
import com.lorrotec.d2h.utils.AppConstants;
import com.lorrotec.d2h.utils.AppUtils;
import com.lorrotec.d2h.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class DownloadService extends Service {

    private static final String TAG = "DownloadService";
    /**
     * Key for the AppInfo both in start intents and in the progress broadcasts that
     * DownloadCallBack sends.
     */
    public static final String EXTRA_APP_INFO = "extra_app_info";

    /**
     * The switch in onStartCommand matches these three actions exactly; the STOP actions are
     * compared ignoring case.
     */
    public static final String ACTION_DOWNLOAD = "com.aspsine.multithreaddownload.demo:action_download";
    public static final String ACTION_CANCEL = "com.aspsine.multithreaddownload.demo:action_cancel";
    public static final String ACTION_CANCEL_ALL = "com.aspsine.multithreaddownload.demo:action_cancel_all";
    /**
     * Sent only through LocalBroadcastManager, so a listener must register with
     * LocalBroadcastManager to receive it.
     */
    public static final String ACTION_DOWNLOAD_BROAD_CAST = "com.aspsine.multithreaddownload.demo:action_download_broad_cast";

    private DownloadManager mDownloadManager;

    private NotificationManagerCompat notificationManager;
    /**
     * Static, so every DownloadCallBack shares one 2.5-second throttle window: a progress update
     * from one download also resets the timer for the others.
     */
    private static long mLastTime = 0;
    /**
     * Set to files/Downloads in onCreate; download writes code + ".mp4" here, and deleteItemFiles
     * removes that same path.
     */
    private File mDownloadDir;
    private DataBaseHelper dataBaseHelper;

    public DownloadService() {
    }

    /**
     * Passes the Bitmap as PNG bytes in the "image" extra, which onStartCommand decodes back into
     * a Bitmap; with a null bitmap the extra is left out and the download has no large icon.
     */
    public static void intentDownload(Context context, AppInfo appInfo, Bitmap bitmap) {

        if (bitmap != null) {
            ByteArrayOutputStream blob = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100 /* Ignored for PNGs */, blob);
            byte[] bitmapdata = blob.toByteArray();
            Intent intent = new Intent(context, DownloadService.class);
            intent.setAction(ACTION_DOWNLOAD);
            intent.putExtra(EXTRA_APP_INFO, appInfo);
            intent.putExtra("image", bitmapdata);
            context.startService(intent);
        } else {
            Intent intent = new Intent(context, DownloadService.class);
            intent.setAction(ACTION_DOWNLOAD);
            intent.putExtra(EXTRA_APP_INFO, appInfo);
            context.startService(intent);
        }

    }

    /**
     * Runs before the first onStartCommand, so dataBaseHelper, mDownloadManager,
     * notificationManager and mDownloadDir are set before any action is handled.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Log.e("nitin", "onCreate()");
        dataBaseHelper = new DataBaseHelper(DownloadService.this);

        Log.e("remove", "onCreateService");

        mDownloadManager = DownloadManager.getInstance();

        notificationManager =
                NotificationManagerCompat.from(getApplicationContext());
        // The leading slash in the child name still resolves under getFilesDir(), giving
        // files/Downloads.
        mDownloadDir = new File(getFilesDir(), "/Downloads");
        if (!mDownloadDir.exists()) {
            mDownloadDir.mkdirs();
            try {
                FileOutputStream fos = openFileOutput(mDownloadDir.getName(), Context.MODE_PRIVATE);
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Binding is not supported; callers talk to the service only through start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Dispatches on the intent's action: the three STOP actions act on notifications and stored
     * downloads, and every other action goes to the AppInfo-based switch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("nitin", "onStart()");
        // A START_STICKY service recreated by the system can receive a null intent, which is
        // ignored here.
        if (intent != null) {
            String action = intent.getAction();
            Log.e("nitin", "intent");
            if (action.equalsIgnoreCase("STOPNOTIFICATION")) {

                // the notification id is built from the last three characters of the offline code
                String offlineCode = intent.getStringExtra("id");
                // The id is the code's last three characters parsed as an int, e.g. "MOV042" gives
                // 42. A code shorter than three characters throws StringIndexOutOfBoundsException,
                // and an ending that is not a number throws NumberFormatException.
                String lastThreeDigits = offlineCode.substring(offlineCode.length() - 3, offlineCode.length());
                stopForeground(true);
                // stopSelf(int) stops the service only when the given value equals the most recent
                // start id; otherwise the service keeps running.
                stopSelf(Integer.parseInt(lastThreeDigits));
                notificationManager.cancel(Integer.parseInt(lastThreeDigits));
            } else if (action.equalsIgnoreCase("STOPALLNOTIFICATION")) {

                if (dataBaseHelper == null)
                    dataBaseHelper = new DataBaseHelper(DownloadService.this);

                List<OfflineModel> offlineModels = dataBaseHelper.getOfflineData();

                // Only finished, incomplete or offline downloads lose their notification here;
                // in-progress ones keep theirs.
                for (int i = 0; i < offlineModels.size(); i++) {
                    if (offlineModels.get(i).download_status.equalsIgnoreCase(AppConstants.DOWNLOAD_COMPLETE)
                            || offlineModels.get(i).download_status.equalsIgnoreCase(AppConstants.DOWNLOAD_IN_COMPLETE)
                            || offlineModels.get(i).download_status.equalsIgnoreCase(AppConstants.DOWNLOAD_NO_INTERNET)) {

                        String offlineCode = offlineModels.get(i).code;

                        String lastThreeDigits = offlineCode.substring(offlineCode.length() - 3, offlineCode.length());

                        // stopForeground(false) leaves the notification on screen; the cancel two
                        // lines below removes it.
                        stopForeground(false);
                        stopSelf(Integer.parseInt(lastThreeDigits));
                        notificationManager.cancel(Integer.parseInt(lastThreeDigits));
                    }
                }


            } else if (action.equalsIgnoreCase("STOPACTION")) {

                if (dataBaseHelper == null)
                    dataBaseHelper = new DataBaseHelper(DownloadService.this);

                List<OfflineModel> offlineModels = dataBaseHelper.getOfflineData();


                // Only the in-progress download named in the offlineCode extra is stopped.
                for (int i = 0; i < offlineModels.size(); i++) {
                    if (offlineModels.get(i).download_status.equalsIgnoreCase(AppConstants.DOWNLOAD_IN_PROGRESS)
                            && offlineModels.get(i).code.equals(intent.getStringExtra("offlineCode"))) {

                        String offlineCode = offlineModels.get(i).code;
                        // The status is set to DOWNLOAD_DELETE before the row is deleted and the
                        // .mp4 file removed under the same code.
                        dataBaseHelper.updateDownloadStatusOfAssets(offlineCode, AppConstants.DOWNLOAD_DELETE);
                        dataBaseHelper.deleteOfflineData(offlineCode);
                        deleteItemFiles(offlineCode);
                        String lastThreeDigits = offlineCode.substring(offlineCode.length() - 3, offlineCode.length());
                        stopForeground(true);
                        stopSelf(Integer.parseInt(lastThreeDigits));
                        notificationManager.cancel(Integer.parseInt(lastThreeDigits));
                        Log.e("remove", "STOPACTION");
                        // The code is the tag that download registered with the library, so delete
                        // stops that task.
                        DownloadManager downloadManager = DownloadManager.getInstance();
                        if (downloadManager != null)
                            downloadManager.delete(offlineCode);

                    }

                }

            } else {
                Log.e("nitin", "image");
                byte[] byteArray = null;
                Bitmap bmp = null;
                // The image extra is optional; without it bmp stays null, and setNotification then
                // posts no large icon.
                if (intent.getByteArrayExtra("image") != null) {
                    byteArray = intent.getByteArrayExtra("image");
                    bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                }
                AppInfo appInfo = (AppInfo) intent.getSerializableExtra(EXTRA_APP_INFO);

                // Requests without an AppInfo (the restart's "kill") or whose AppInfo has no code
                // are dropped, since the code is the download tag.
                if (appInfo != null && appInfo.code != null) {
                    String id = appInfo.code;

                    switch (action) {
                        case ACTION_DOWNLOAD:
                            download(appInfo, id, bmp);
                            break;
                        case ACTION_CANCEL:
                            cancel(id);
                            break;
                        case ACTION_CANCEL_ALL:
                            cancelAll();
                            break;
                    }
                }
            }

        }


        // START_STICKY asks the system to recreate the service after it is killed; the restart
        // arrives as the null intent handled above.
        return START_STICKY;
    }

    /**
     * Records the asset as started and queues the file with a callback that owns this download's
     * notification.
     */
    private void download(final AppInfo appInfo, final String id, Bitmap bitmap) {

        // The stop intent sends STOPACTION back to this service with this asset's code. Using
        // appInfo.getId() as the request code with FLAG_UPDATE_CURRENT gives each asset its own
        // PendingIntent, and a repeat download of the same asset refreshes its extras.
        Intent notifyIntent = new Intent(DownloadService.this, DownloadService.class);
        notifyIntent.putExtra("offlineCode", appInfo.code);
        notifyIntent.setAction("STOPACTION");
        //set up the pending intent
        PendingIntent pendingIntentYes = PendingIntent.getService(DownloadService.this, appInfo.getId(),
                (notifyIntent), PendingIntent.FLAG_UPDATE_CURRENT);

        Intent resultIntent = new Intent(DownloadService.this, MainActivity.class);
        resultIntent.setAction("STOPOPEN");
        resultIntent.putExtra("action", "open");
        resultIntent.putExtra("offlineCode", appInfo.code);
        resultIntent.putExtra("isOffline", true);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping the notification opens MainActivity with action "STOPOPEN", an "open" action
        // extra and isOffline true for this code.
        PendingIntent pendingIntent = PendingIntent.getActivity(DownloadService.this, appInfo.getId(),
                (resultIntent), PendingIntent.FLAG_UPDATE_CURRENT);


        // A new or repeated download resets the row to DOWNLOAD_START with zero sizes and percent.
        // onFailed uses DOWNLOAD_START to spot a failure that came before the first byte.
        if (dataBaseHelper.checkAssetExistence(appInfo.code))
            dataBaseHelper.updateOfflineData(appInfo, AppConstants.DOWNLOAD_START, AppConstants.DOWNLOAD_START, "0", "0", "0", "0");
        else
            dataBaseHelper.addOfflineData(appInfo, AppConstants.DOWNLOAD_START, AppConstants.DOWNLOAD_START, "0", "0", "0", "0");


        // The file is saved as <code>.mp4 in mDownloadDir, the same path that deleteItemFiles
        // removes.
        DownloadRequest request = new DownloadRequest.Builder()
                .setName(appInfo.code + ".mp4")
                .setUri(appInfo.getUrl())
                .setFolder(mDownloadDir)
                .build();

        // id is appInfo.code, the tag that cancel and the STOPACTION branch later pass back to the
        // library.
        mDownloadManager.download(DownloadService.this,
                request,
                id,
                new DownloadCallBack(mDownloadManager, dataBaseHelper, pendingIntent, pendingIntentYes, request, bitmap, appInfo, notificationManager, getApplicationContext()));
    }

    /**
     * Called once per download from the first onProgress. It makes the service foreground under
     * appInfo.getId() with an ongoing "Connecting" notification and a "Stop Download" action. The
     * builder belongs to the callback, so later updates edit this same notification. The second
     * setSmallIcon overrides R.mipmap.icon. The two branches differ only in the large icon.
     */
    public void setNotification(AppInfo appInfo, PendingIntent pendingIntent, Bitmap bitmap, PendingIntent pendingIntentYes, NotificationCompat.Builder builder) {
        try {

            if (bitmap != null) {

                builder.setSmallIcon(R.mipmap.icon)
                        .setContentTitle(appInfo.getName())
                        .setContentText("Connecting")
                        .setSmallIcon(R.drawable.notification_icon_download)
                        .setLargeIcon(bitmap)
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .addAction(R.drawable.ic_error_close, "Stop Download", pendingIntentYes)
                        .setContentIntent(pendingIntent);

                startForeground(appInfo.getId(), builder.build());
            } else {


                builder.setSmallIcon(R.mipmap.icon)
                        .setContentTitle(appInfo.getName())
                        .setContentText("Connecting")
                        .setSmallIcon(R.drawable.notification_icon_download)
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .addAction(R.drawable.ic_error_close, "Stop Download", pendingIntentYes)
                        .setContentIntent(pendingIntent);

                startForeground(appInfo.getId(), builder.build());

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Cancels by the code tag; the library then reports back through onDownloadCanceled.
     */
    private void cancel(String id) {
        mDownloadManager.cancel(id);
    }

    private void cancelAll() {
        mDownloadManager.cancelAll();
    }

    /**
     * Pauses every library download rather than cancelling it when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        mDownloadManager.pauseAll();
        super.onDestroy();

    }

    /**
     * Removes only the .mp4 file for this code from the downloads directory.
     */
    private void deleteItemFiles(String code) {
        File childCache = new File(getFilesDir(), "/Downloads/" + code + ".mp4");

        deleteRecursive(childCache);
    }

    /**
     * Children are deleted before their directory, because File.delete does not remove a non-empty
     * directory.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Posts an auto-cancelling "Download Complete" notification under appInfo.getId(), replacing
     * whatever that id showed; setProgress(0, 0, false) hides the bar.
     */
    private void createCompleteNotification(AppInfo appInfo, Bitmap bitmap, PendingIntent pendingIntent, PendingIntent pendingIntentYes) {

        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext());


        mBuilder.setSmallIcon(R.mipmap.icon)
                .setContentTitle(appInfo.getName())
                .setContentText("Download Complete")
                .setProgress(0, 0, false)
                .setSmallIcon(R.drawable.notification_icon_saved)
                .setLargeIcon(bitmap)
                .setAutoCancel(true)
                .addAction(R.drawable.ic_error_close, "Stop Download", pendingIntentYes)
                .setContentIntent(pendingIntent);


        mNotifyMgr.notify(appInfo.getId(), mBuilder.build());
    }

    /**
     * One instance per download holds that download's AppInfo, notification builder and
     * PendingIntents. As an inner class it can call setNotification and stopSelf on the service.
     */
    public class DownloadCallBack implements CallBack {
        private AppInfo mAppInfo;
        private NotificationManagerCompat mNotificationManager;
        private LocalBroadcastManager mLocalBroadcastManager;
        private NotificationCompat.Builder mBuilder;
        private DownloadRequest request;
        private Bitmap bitmap;
        private PendingIntent pendingIntent;

        /**
         * Left empty; connection details are not stored or shown.
         */
        @Override
        public void onConnected(long total, boolean isRangeSupport) {
        }

        private PendingIntent pendingIntentYes;
        private DataBaseHelper dataBaseHelper;
        private DownloadManager mDownloadManager;
        private Context context;

        public DownloadCallBack(DownloadManager downloadManager, DataBaseHelper dataBaseHelper, PendingIntent pendingIntent, PendingIntent pendingIntentYes, DownloadRequest request, Bitmap bitmap, AppInfo appInfo, NotificationManagerCompat notificationManagerCompat, Context context) {
            mAppInfo = appInfo;

            mNotificationManager = notificationManagerCompat;

            // Progress and state changes stay inside the app through this manager.
            mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);

            // A fresh builder per download keeps each download's notification content separate.
            mBuilder = new NotificationCompat.Builder(context);

            this.request = request;

            this.bitmap = bitmap;

            this.pendingIntent = pendingIntent;

            this.pendingIntentYes = pendingIntentYes;

            this.dataBaseHelper = dataBaseHelper;

            this.mDownloadManager = downloadManager;

            this.context = context;
        }


        @Override
        public void onStarted() {
            L.i(TAG, "onStart()");
        }

        @Override
        public void onConnecting() {
            L.i(TAG, "onConnecting()");
            // Status numbers set by this callback: 1 here, 3 on progress, 4 on pause, 0 on cancel,
            // 5 on failure and 6 on completion.
            mAppInfo.setStatus(1);
            sendBroadCast(mAppInfo);
        }


        @Override
        public void onProgress(long finished, long total, int progress) {
            try {
                // The isShown flag makes the first progress event alone mark the row
                // DOWNLOAD_IN_PROGRESS and go foreground. onFailed clears it, so a retried
                // download does both again.
                if (!mAppInfo.isShown) {
                    mAppInfo.isShown = true;

                    dataBaseHelper.updateDownloadStatusOfAssets(mAppInfo.code, AppConstants.DOWNLOAD_IN_PROGRESS);

                    setNotification(mAppInfo, pendingIntent, bitmap, pendingIntentYes, mBuilder);
                    updateNotification();

                }

                // The first progress event only starts the clock, so the first visible update
                // comes at least 2.5 seconds later.
                if (mLastTime == 0) {
                    mLastTime = System.currentTimeMillis();
                }

                mAppInfo.setStatus(3);
                mAppInfo.setProgress(progress);


                long curTime = System.currentTimeMillis();

                // throttle notification and database updates
                long time = curTime - mLastTime;
                // Example: with mLastTime at 1000 ms, an event at 3600 ms (2600 > 2500) updates
                // the notification, database and listeners and sets mLastTime to 3600. An event at
                // 5000 ms (1400) only changes the in-memory progress.
                if (time > 2500) {
                    L.i(TAG, "onProgress()");
                    mBuilder.setContentText(progress + "% Downloading...!");
                    mBuilder.setSmallIcon(R.drawable.notification_icon_download);
                    mBuilder.setProgress(100, progress, false);
                    updateNotification();
                    // Downloaded size and percent are written to the database only on these
                    // throttled ticks.
                    dataBaseHelper.updateDownLoadSize(mAppInfo.code, Utils.getDownloadedSize(finished));
                    dataBaseHelper.updatePercent(mAppInfo.code, String.valueOf(progress));
                    sendBroadCast(mAppInfo);
                    mLastTime = curTime;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCompleted() {
            // The downloaded size is set to the stored total, because the last throttled tick may
            // have recorded less.
            dataBaseHelper.updateDownLoadSize(mAppInfo.code, dataBaseHelper.getVideoTotalSize(mAppInfo.code));
            dataBaseHelper.updateDownloadStatusOfAssets(mAppInfo.code, AppConstants.DOWNLOAD_COMPLETE);

            // Ends the service only if appInfo.getId() equals the latest start id; other
            // downloads' starts keep it alive.
            DownloadService.this.stopSelf(mAppInfo.getId());

            mBuilder.setSmallIcon(R.drawable.notification_icon_saved);
            mBuilder.setContentText("Download Complete");
            mBuilder.setProgress(0, 0, false);
            mBuilder.setAutoCancel(true);
            mBuilder.setOngoing(false);
            // Clearing the actions removes the "Stop Download" button, and with ongoing false the
            // user can now dismiss the finished notification.
            mBuilder.mActions.clear();
            updateNotification();
            mAppInfo.setStatus(6);
            mAppInfo.setProgress(100);
            sendBroadCast(mAppInfo);
        }

        @Override
        public void onDownloadPaused() {
            mAppInfo.setStatus(4);

            sendBroadCast(mAppInfo);
        }

        @Override
        public void onDownloadCanceled() {
            // A cancelled download goes back to progress 0 and an empty per-size text for
            // listeners.
            mAppInfo.setStatus(0);
            mAppInfo.setProgress(0);
            mAppInfo.setDownloadPerSize("");
            sendBroadCast(mAppInfo);
        }

        @Override
        public void onFailed(DownloadException e) {
            try {
                L.i(TAG, "onFailed()");
                e.printStackTrace();

                // The stored status, read before any change, decides which failure notification
                // appears.
                String download_status = dataBaseHelper.getAssetDownloadStatus(mAppInfo.code);

                mAppInfo.isShown = false;

                // Only stored statuses "1", "2" and "4" change the notification; for any other
                // status it is reposted unchanged. A null status throws and is caught below. A
                // download that fails before its first byte is still "1".
                if (download_status.equalsIgnoreCase(AppConstants.DOWNLOAD_IN_PROGRESS) || download_status.equalsIgnoreCase(AppConstants.DOWNLOAD_START)) {

                    // Online, with any error other than ERROR_IO, the download is marked
                    // incomplete and removed from the library. Offline or on ERROR_IO it becomes
                    // DOWNLOAD_NO_INTERNET and stays in the library.
                    if (AppUtils.isInternetOn(context) && e.getErrorCode() != DownloadException.ERROR_IO) {

                        dataBaseHelper.updateDownloadStatusOfAssets(mAppInfo.code, AppConstants.DOWNLOAD_IN_COMPLETE);
                        mBuilder.setSmallIcon(R.drawable.save_incomplete);
                        mBuilder.setContentText(context.getResources().getString(R.string.incomplete));
                        mBuilder.setAutoCancel(true);
                        mBuilder.setOngoing(false);
                        mBuilder.mActions.clear();
                        mBuilder.setProgress(100, mAppInfo.getProgress(), false);

                        mDownloadManager.delete(mAppInfo.code);

                    } else {

                        // This branch leaves the notification ongoing and not auto-cancelling.
                        mBuilder.setSmallIcon(R.drawable.no_internet);
                        mBuilder.setContentText(context.getResources().getString(R.string.no_internet_connection));
                        mBuilder.mActions.clear();
                        mBuilder.setProgress(100, mAppInfo.getProgress(), false);
                        dataBaseHelper.updateDownloadStatusOfAssets(mAppInfo.code, AppConstants.DOWNLOAD_NO_INTERNET);
                    }
                } else if (download_status.equalsIgnoreCase(AppConstants.DOWNLOAD_IN_COMPLETE)) {

                    // An asset already marked incomplete shows the incomplete notification again
                    // and is removed from the library.
                    mBuilder.setSmallIcon(R.drawable.save_incomplete);
                    mBuilder.setContentText(context.getResources().getString(R.string.incomplete));
                    mBuilder.setAutoCancel(true);
                    mBuilder.setOngoing(false);
                    mBuilder.mActions.clear();
                    mBuilder.setProgress(100, mAppInfo.getProgress(), false);

                    mDownloadManager.delete(mAppInfo.code);
                }

                // a download failing before its first byte has no title yet
                mBuilder.setContentTitle(mAppInfo.getName());
                // The notification is posted in every branch, with the title set just above.
                updateNotification();

                mAppInfo.setStatus(5);
                sendBroadCast(mAppInfo);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }


        /**
         * Every update reuses appInfo.getId(), so each call replaces the one notification for this
         * download.
         */
        private void updateNotification() {
            mNotificationManager.notify(mAppInfo.getId(), mBuilder.build());
        }

        /**
         * Listeners get the current AppInfo, with its status and progress, under EXTRA_APP_INFO.
         */
        private void sendBroadCast(AppInfo appInfo) {
            Intent intent = new Intent();
            intent.setAction(ACTION_DOWNLOAD_BROAD_CAST);
            intent.putExtra(EXTRA_APP_INFO, appInfo);
            mLocalBroadcastManager.sendBroadcast(intent);
        }

    }


}
