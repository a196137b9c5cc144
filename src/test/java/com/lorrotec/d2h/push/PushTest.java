/*
 * Exercises push-token registration, incoming push notifications, analytics events and a section
 * indicator view under Robolectric. setUp signs in and empties FirebaseAnalytics.EVENTS, the
 * collection that event() searches. Notifications are produced by starting
 * MyFirebaseMessagingService with an intent that carries the message fields, then read back from
 * the shadow NotificationManager; a tap is checked either by sending the PendingIntent or by
 * reading its saved intent. OfflineApp replaces the request queue with one whose connections all
 * fail, for the single test configured with it.
 */
package com.lorrotec.d2h.push;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lorrotec.d2h.R;
import com.lorrotec.d2h.TestBackend;
import com.lorrotec.d2h.TestSession;
import com.lorrotec.d2h.activities.MainActivity;
import com.lorrotec.d2h.application.NexgTvApplication;
import com.lorrotec.d2h.example.ColorGroupSectionTitleIndicator;
import com.lorrotec.d2h.firebase.MyFirebaseMessagingService;
import com.lorrotec.d2h.firebase.RegistrationIntentService;
import com.lorrotec.d2h.payment.SelectPackActivity;
import com.lorrotec.d2h.utils.AppSharedPrefrence;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import static com.lorrotec.d2h.TestSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The Robolectric application cast to NexgTvApplication; the cast also holds for OfflineApp,
     * which extends it.
     */
    private NexgTvApplication app;

    /** An app whose network is down: every request fails before reaching the backend. */
    public static class OfflineApp extends NexgTvApplication {
        /**
         * Created on first use and then kept for this application instance; getRequestQueue is
         * synchronized so concurrent first calls share one queue.
         */
        private RequestQueue queue;

        @Override
        public synchronized RequestQueue getRequestQueue() {
            // The URL rewriter returns null for every URL, and HurlStack treats a null rewrite as
            // a blocked URL and throws, so every request fails before any connection is opened.
            if (queue == null)
                queue = Volley.newRequestQueue(this, new HurlStack(url -> null));
            return queue;
        }
    }

    /**
     * Calls TestBackend.url() once before the class's tests and discards the result, so whatever
     * it prepares happens before any request.
     */
    @BeforeClass
    public static void backend() {
        TestBackend.url();
    }

    /**
     * EVENTS is cleared before each test so that events logged by earlier tests cannot satisfy an
     * event() lookup.
     */
    @Before
    public void setUp() throws Exception {
        app = (NexgTvApplication) RuntimeEnvironment.getApplication();
        TestSession.signIn(app);
        FirebaseAnalytics.EVENTS.clear();
    }

    /**
     * Returns null while no token is stored, which the registration tests wait on.
     */
    private String storedToken() {
        return AppSharedPrefrence.getString(app, AppSharedPrefrence.PREF_KEY.DEVICE_TOKEN);
    }

    /**
     * Before registration the app reports an empty token. Starting the app queues the registration
     * service, which the test runs by hand with handleIntent because Robolectric does not run
     * started services.
     */
    @Test
    public void tokenIsRegisteredWithTheBackendAndStored() throws Exception {
        assertEquals("", app.getDeviceTokenForPush());
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
        // The token is stored only after the backend answers, so the test polls until it appears.
        waitFor(() -> storedToken() != null);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), storedToken());
        assertEquals(storedToken(), app.getDeviceTokenForPush());
    }

    /**
     * With OfflineApp installed the registration request fails, and an existing stored token is
     * removed instead of kept.
     */
    @Test
    @Config(application = OfflineApp.class)
    public void tokenIsClearedWhenTheRequestFails() throws Exception {
        // Seeds a token so that its removal can be observed.
        AppSharedPrefrence.putString(app, AppSharedPrefrence.PREF_KEY.DEVICE_TOKEN, "old-token");
        Robolectric.buildIntentService(RegistrationIntentService.class, new Intent()).create().handleIntent();
        waitFor(() -> storedToken() == null);
    }

    /**
     * Builds a message intent with title, alert text and asset code, plus an optional image URL,
     * and delivers it as start id 1. It then waits for the single notification, since it may be
     * posted only after work such as fetching the image. It returns the notification after
     * checking its title and text.
     */
    private Notification push(String code, String image) throws Exception {
        Intent message = new Intent(app, MyFirebaseMessagingService.class).putExtra("title", "Tonight")
                .putExtra("alert", "Watch " + code).putExtra("assetcode", code);
        if (image != null)
            message.putExtra("image", image);
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Tonight", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Watch " + code, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        return notification;
    }

    /**
     * With an image the notification carries a picture, and sending its tap intent opens Home,
     * which plays the pushed title's video.
     */
    @Test
    public void pushWithPictureShowsItAndTapPlaysTheTitle() throws Exception {
        Notification notification = push("MOV101", TestBackend.url() + "img/push.png");
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
        // send() fires the PendingIntent; Robolectric records the started activity on the
        // application.
        notification.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // The video URI is set only after Home loads the title, so the test waits for it.
        waitFor(() -> shadowOf((android.widget.VideoView) main.findViewById(R.id.video_view)).getVideoURIString() != null);
        assertEquals(TestBackend.url() + "video/MOV101.mp4",
                shadowOf((android.widget.VideoView) main.findViewById(R.id.video_view)).getVideoURIString());
    }

    /**
     * Without an image there is no picture; the alert becomes the expanded text, and the tap
     * intent targets Home with the asset code in "code".
     */
    @Test
    public void pushWithoutPictureOpensMainActivityWithTheCode() throws Exception {
        Notification notification = push("MOV102", null);
        assertNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertEquals("Watch MOV102", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Intent saved = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), saved.getComponent().getClassName());
        assertEquals("MOV102", saved.getStringExtra("code"));
    }

    /**
     * Scans the logged events under the same lock as EVENTS, because events may be added while the
     * scan runs. It returns the first entry whose name matches and whose bundle holds value under
     * key, or null if none does. value must not be null, since equals is called on it.
     */
    private Bundle event(String name, String key, String value) {
        synchronized (FirebaseAnalytics.EVENTS) {
            for (Map.Entry<String, Bundle> e : FirebaseAnalytics.EVENTS)
                if (e.getKey().equals(name) && value.equals(e.getValue().getString(key)))
                    return e.getValue();
        }
        return null;
    }

    /**
     * Building Home through setup() is enough to log the home-tab selection.
     */
    @Test
    public void homeScreenViewReachesAnalytics() {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(event("select_content", "Name", app.getString(R.string.tab_home)));
    }

    /**
     * Confirming an operator pack logs a purchase event with the pack's id, name, price and
     * period.
     */
    @Test
    public void packPurchaseReachesAnalytics() throws Exception {
        SelectPackActivity activity = Robolectric.buildActivity(SelectPackActivity.class,
                new Intent(app, SelectPackActivity.class).putExtra("FROM", "test")).setup().get();
        ListView packs = activity.findViewById(R.id.packListView);
        waitFor(() -> packs.getAdapter() != null);
        // Clicks row 0, the pack with ID OP201, which opens the confirmation dialog.
        shadowOf(packs).performItemClick(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs every queued main-looper task, so the OK handler has run and logged the event
        // before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        Bundle params = event("ecommerce_purchase", "ID", "OP201");
        assertEquals("Basic", params.getString("PackName"));
        assertEquals("199", params.getString("Price"));
        assertEquals("30 days", params.getString("TimePeriod"));
    }

    /**
     * setSection writes the section name into the indicator's text view, drawn in white.
     */
    @Test
    public void indicatorShowsItsSectionInWhite() {
        ColorGroupSectionTitleIndicator indicator = new ColorGroupSectionTitleIndicator(app);
        indicator.setSection("Kids");
        TextView text = indicator.findViewById(R.id.section_indicator_text);
        assertEquals("Kids", text.getText().toString());
        assertEquals(Color.WHITE, text.getCurrentTextColor());
    }

    /**
     * Sends a push with a link and an image, then a second push through the same service instance
     * without them. The second notification must carry neither, so nothing from an earlier message
     * leaks into a later one.
     */
    @Test
    public void laterPushWithoutPictureOrLinkShowsNoneOfTheEarlierOnes() throws Exception {
        Intent first = new Intent(app, MyFirebaseMessagingService.class).putExtra("title", "Tonight").putExtra("alert", "Watch MOV101")
                .putExtra("assetcode", "MOV101").putExtra("url", "http://example.com/offer").putExtra("image", TestBackend.url() + "img/push.png");
        // get() keeps the service instance so the second message can be delivered to it directly.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class, first).create().startCommand(0, 1).get();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(manager).size() == 1);
        // The second message uses start id 2, following the first's start id 1.
        service.onStartCommand(new Intent(app, MyFirebaseMessagingService.class).putExtra("title", "Tonight")
                .putExtra("alert", "Watch MOV102").putExtra("assetcode", "MOV102"), 0, 2);
        waitFor(() -> shadowOf(manager).size() == 2);
        // The two notifications are not assumed to be in posting order, so the second is picked
        // out by its text.
        Notification second = shadowOf(manager).getAllNotifications().stream()
                .filter(n -> "Watch MOV102".equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())).findFirst().get();
        assertNull(second.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertNull(shadowOf(second.contentIntent).getSavedIntent().getStringExtra("url"));
    }
}
