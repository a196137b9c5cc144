/*
 * Robolectric tests of saving titles offline. The activity's saveOffline and row menus start
 * DownloadService, and the tests stand in for the system by handing each started intent to one
 * service instance. Progress is read from the status string that DataBaseHelper keeps per code:
 * "1" after saving, "2" at first progress, "3" when complete and "4" after a failed download, as
 * these tests use them. The written file under files/Downloads is also checked. stepUntil runs
 * main-looper tasks one at a time, so a test can stop between the download's callbacks.
 */
package com.lorrotec.d2h.offline;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.lorrotec.d2h.R;
import com.lorrotec.d2h.TestBackend;
import com.lorrotec.d2h.TestSession;
import com.lorrotec.d2h.activities.MainActivity;
import com.lorrotec.d2h.adapters.RecommendListAdapter;
import com.lorrotec.d2h.database.DataBaseHelper;
import com.lorrotec.d2h.models.AppInfo;
import com.lorrotec.d2h.models.OfflineModel;
import com.lorrotec.d2h.receivers.NotificationReceiver;
import com.lorrotec.d2h.receivers.RestartServiceReceiver;
import com.lorrotec.d2h.services.DownloadService;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    private Application app;
    private DataBaseHelper db;
    private MainActivity activity;
    /**
     * Created on the first DownloadService intent and then reused, so later commands reach the
     * same instance within a test.
     */
    private ServiceController<DownloadService> service;
    /**
     * Incremented before each delivered command, so start ids begin at 1.
     */
    private int startId;

    @BeforeClass
    public static void backend() {
        TestBackend.url();
    }

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        db = new DataBaseHelper(app);
        // Each test starts signed in; the activity is built by the test itself.
        TestSession.signIn(app);
    }

    /** Hands the service each intent the app started, as the system would, until the row has the status. */
    private void runServiceUntil(final String code, final String status) throws Exception {
        TestSession.waitFor(() -> {
            Intent intent;
            // Drains every queued started-service intent on each poll; intents for other services
            // are consumed and dropped.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.getComponent().getClassName().equals(DownloadService.class.getName())) {
                    if (service == null) {
                        service = Robolectric.buildService(DownloadService.class).create();
                    }
                    // not through the controller, which would also run the download callbacks already queued
                    service.get().onStartCommand(intent, 0, ++startId);
                }
            }
            // A null status means waiting until the row for the code is gone.
            return status == null ? !db.checkAssetExistence(code) : status.equals(db.getAssetDownloadStatus(code));
        });
    }

    /** Runs the download's callbacks one at a time until the condition holds (waitFor would run them all). */
    private static void stepUntil(Callable<Boolean> condition) throws Exception {
        // Gives up with a failed assertion after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < end);
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                // With nothing queued, the sleep gives background work time to post its next task.
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    private void save(String code) {
        OfflineModel model = new OfflineModel();
        model.code = code;
        // For "MOV102" this gives title "MOV102 title" and image "mov102"; the notification check
        // below relies on the title.
        model.title = code + " title";
        model.image = code.toLowerCase();
        activity.saveOffline(model);
    }

    private View openMyDownloads() {
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        // Position 5 of the drawer is My Downloads; no view is passed.
        drawer.performItemClick(null, 5, 5);
        // Runs the fragment change now, so the downloads list exists before row() reads it.
        activity.getSupportFragmentManager().executePendingTransactions();
        return row();
    }

    private View row() {
        ListView list = (ListView) activity.findViewById(R.id.listView);
        // Lays out the list items so child views exist; getChildAt(0) is null when the list is
        // empty.
        shadowOf(list).populateItems();
        return list.getChildAt(0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    private File file(String code) {
        // Where a download of the code is expected: <files dir>/Downloads/<code>.mp4.
        return new File(app.getFilesDir(), "Downloads/" + code + ".mp4");
    }

    @Test
    public void titleSavedFromRecommendationsDownloadsAndPlays() throws Exception {
        // Started with code MOV102, so the player opens and its recommendation list fills.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("code", "MOV102")).setup().get();
        TestSession.waitFor(() -> {
            ListView list = (ListView) activity.findViewById(R.id.list_recommend);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
        });
        ListView recommend = (ListView) activity.findViewById(R.id.list_recommend);
        RecommendListAdapter adapter = (RecommendListAdapter) recommend.getAdapter();
        int i = 0;
        // Finds the adapter index of MOV101; that index is reused below for the child view, after
        // the items are populated.
        while (!"MOV101".equals(adapter.getItem(i).code)) {
            i++;
        }
        String title = adapter.getItem(i).name;
        shadowOf(recommend).populateItems();
        // My Downloads is open under the player, still empty, when the title is saved
        assertNull(openMyDownloads());
        recommend.getChildAt(i).findViewById(R.id.iv_menu).performClick();
        activity.findViewById(R.id.tv_save_offline).performClick();
        // Status "1" means the service has taken the save.
        runServiceUntil("MOV101", "1");
        // the download's first broadcast lists the new row
        stepUntil(() -> row() != null);
        assertEquals(title, text(row(), R.id.tv_title));
        activity.findViewById(R.id.iv_player_close).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.empty_state).getVisibility());

        TestSession.waitFor(() -> "3".equals(db.getAssetDownloadStatus("MOV101")));
        // Runs the pending main-thread updates so the row shows the finished state.
        shadowOf(Looper.getMainLooper()).idle();
        View row = row();
        // 201000 bytes / 1048576 ≈ 0.1917, shown to two places as "0.19 mb".
        assertEquals("0.19 mb", text(row, R.id.tv_size));
        assertEquals(View.GONE, row.findViewById(R.id.tv_percentage).getVisibility());
        assertEquals(201000, file("MOV101").length());

        ((ListView) activity.findViewById(R.id.listView)).performItemClick(row, 0, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_area).getVisibility());
        assertEquals(title, ((TextView) activity.findViewById(R.id.tv_player_title)).getText().toString());
        // A saved title plays from the local file's absolute path.
        assertEquals(file("MOV101").getAbsolutePath(), shadowOf((VideoView) activity.findViewById(R.id.video_view)).getVideoURIString());
    }

    @Test
    public void phoneTurnedOnMyDownloadsThenHomeKeepsItsTitle() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        openMyDownloads();
        // the turned screen starts on Home and drops the restored My Downloads, whose connection check ends with it
        activity = screen.recreate().get();
        // Leaves time for the dropped screen's connection check before its posted work is run.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Home", ((TextView) activity.findViewById(R.id.tv_main_title)).getText().toString());
    }

    @Test
    public void failedDownloadOffersRetryThatCompletes() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.setMediaAvailable("MOV102", false);
        try {
            save("MOV102");
            // finally restores the media even if the wait fails, so later steps and tests can
            // download it.
            runServiceUntil("MOV102", "4");
        } finally {
            TestBackend.setMediaAvailable("MOV102", true);
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id matches the code's digits here: 102 for MOV102, as 105 for MOV105
        // below.
        assertEquals("MOV102 title", shadowOf(manager).getNotification(102).extras.getString(Notification.EXTRA_TITLE));
        View row = openMyDownloads();
        assertEquals("Incomplete", text(row, R.id.tv_size));
        row.findViewById(R.id.iv_menu).performClick();
        // The positive button of the failed row's dialog retries the download.
        click(DialogInterface.BUTTON_POSITIVE);
        runServiceUntil("MOV102", "3");
        // The retried file is complete at 202000 bytes.
        assertEquals(202000, file("MOV102").length());
    }

    @Test
    public void deleteRemovesRowAndFile() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        save("MOV101");
        runServiceUntil("MOV101", "3");
        View row = openMyDownloads();
        row.findViewById(R.id.iv_menu).performClick();
        // lin_dialog is the Delete entry of the row menu; the positive button confirms it.
        row.findViewById(R.id.lin_dialog).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        runServiceUntil("MOV101", null);
        assertEquals(0, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_state).getVisibility());
        assertFalse(file("MOV101").exists());
    }

    @Test
    public void notificationStopEndsTheDownload() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        save("MOV105");
        runServiceUntil("MOV105", "1");
        // up to the first progress, which posts the notification with its Stop action
        stepUntil(() -> "2".equals(db.getAssetDownloadStatus("MOV105")));
        View row = openMyDownloads();
        // The row text is the failure message, so a mismatch shows what was displayed.
        assertTrue(text(row, R.id.tv_percentage), text(row, R.id.tv_percentage).startsWith("Saving... "));
        // 205000 bytes / 1048576 ≈ 0.1955, shown as "0.20 mb".
        assertTrue(text(row, R.id.tv_size), text(row, R.id.tv_size).endsWith(" of 0.20 mb"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(105);
        assertEquals("Stop Download", notification.actions[0].title.toString());
        // the whole file is written, so the download's end is already posted when Stop is tapped
        long end = System.currentTimeMillis() + 20000;
        // Waits until all 205000 bytes are on disk, then a further 100 ms.
        while (file("MOV105").length() < 205000) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        Thread.sleep(100);
        // another title is still saving; its row stays
        AppInfo other = new AppInfo();
        other.code = "MOV101";
        // A second row written straight to the database with status "2", as if it were still
        // saving.
        db.addOfflineData(other, "2", "2", "0", "0", "0", "0");
        // The Stop action's saved intent is given straight to the service, as the system would
        // deliver it.
        service.get().onStartCommand(shadowOf(notification.actions[0].actionIntent).getSavedIntent(), 0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(manager).getNotification(105));
        assertFalse(db.checkAssetExistence("MOV105"));
        assertFalse(file("MOV105").exists());
        // Stopping MOV105 leaves the other row's status unchanged.
        assertEquals("2", db.getAssetDownloadStatus("MOV101"));
    }

    @Test
    public void receiversSendTheStopOnceAndRestartTheService() throws Exception {
        new NotificationReceiver().onReceive(app, new Intent(app, NotificationReceiver.class).setAction("STOPACTION").putExtra("offlineCode", "MOV101"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The stop is sent as a broadcast with no component, carrying the code in offlineCode.
        assertNull(sent.get(0).getComponent());
        assertEquals("MOV101", sent.get(0).getStringExtra("offlineCode"));
        shadowOf(Looper.getMainLooper()).idle();
        // Still exactly one broadcast after the looper runs, so the stop is not sent again.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());

        new RestartServiceReceiver().onReceive(app, new Intent());
        Intent restart = shadowOf(app).getNextStartedService();
        // The intent the receiver started is delivered to a fresh service; no rows exist
        // afterwards.
        Robolectric.buildService(DownloadService.class, restart).create().startCommand(0, 1);
        assertTrue(db.getOfflineData().isEmpty());
    }

    /** How many of this process's descriptors are open on the file. */
    private static int openDescriptors(File file) throws IOException {
        int count = 0;
        // Each entry under /proc/self/fd is a link to the file that descriptor has open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // Compared with the real path, so links through other path forms still match.
                count += Files.readSymbolicLink(fd.toPath()).equals(file.toPath().toRealPath()) ? 1 : 0;
            } catch (IOException e) {
                // closed while listed
            }
        }
        return count;
    }

    @Test
    public void eachRowsMenuActsOnItsOwnDownload() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        save("MOV101");
        runServiceUntil("MOV101", "3");
        save("MOV102");
        runServiceUntil("MOV102", "3");
        // the older row's thumbnail is gone
        assertTrue(new File(app.getDir("imageDir", Context.MODE_PRIVATE), "MOV101.jpg").delete());
        // The newer download, MOV102, is the first row and the older one is the second.
        View newer = openMyDownloads();
        View older = ((ListView) activity.findViewById(R.id.listView)).getChildAt(1);
        // No descriptor may stay open on the thumbnail once the rows are drawn.
        assertEquals(0, openDescriptors(new File(app.getDir("imageDir", Context.MODE_PRIVATE), "MOV102.jpg")));
        newer.findViewById(R.id.iv_menu).performClick();
        older.findViewById(R.id.iv_menu).performClick();
        // Opening the older row's menu after the newer one's shows the older row's options.
        assertEquals(View.VISIBLE, older.findViewById(R.id.lin_dialog).getVisibility());
        // the newer row's Delete, tapped after the older row's menu was opened
        newer.findViewById(R.id.lin_dialog).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(db.checkAssetExistence("MOV102"));
        // Only MOV102 is deleted; the older row stays.
        assertTrue(db.checkAssetExistence("MOV101"));
    }
}
