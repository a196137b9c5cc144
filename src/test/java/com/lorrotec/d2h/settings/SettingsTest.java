/*
 * Exercises the drawer's Settings rows, Rewards and Manage Language against the test backend as a
 * signed-in user. setUp signs in, keeps the user record from the reply for expected values, builds
 * Home and opens drawer entry 9, after which the settings rows are found on Home. Each row starts
 * an activity for a result. The test captures the start with started(), builds that activity from
 * the captured intent, and hands results back with receiveResult, because Robolectric does not
 * move between activities by itself. Backend replies are awaited with waitFor on the visible
 * outcome.
 */
package com.lorrotec.d2h.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.volley.RequestQueue;
import com.lorrotec.d2h.R;
import com.lorrotec.d2h.TestBackend;
import com.lorrotec.d2h.TestSession;
import com.lorrotec.d2h.activities.AboutUsActivity;
import com.lorrotec.d2h.activities.ActivationCodeActivity;
import com.lorrotec.d2h.activities.FeedBackScreen;
import com.lorrotec.d2h.activities.HelpActivity;
import com.lorrotec.d2h.activities.MainActivity;
import com.lorrotec.d2h.activities.ManageLanguageActivity;
import com.lorrotec.d2h.activities.MyProfileActivity;
import com.lorrotec.d2h.activities.MyRemindersActivity;
import com.lorrotec.d2h.activities.MySubscriptionActivity;
import com.lorrotec.d2h.activities.NumberValidation;
import com.lorrotec.d2h.activities.PrivacyActivity;
import com.lorrotec.d2h.application.NexgTvApplication;
import com.lorrotec.d2h.fragments.ChannelFragment;
import com.lorrotec.d2h.fragments.RewardsFragment;
import com.lorrotec.d2h.utils.AppSharedPrefrence;
import com.lorrotec.d2h.utils.AppSharedPrefrence.PREF_KEY;
import com.theartofdev.edmodo.cropper.CropImage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static com.lorrotec.d2h.TestSession.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's Settings rows, Rewards and Manage Language, as a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Context context;
    /**
     * The "result" object of the sign-in reply; tests read the expected mobile and crnnumber from
     * it.
     */
    private JSONObject user;
    /**
     * Rebuilt in every setUp, so each test starts from a fresh Home with the settings entry open.
     */
    private MainActivity main;

    @BeforeClass
    public static void backend() {
        TestBackend.url();
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        user = TestSession.signIn(context).getJSONObject("result");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opens drawer entry 9; the row ids clicked by the tests are looked up on Home afterwards.
        menu(9);
    }

    /**
     * Clicks a drawer entry by position, with no row view, and then runs every queued main-looper
     * task. This lets fragment changes finish before the caller looks up views.
     */
    private void menu(int index) {
        ((ListView) main.findViewById(R.id.drawer_list)).performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Peeks while waiting, so the wait does not consume the start, and then takes it. Only starts
     * made for a result are seen here.
     */
    private static IntentForResult started(Activity a) throws Exception {
        waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /**
     * Clicks a settings row on Home and checks which activity it started, returning the start so
     * its intent and request code can be used.
     */
    private IntentForResult row(int id, Class<?> opens) throws Exception {
        main.findViewById(id).performClick();
        IntentForResult next = started(main);
        assertEquals(opens.getName(), next.intent.getComponent().getClassName());
        return next;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Builds the activity from the captured intent and runs it through setup(), so it sees the
     * same extras the real start would pass.
     */
    private static <T extends Activity> T open(Class<T> type, IntentForResult started) {
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /**
     * Picks an operator by its spinner position and presses validate; the answer comes back
     * asynchronously.
     */
    private static NumberValidation validate(NumberValidation v, int operator) {
        ((Spinner) v.findViewById(R.id.sp_operator)).setSelection(operator);
        v.findViewById(R.id.btn_validate).performClick();
        return v;
    }

    /**
     * The subscription row first validates the number. A refused operator shows the backend's
     * error, the next attempt is prefilled, and after success Home opens the subscription list,
     * which is empty for this user.
     */
    @Test
    public void subscriptionRowValidatesTheNumberThenShowsSubscriptions() throws Exception {
        IntentForResult first = row(R.id.my_subscription, NumberValidation.class);
        // The row's request code and extras (operator names and the user's mobile) are checked as
        // the validation screen receives them.
        assertEquals(2001, first.requestCode);
        assertEquals(Arrays.asList("Skytel Mobile", "BlueNet", "ZoomFone"), first.intent.getStringArrayListExtra("operators"));
        String mobile = user.getString("mobile");
        assertEquals(mobile, first.intent.getStringExtra("mobile"));
        // Operator position 1 is refused by the backend for this number.
        NumberValidation refused = validate(open(NumberValidation.class, first), 1);
        waitFor(() -> text(refused, R.id.tv_error).length() > 0);
        assertEquals("Number is not registered with BlueNet", text(refused, R.id.tv_error));

        IntentForResult again = row(R.id.my_subscription, NumberValidation.class);
        assertEquals("phone", again.intent.getStringExtra("from"));
        NumberValidation v = open(NumberValidation.class, again);
        assertEquals(mobile, text(v, R.id.et_mobile));
        // The spinner comes back on position 1, the operator from the refused attempt, so the
        // earlier choice is remembered.
        assertEquals(1, ((Spinner) v.findViewById(R.id.sp_operator)).getSelectedItemPosition());
        NumberValidation accepted = validate(v, 0);
        waitFor(accepted::isFinishing);
        assertEquals(RESULT_OK, shadowOf(accepted).getResultCode());
        // Home gets the validation's RESULT_OK with no data intent, and then starts the
        // subscription screen on its own.
        shadowOf(main).receiveResult(again.intent, RESULT_OK, null);
        MySubscriptionActivity subs = open(MySubscriptionActivity.class, started(main));
        waitFor(() -> text(subs, R.id.empty_text).length() > 0);
        assertEquals("You have no subscriptions", text(subs, R.id.empty_text));
    }

    /**
     * Activation also requires validation; after it Home opens the code screen, which shows a code
     * from the backend shaped as four digits, a dash and four digits.
     */
    @Test
    public void activationRowAsksForValidationThenShowsTheCode() throws Exception {
        IntentForResult first = row(R.id.tv_activation, NumberValidation.class);
        assertEquals(2011, first.requestCode);
        NumberValidation accepted = validate(open(NumberValidation.class, first), 0);
        waitFor(accepted::isFinishing);
        shadowOf(main).receiveResult(first.intent, RESULT_OK, null);
        IntentForResult next = started(main);
        assertEquals(10203, next.requestCode);
        ActivationCodeActivity a = open(ActivationCodeActivity.class, next);
        // The code is filled in asynchronously, so the test waits for the text to match the shape.
        waitFor(() -> text(a, R.id.tv_activation_code).matches("\\d{4}-\\d{4}"));
        a.findViewById(R.id.btn_ok).performClick();
        assertTrue(a.isFinishing());
        assertEquals(RESULT_OK, shadowOf(a).getResultCode());
    }

    /**
     * Turning notifications off stores "0" under "isNotification" after the backend accepts. A
     * refused change leaves the stored "0" in place even though the toggle shows on again, because
     * the preference is written only on success.
     */
    @Test
    public void notificationToggleIsSavedAndNotStoredWhenRefused() throws Exception {
        ToggleButton toggle = main.findViewById(R.id.toggleButton1);
        assertTrue(toggle.isChecked());
        // A device token is needed for the save to be accepted; a fresh mobile number makes it
        // differ between runs.
        AppSharedPrefrence.putString(context, PREF_KEY.DEVICE_TOKEN, "token-" + TestSession.newMobile());
        toggle.performClick();
        waitFor(() -> "0".equals(AppSharedPrefrence.getString(context, "isNotification")));
        assertEquals("Notification setting saved", ShadowToast.getTextOfLatestToast());
        // no push token yet: the backend refuses an empty device_token
        AppSharedPrefrence.putString(context, PREF_KEY.DEVICE_TOKEN, null);
        toggle.performClick();
        // This is the click itself flipping the toggle back on, before any reply.
        assertTrue(toggle.isChecked());
        waitFor(() -> "Notification setting could not be saved".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", AppSharedPrefrence.getString(context, "isNotification"));
    }

    /**
     * Parses the cached profile JSON from preferences and reads one field of its "result" object;
     * it throws if the preference or the field is missing.
     */
    private static String cached(Context c, String key) throws Exception {
        return new JSONObject(AppSharedPrefrence.getString(c, PREF_KEY.USER_PROFILE_INFO)).getJSONObject("result").getString(key);
    }

    /**
     * Covers the name save, a gallery pick with crop and upload, a second screen keeping the
     * picture, removing it, and cancelled crop and camera paths.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void profileNameAndCroppedPictureAreSavedThenThePhotoRemoved() throws Exception {
        MyProfileActivity p = open(MyProfileActivity.class, row(R.id.my_profile, MyProfileActivity.class));
        EditText name = p.findViewById(R.id.profile_name);
        // With no name set, the profile shows "Guest User"; the email and birthday fields show the
        // user's crnnumber and mobile.
        assertEquals("Guest User", name.getText().toString());
        assertEquals(user.getString("crnnumber"), text(p, R.id.et_email_id));
        assertEquals(user.getString("mobile"), text(p, R.id.et_birthday_value));
        // The edit frame toggles: one click enables editing and the next saves and disables it.
        View edit = p.findViewById(R.id.profile_edit_frame);
        edit.performClick();
        assertTrue(name.isEnabled());
        name.setText("Meera");
        edit.performClick();
        waitFor(() -> "Meera".equals(cached(p, "first_name")));
        assertFalse(name.isEnabled());

        // Granting the storage permission keeps the gallery choice from stopping at a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        edit.performClick();
        p.findViewById(R.id.profile_image).performClick();
        p.findViewById(R.id.tv_gallery).performClick();
        IntentForResult gallery = started(p);
        // Stands in for the gallery by returning a media content URI as the picked image.
        shadowOf(p).receiveResult(gallery.intent, RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        IntentForResult crop = started(p);
        // After the pick the app starts the cropper with request code 6709 and passes the output
        // file in EXTRA_OUTPUT.
        assertEquals(6709, crop.requestCode);
        File cropped = new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // No crop screen runs in the test, so a 300x300 JPEG is written to the crop's output path
        // before OK is returned.
        ImageIO.write(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB), "jpg", cropped);
        shadowOf(p).receiveResult(crop.intent, RESULT_OK, new Intent());
        edit.performClick();
        // The upload reply puts the picture URL into the cached profile; the bytes served there
        // must equal the profile_pic.jpg the app saved in its files directory.
        waitFor(() -> cached(p, "user_image").length() > 0);
        try (InputStream in = new URL(cached(p, "user_image")).openStream()) {
            assertArrayEquals(Files.readAllBytes(new File(p.getFilesDir(), "profile_pic.jpg").toPath()), in.readAllBytes());
        }
        // opened anew, a save of the name alone keeps the picture
        MyProfileActivity again = open(MyProfileActivity.class, row(R.id.my_profile, MyProfileActivity.class));
        // The second screen's first click enables editing, its second saves only the new name.
        again.findViewById(R.id.profile_edit_frame).performClick();
        ((EditText) again.findViewById(R.id.profile_name)).setText("Meera K");
        again.findViewById(R.id.profile_edit_frame).performClick();
        waitFor(() -> "Meera K".equals(cached(again, "first_name")));
        assertFalse(cached(again, "user_image").isEmpty());

        // Back on the first screen: the cross removes the photo and the save empties user_image.
        edit.performClick();
        p.findViewById(R.id.profile_image).performClick();
        p.findViewById(R.id.tv_cross).performClick();
        edit.performClick();
        waitFor(() -> cached(p, "user_image").isEmpty());
        // That screen's name field still holds "Meera", so its save sends that name, and the cache
        // shows it rather than "Meera K".
        assertEquals("Meera", cached(p, "first_name"));

        // a crop cancelled and a camera left without a photo change nothing
        edit.performClick();
        p.findViewById(R.id.profile_image).performClick();
        p.findViewById(R.id.tv_gallery).performClick();
        shadowOf(p).receiveResult(started(p).intent, RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // The crop started after the pick is answered with RESULT_CANCELED.
        shadowOf(p).receiveResult(started(p).intent, RESULT_CANCELED, null);
        // External storage is marked mounted so the camera choice goes on to start its intent.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        p.findViewById(R.id.tv_camera).performClick();
        shadowOf(p).receiveResult(started(p).intent, RESULT_CANCELED, null);
        IntentForResult next = shadowOf(p).getNextStartedActivityForResult();
        // After the camera is cancelled no crop is started, or at least not with the cropper's
        // request code.
        assertTrue(next == null || next.requestCode != CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        edit.performClick();
        // The save is awaited through the field being disabled again; user_image stays empty.
        waitFor(() -> !name.isEnabled());
        assertEquals("", cached(p, "user_image"));
    }

    /**
     * Lists the user's two reminders. "Add reminder" returns RESULT_OK, which Home answers by
     * switching to Live TV. A session whose OTP was never entered gets the empty state.
     */
    @Test
    public void remindersAreListedAndAddReminderOpensLiveTv() throws Exception {
        IntentForResult started = row(R.id.my_remindres, MyRemindersActivity.class);
        // The row's request code is checked before the reminders screen is built from the intent.
        assertEquals(778, started.requestCode);
        MyRemindersActivity r = open(MyRemindersActivity.class, started);
        ListView list = r.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is built from the adapter, so the check does not depend on layout.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Music Live", ((TextView) row.findViewById(R.id.tv_reminder_channel)).getText().toString());
        r.findViewById(R.id.tv_add_reminder).performClick();
        assertEquals(RESULT_OK, shadowOf(r).getResultCode());
        // Hands the reminders screen's OK to Home; idling then runs the fragment change to the
        // channel list.
        shadowOf(main).receiveResult(started.intent, RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ChannelFragment);
        assertEquals("Live TV", text(main, R.id.tv_main_title));

        // signed up but the OTP not entered yet: the backend refuses the session
        String m = TestSession.newMobile();
        // Signs up a new number with an empty crnnumber and the number as device id, but never
        // confirms it. Its session id becomes the stored OTP session, so the next screen's request
        // uses it.
        String signUp = TestSession.post("signup", null, "crnnumber=&mobile=" + m + "&device_id=" + m);
        AppSharedPrefrence.putString(context, PREF_KEY.OTP_SESSION_ID, new JSONObject(signUp).getJSONObject("result").getString("sessionId"));
        MyRemindersActivity none = Robolectric.buildActivity(MyRemindersActivity.class).setup().get();
        waitFor(() -> none.findViewById(R.id.empty_state).getVisibility() == View.VISIBLE);
        assertEquals("You have no reminders", text(none, R.id.empty_text));
    }

    /** Rows in the backend's order: Hindi, English, Punjabi, Tamil, Bengali. */
    private static View language(ManageLanguageActivity a, int position) throws Exception {
        // Waits until all five rows are attached; getChildAt then returns the laid-out child at
        // that position.
        RecyclerView list = a.findViewById(R.id.recycler_view);
        waitFor(() -> list.getChildCount() == 5);
        return list.getChildAt(position);
    }

    /**
     * Entry 7 opens Manage Language. Row 0 cannot be changed, a tap clears Tamil's box, and
     * leaving saves the choice. A screen left before its list arrived saves nothing that undoes
     * it, so Tamil stays cleared when read back.
     */
    @Test
    public void blockedLanguageIsSavedOnLeavingAndReadBack() throws Exception {
        menu(7);
        ManageLanguageActivity a = open(ManageLanguageActivity.class, started(main));
        assertFalse(language(a, 0).isEnabled());
        View tamil = language(a, 3);
        assertEquals("Tamil", ((TextView) tamil.findViewById(R.id.tvName)).getText().toString());
        CheckBox box = tamil.findViewById(R.id.chkSelected);
        assertTrue(box.isChecked());
        tamil.performClick();
        assertFalse(box.isChecked());
        a.onBackPressed();
        waitFor(() -> "Your language choices are saved".equals(ShadowToast.getTextOfLatestToast()));
        // left before the list came (a slow network): nothing was chosen, so the blocks stay
        RequestQueue queue = NexgTvApplication.getInstance().getRequestQueue();
        AtomicInteger open = new AtomicInteger();
        queue.addRequestEventListener((request, event) -> open.addAndGet(
                event == RequestQueue.RequestEvent.REQUEST_QUEUED ? 1 : event == RequestQueue.RequestEvent.REQUEST_FINISHED ? -1 : 0));
        queue.stop();
        Robolectric.buildActivity(ManageLanguageActivity.class).setup().get().onBackPressed();
        queue.start();
        // Zero means every request queued since the listener was added has finished, including
        // anything sent on leaving.
        waitFor(() -> open.get() == 0);
        ManageLanguageActivity again = Robolectric.buildActivity(ManageLanguageActivity.class).setup().get();
        // Read from a fresh screen, Tamil is still unchecked, so the early leave did not overwrite
        // the saved choice.
        assertFalse(((CheckBox) language(again, 3).findViewById(R.id.chkSelected)).isChecked());
    }

    /**
     * Opens the activity behind a settings row and checks that its web view loaded the backend
     * page at path. The page is then fetched from the test JVM to confirm it is HTML.
     */
    private void page(int id, Class<? extends Activity> type, String path) throws Exception {
        String url = shadowOf((WebView) open(type, row(id, type)).findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals(TestBackend.url() + path, url);
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes()).contains("<html"));
        }
    }

    /**
     * Empty feedback is refused on the device with a toast; sent feedback closes the screen with a
     * thank-you. The three page rows load their backend pages, and drawer entry 8 shows Rewards.
     */
    @Test
    public void feedbackPagesAndRewards() throws Exception {
        FeedBackScreen f = open(FeedBackScreen.class, row(R.id.feedback, FeedBackScreen.class));
        f.findViewById(R.id.btn_send).performClick();
        assertEquals("Please write your feedback first", ShadowToast.getTextOfLatestToast());
        ((EditText) f.findViewById(R.id.et_feedback)).setText("Great app");
        f.findViewById(R.id.btn_send).performClick();
        // The thank-you toast appears only once the send has been answered and the screen is
        // finishing.
        waitFor(f::isFinishing);
        assertEquals("Thanks for your feedback", ShadowToast.getTextOfLatestToast());

        page(R.id.about_us, AboutUsActivity.class, "pages/about");
        page(R.id.privacy, PrivacyActivity.class, "pages/privacy");
        page(R.id.help, HelpActivity.class, "pages/help");
        menu(8);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof RewardsFragment);
        assertEquals("Rewards", text(main, R.id.tv_main_title));
    }
}
