/*
 * Drives the sign-in flow end to end against the test backend: the splash decision, sign-up field
 * checks, OTP entry by hand and by SMS, the two-device limit with replacement, and the server's
 * refusal messages. Each test builds real activities with Robolectric, taps their buttons, and
 * follows the intents they start through next() and assertOpens(). Network replies arrive on other
 * threads, so every wait runs the main looper through TestSession.waitFor or idle(). Mobiles come
 * from newMobile() and each test gets its own ANDROID_ID, so the backend's per-mobile and
 * per-device records never collide between tests.
 */
package com.lorrotec.d2h.signin;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrotec.d2h.R;
import com.lorrotec.d2h.TestBackend;
import com.lorrotec.d2h.TestSession;
import com.lorrotec.d2h.activities.EnterOtpScreen;
import com.lorrotec.d2h.activities.LorrotecMessageActivity;
import com.lorrotec.d2h.activities.LorrotecRegisterDeivceList;
import com.lorrotec.d2h.activities.LorrotecSignUpActivity;
import com.lorrotec.d2h.activities.MainActivity;
import com.lorrotec.d2h.activities.SplashActivity;
import com.lorrotec.d2h.database.DataBaseHelper;
import com.lorrotec.d2h.utils.AppConstants;
import com.lorrotec.d2h.utils.AppSharedPrefrence;
import com.lorrotec.d2h.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import static com.lorrotec.d2h.TestSession.newMobile;
import static com.lorrotec.d2h.TestSession.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * The Robolectric application of the current test, used for strings, resources, preferences
     * and broadcasts.
     */
    private Application app;

    @BeforeClass
    public static void backend() {
        // Started before any test creates an activity, because TestBackend.url() must set
        // d2h.base.url before the app's classes read it.
        TestBackend.url();
    }

    @Before
    public void phone() {
        // each test is another phone: the backend keeps every device it has seen
        app = RuntimeEnvironment.getApplication();
        // A non-empty ANDROID_ID makes AppUtils.getDeviceId return it instead of the id kept in
        // its own preference file, so each test signs up from a device the backend has not seen.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "p" + newMobile());
    }

    @Test
    public void newUserSignsInWithOtpFromOutboxAndRestartOpensMain() throws Exception {
        assertOpens(LorrotecSignUpActivity.class, splash());
        String mobile = newMobile();
        Intent otp = next(signUp(null, "", mobile));
        assertOpens(EnterOtpScreen.class, otp);
        // Sign-up alone stores a profile whose error_code is "210", which
        // SplashActivity.hasSession does not accept, so the launcher still goes to sign-up.
        assertOpens(LorrotecSignUpActivity.class, splash()); // OTP not checked yet
        EnterOtpScreen screen = Robolectric.buildActivity(EnterOtpScreen.class, otp).setup().get();
        TextView error = screen.findViewById(R.id.tv_error);
        // The error is read straight after the tap, with no looper run, so a two-digit OTP must be
        // rejected on the screen itself before any request.
        enterOtp(screen, "12");
        assertEquals(app.getString(R.string.acc_otp_invalid), error.getText().toString());
        String right = TestBackend.otpFor(mobile);
        // A six-digit code that surely differs from the real one, so the request does reach the
        // server and its "Invalid OTP" reply is what shows.
        enterOtp(screen, right.equals("000000") ? "111111" : "000000");
        TestSession.waitFor(() -> error.getText().toString().equals("Invalid OTP"));
        enterOtp(screen, right);
        assertOpens(MainActivity.class, next(screen));
        assertEquals("1", AppSharedPrefrence.getString(app, AppSharedPrefrence.PREF_KEY.IS_REGISTERED));
        assertEquals(mobile, new DataBaseHelper(app).getAllUserData().mobile);
        // Now the stored profile is a verified one, so the launcher skips sign-up.
        assertOpens(MainActivity.class, splash());
    }

    @Test
    public void signUpChecksFieldsAndShowsOtherReplies() throws Exception {
        // Both fields blank; the next two calls reuse the same screen, so each message replaces
        // the previous one.
        LorrotecSignUpActivity screen = signUp(null, "", "");
        assertTrue(shows(screen, app.getString(R.string.text_empty_fields)));
        signUp(screen, "", "98765");
        assertTrue(shows(screen, app.getString(R.string.text_not_valid_mobile_no)));
        // A customer id with no mobile; the reply is the server's own code and text, which only
        // appears after the looper runs.
        signUp(screen, "4000000999", "");
        TestSession.waitFor(() -> shows(screen, "404 : Customer id not found"));
    }

    @Test
    public void otpArrivesBySms() throws Exception {
        String mobile = newMobile();
        Intent otp = next(signUp(null, "", mobile));
        // Broadcast before any OTP screen exists; the assertions below show it had no effect on
        // the later flow.
        sms(TestBackend.otpFor(mobile) + " is your OTP to sign in."); // no OTP screen open yet: ignored
        EnterOtpScreen screen = Robolectric.buildActivity(EnterOtpScreen.class, otp).setup().get();
        sms(TestBackend.otpFor(mobile) + " is your OTP to sign in.");
        // No tap on verify: the OTP taken from the SMS is filled in and submitted by the screen
        // itself.
        assertOpens(MainActivity.class, next(screen));
        assertEquals(TestBackend.otpFor(mobile), ((EditText) screen.findViewById(R.id.et_otp)).getText().toString());
    }

    @Test
    public void backOnOtpReturnsToFilledSignUp() throws Exception {
        String mobile = newMobile();
        EnterOtpScreen screen = Robolectric.buildActivity(EnterOtpScreen.class, next(signUp(null, "", mobile))).setup().get();
        screen.onBackPressed();
        Intent back = shadowOf(screen).getNextStartedActivity();
        // The "otp" extra is what makes the new sign-up screen refill the mobile number it was
        // given.
        assertEquals("otp", back.getStringExtra("FROM"));
        Activity signUp = Robolectric.buildActivity(LorrotecSignUpActivity.class, back).setup().get();
        assertEquals(mobile, ((EditText) signUp.findViewById(R.id.customer_mobile_number)).getText().toString());
    }

    @Test
    public void thirdDeviceReplacesOneAndSignsIn() throws Exception {
        String mobile = newMobile();
        // Two devices are registered for the mobile over HTTP, so the app's own sign-up is a third
        // and gets the device list.
        post("signup", null, "mobile=" + mobile + "&device_id=" + mobile + "a&device_model=Phone+A");
        post("signup", null, "mobile=" + mobile + "&device_id=" + mobile + "b&device_model=Phone+B");
        LorrotecRegisterDeivceList list = deviceList(mobile);
        AlertDialog success = replaceFirst(list, "Phone A");
        assertEquals("You have deleted  device \"Phone A\" successfully!", message(success));
        success.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent again = next(list);
        assertEquals("list", again.getStringExtra("FROM"));
        // Fields are left as they are: the sign-up screen built from the list's intent must
        // already hold the mobile, and submitting it now goes to OTP.
        EnterOtpScreen otp = Robolectric.buildActivity(EnterOtpScreen.class, next(signUp(again, null, null))).setup().get();
        enterOtp(otp, TestBackend.otpFor(mobile));
        assertOpens(MainActivity.class, next(otp));
    }

    @Test
    public void thirdReplacementShowsBothDatesInRed() throws Exception {
        String mobile = newMobile();
        for (String d : new String[]{"a", "b"}) {
            post("signup", null, "mobile=" + mobile + "&device_id=" + mobile + d);
        }
        // With two devices in use, a third sign-up returns the rows of those devices in result
        // instead of a session.
        JSONObject full = new JSONObject(post("signup", null, "mobile=" + mobile + "&device_id=" + mobile + "c"));
        JSONArray rows = full.getJSONArray("result");
        for (int i = 0; i < 2; i++) {
            // Each removal counts as one replacement; after two, the app's replacement below is
            // the third and gets the message screen with rep_date.
            post("removedevice", null, "removeuserid=" + rows.getJSONObject(i).getJSONObject("_id").getString("$oid")
                    + "&crnnumber=" + rows.getJSONObject(i).getString("crnnumber"));
        }
        for (String d : new String[]{"c", "d"}) {
            post("signup", null, "mobile=" + mobile + "&device_id=" + mobile + d);
        }
        LorrotecRegisterDeivceList list = deviceList(mobile);
        replaceFirst(list, null);
        Intent reply = next(list);
        assertOpens(LorrotecMessageActivity.class, reply);
        JSONObject dates = new JSONObject(reply.getStringExtra("JSON_STRING")).getJSONObject("result").getJSONObject("rep_date");
        Activity screen = Robolectric.buildActivity(LorrotecMessageActivity.class, reply).setup().get();
        assertEquals(app.getString(R.string.text_device_check), ((TextView) screen.findViewById(R.id.tv_personalize)).getText().toString());
        Spanned text = (Spanned) ((TextView) screen.findViewById(R.id.tv_message)).getText();
        int red = app.getResources().getColor(R.color.red);
        // Each of the two dates must be covered by exactly one red span that starts and ends on
        // the date itself.
        for (String date : new String[]{dates.getString("currentReplace"), dates.getString("nextReplace")}) {
            int at = text.toString().indexOf(date);
            ForegroundColorSpan[] spans = text.getSpans(at, at + date.length(), ForegroundColorSpan.class);
            assertEquals(date, 1, spans.length);
            assertEquals(red, spans[0].getForegroundColor());
            assertEquals(at, text.getSpanStart(spans[0]));
            assertEquals(at + date.length(), text.getSpanEnd(spans[0]));
        }
    }

    @Test
    public void deviceOfAnotherCustomerShowsTheServersMessage() throws Exception {
        // Registers the id this phone's app sends (getDeviceId plus the catName suffix) under some
        // other mobile, so the app's sign-up with a fresh mobile is refused.
        post("signup", null, "mobile=" + newMobile() + "&device_id=" + AppUtils.getDeviceId(app) + AppConstants.catName);
        Intent reply = next(signUp(null, "", newMobile()));
        assertOpens(LorrotecMessageActivity.class, reply);
        Activity screen = Robolectric.buildActivity(LorrotecMessageActivity.class, reply).setup().get();
        assertEquals(app.getString(R.string.text_device_check), ((TextView) screen.findViewById(R.id.tv_personalize)).getText().toString());
        // The server's error_string is shown as given, with no local wording.
        assertEquals(new JSONObject(reply.getStringExtra("JSON_STRING")).getString("error_string"),
                ((TextView) screen.findViewById(R.id.tv_message)).getText().toString());
    }

    /** The app signs the mobile up as a third device: the list of the two in use. */
    private LorrotecRegisterDeivceList deviceList(String mobile) throws Exception {
        Intent intent = next(signUp(null, "", mobile));
        assertOpens(LorrotecRegisterDeivceList.class, intent);
        return Robolectric.buildActivity(LorrotecRegisterDeivceList.class, intent).setup().get();
    }

    /** Replace on the first row, Yes in the dialog; the dialog that follows (success), or null. */
    private static AlertDialog replaceFirst(LorrotecRegisterDeivceList list, String model) throws Exception {
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        // A RecyclerView creates no child rows until it is measured and laid out; 1080 x 1920
        // leaves room for both rows.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        assertEquals(2, rows.getChildCount());
        if (model != null) {
            assertEquals(model, ((TextView) rows.getChildAt(0).findViewById(R.id.title)).getText().toString());
        }
        rows.getChildAt(0).findViewById(R.id.replace_btn).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message(ask).startsWith("Are you sure you want to replace"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Without a model the reply opens another activity, not a dialog, so the caller follows it
        // with next(list).
        if (model == null) {
            return null;
        }
        // The confirm dialog is still the latest one until the reply arrives; waiting for a
        // different AlertDialog catches the success dialog.
        TestSession.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != ask);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Types what is given (null leaves a field as it is) and taps Submit. */
    private static LorrotecSignUpActivity signUp(Object from, String customerId, String mobile) {
        // from is the screen to reuse, or the Intent to start sign-up with; null starts it as the
        // launcher would.
        LorrotecSignUpActivity screen = from instanceof LorrotecSignUpActivity ? (LorrotecSignUpActivity) from
                : Robolectric.buildActivity(LorrotecSignUpActivity.class, (Intent) from).setup().get();
        // A null customerId leaves both fields untouched, so mobile is only typed together with a
        // customer id.
        if (customerId != null) {
            ((EditText) screen.findViewById(R.id.customer_id)).setText(customerId);
            ((EditText) screen.findViewById(R.id.customer_mobile_number)).setText(mobile);
        }
        screen.findViewById(R.id.buttonSubmit).performClick();
        // Lets messages that the tap posts to the main looper show before the caller looks.
        idle(100);
        return screen;
    }

    private static void enterOtp(EnterOtpScreen screen, String otp) {
        ((EditText) screen.findViewById(R.id.et_otp)).setText(otp);
        screen.findViewById(R.id.btn_verify).performClick();
    }

    /** An SMS as the phone delivers it: one SMS-DELIVER PDU, UCS-2 text, from +12345. */
    private void sms(String body) {
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        byte[] head = {0x00, 0x04, 0x05, (byte) 0x91, 0x21, 0x43, (byte) 0xF5, 0x00, 0x08, 0x52, 0x10, 0x10, 0, 0, 0, 0, (byte) text.length};
        // The header's last byte is the text's byte length; UTF-16BE gives two bytes per
        // character, so a 30-character body makes 60 bytes.
        byte[] pdu = java.util.Arrays.copyOf(head, head.length + text.length);
        System.arraycopy(text, 0, pdu, head.length, text.length);
        // "pdus" and "format" are the extras of the platform's SMS_RECEIVED broadcast, so a
        // receiver in the app reads it as a real SMS.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp"));
        idle(10);
    }

    /** Starts the launcher, lets its delay pass; where it went. */
    private static Intent splash() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 1300 ms passes SplashActivity's 1200 ms delay, after which it has started its next
        // screen and finished.
        idle(1300);
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    private static Intent next(Activity activity) throws Exception {
        // Fails after 20 s when the activity starts nothing; taking the intent clears it, so a
        // second call waits for the next one.
        TestSession.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    private static boolean shows(Activity activity, String text) {
        // Runs pending posts first, so text set by a Handler or a reply callback is on screen.
        idle(10);
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // The instanceof check in the loop condition ends the search at views that are not groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }
}
