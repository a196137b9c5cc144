package com.lorrotec.d2h;

import android.content.Context;
import android.os.Looper;

import com.lorrotec.d2h.utils.AppSharedPrefrence;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: a signed-in user made through the backend's own sign-up and OTP, and waiting for replies. */
public final class TestSession {

    private static long next = System.nanoTime() % 100000000L;

    private TestSession() {
    }

    /** A mobile number no other test has used (first digit 9: the skytel operator's numbers). */
    public static synchronized String newMobile() {
        return "9" + String.format("%09d", ++next % 1000000000L);
    }

    /** Signs a new mobile up and verifies its OTP over HTTP, then stores the session as the app does. */
    public static JSONObject signIn(Context context) throws Exception {
        String mobile = newMobile();
        JSONObject signUp = new JSONObject(post("signup", null, "crnnumber=&mobile=" + mobile + "&device_id=" + mobile + "dev"));
        String session = signUp.getJSONObject("result").getString("sessionId");
        String profile = post("verifyotp", session, "otp=" + TestBackend.otpFor(mobile));
        AppSharedPrefrence.putString(context, AppSharedPrefrence.PREF_KEY.OTP_SESSION_ID, session);
        AppSharedPrefrence.putString(context, AppSharedPrefrence.PREF_KEY.USER_PROFILE_INFO, profile);
        AppSharedPrefrence.putString(context, AppSharedPrefrence.PREF_KEY.MOBILE_NUMBER, mobile);
        AppSharedPrefrence.putString(context, AppSharedPrefrence.PREF_KEY.CRN_NUMBER, signUp.getJSONObject("result").getString("crnnumber"));
        AppSharedPrefrence.putString(context, AppSharedPrefrence.PREF_KEY.IS_REGISTERED, "1");
        return new JSONObject(profile);
    }

    /** A POST to the backend as the app sends it (form fields, the session as `authorization`). */
    public static String post(String path, String session, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestBackend.url() + path).openConnection();
        c.setDoOutput(true);
        if (session != null) {
            c.setRequestProperty("authorization", session);
        }
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** Runs the main looper until the condition holds (network replies arrive on other threads), or fails after 20 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in 20 s");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
        }
    }
}
