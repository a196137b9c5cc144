/*
 * Tests the app's utilities and ApiCall under Robolectric against the test backend. Covers
 * duration and size texts, preference defaults, image URL building, and GET, POST, multipart and
 * error requests whose callbacks are caught by Reply. Reply records a single callback, and await()
 * advances the main looper until it arrives, then asserts that it came on the main thread.
 */
package com.lorrotec.d2h.core;

import android.content.Context;
import android.os.Looper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorrotec.d2h.TestBackend;
import com.lorrotec.d2h.TestSession;
import com.lorrotec.d2h.interfaces.ApiResponseListener;
import com.lorrotec.d2h.models.LanguageModel;
import com.lorrotec.d2h.models.LanguageResponseModel;
import com.lorrotec.d2h.models.ShowModel;
import com.lorrotec.d2h.utils.ApiCall;
import com.lorrotec.d2h.utils.ApiConstants;
import com.lorrotec.d2h.utils.AppSharedPrefrence;
import com.lorrotec.d2h.utils.AppUtils;
import com.lorrotec.d2h.utils.Utils;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @BeforeClass
    public static void backend() {
        // Started before any test so the app's API base URL points at the backend.
        TestBackend.url();
    }

    /** Records the one reply or error and whether it came on the main thread. */
    static class Reply implements ApiResponseListener {
        /**
         * Only the field of the callback that fired is set; the other stays null, which
         * httpErrorReachesOnError checks.
         */
        String response, error;
        /**
         * -1 means no callback has fired yet; await() polls for any other value, so a request code
         * of -1 could never be seen as done.
         */
        int code = -1;
        boolean onMain;

        @Override
        public void onResponse(String response, int requestCode) {
            this.response = response;
            done(requestCode);
        }

        @Override
        public void onError(String error, int requestCode) {
            this.error = error;
            done(requestCode);
        }

        private void done(int requestCode) {
            code = requestCode;
            // The thread is checked through its looper, so a callback sent from a network thread
            // would fail await().
            onMain = Looper.myLooper() == Looper.getMainLooper();
        }

        Reply await() throws Exception {
            TestSession.waitFor(() -> code != -1);
            assertTrue(onMain);
            return this;
        }
    }

    @Test
    public void durationAndSizeTexts() {
        assertEquals("1 hr 5 min", AppUtils.getDuration("1", "5"));
        assertEquals("2 hr", AppUtils.getDuration("2", "0"));
        assertEquals("45 min", AppUtils.getDuration("0", "45"));
        assertEquals("", AppUtils.getDuration(null, ""));
        ShowModel show = new ShowModel();
        show.duration = "125";
        // A duration of 125 minutes gives 2 hr and 5 min; a zero part is left out, and a null hour
        // with empty minutes gives "".
        assertEquals("2 hr 5 min", show.getShowDuration());
        // MyDownloadAdapter reads the size back with Double.parseDouble, whatever the device's locale.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            // 3*512*1024 = 1572864 bytes, which is 1.5 MB, printed "1.50" with a dot even under
            // the German locale, which would otherwise use a comma.
            assertEquals("1.50", Utils.getDownloadedSize(3 * 512 * 1024));
            // 201000 / 1048576 is about 0.1917, which formats to "0.19".
            assertEquals(0.19, Double.parseDouble(Utils.getDownloadedSize(201000)), 0.001);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void preferenceDefaultsAndCount() {
        Context context = RuntimeEnvironment.getApplication();
        // Defaults differ by key: the session key reads null, while "charge_code" reads as an
        // empty string.
        assertNull(AppSharedPrefrence.getString(context, AppSharedPrefrence.PREF_KEY.OTP_SESSION_ID));
        assertEquals("", AppSharedPrefrence.getString(context, "charge_code"));
        // "Mark as watched" stores 0 by putCount; Home parses it back with Long.parseLong(getString).
        AppSharedPrefrence.putCount(context, "resumeProgress", 0);
        assertEquals(0L, Long.parseLong(AppSharedPrefrence.getString(context, "resumeProgress")));
        AppSharedPrefrence.putString(context, AppSharedPrefrence.PREF_KEY.CRN_NUMBER, "1000000001");
        AppSharedPrefrence.clearAllPrefs(context);
        // clearAllPrefs removes keys that were set, so the CRN reads null again.
        assertNull(AppSharedPrefrence.getString(context, AppSharedPrefrence.PREF_KEY.CRN_NUMBER));
    }

    @Test
    public void imageUrls() {
        // A zero size leaves the name with no query; 90 and 160 append h=90&w=160; a blank name
        // gives "".
        assertEquals(ApiConstants.IMAGE_URL + "mov101", AppUtils.makeCloudinaryImageUrl(0, 0, "mov101"));
        assertEquals(ApiConstants.IMAGE_URL + "cat1?h=90&w=160", AppUtils.makeCloudinaryImageUrl(90, 160, "cat1"));
        assertEquals("", AppUtils.makeCloudinaryImageUrl(90, 160, " "));
        assertEquals("", AppUtils.resizeImageUrl(10, 10, null));
        // A URL that already has a query gets the size joined with & rather than a second ?.
        assertEquals("http://i.example/a.png?v=2&h=10&w=20", AppUtils.resizeImageUrl(10, 20, "http://i.example/a.png?v=2"));
    }

    @Test
    public void getPostAndMultipartRoundTrip() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONObject profile = TestSession.signIn(context);
        Map<String, String> header = new HashMap<>();
        header.put("authorization", AppSharedPrefrence.getString(context, AppSharedPrefrence.PREF_KEY.OTP_SESSION_ID));
        Map<String, String> params = new HashMap<>();
        params.put("language_code", "ta");
        Reply post = new Reply();
        // Request code 2 has to come back unchanged in the callback, and error_code arrives as the
        // string "200".
        ApiCall.getInstance().makePostRequest(context, ApiConstants.API_ADDRESS.LANGUAGE_BLOCK.path, params, header, post, "t", 2);
        assertEquals(2, post.await().code);
        assertEquals("200", new JSONObject(post.response).getString("error_code"));

        Reply get = new Reply();
        ApiCall.getInstance().makeGetRequest(context, ApiConstants.API_ADDRESS.LANGUAGE_FILTER.path, new HashMap<>(), header, get, "t", 1);
        LanguageResponseModel languages = new ObjectMapper().readValue(get.await().response, LanguageResponseModel.class);
        assertEquals(1, get.code);
        assertEquals(200, languages.error_code);
        assertEquals(5, languages.result.size());
        for (LanguageModel language : languages.result)
            assertEquals(language.language_code, !"ta".equals(language.language_code), language.isSelected());

        File picture = new File(context.getCacheDir(), "me.jpg");
        byte[] bytes = "not really a jpeg".getBytes("UTF-8");
        Files.write(picture.toPath(), bytes);
        params = new HashMap<>();
        params.put("first_name", "Mira");
        // A null field is still sent; the backend's result shows it as an empty email.
        params.put("email", null);
        Reply upload = new Reply();
        ApiCall.getInstance().makeMultiPartRequest(context, ApiConstants.API_ADDRESS.UPDATE_PROFILE.path, picture, params, upload, "t", 3);
        JSONObject result = new JSONObject(upload.await().response).getJSONObject("result");
        assertEquals(3, upload.code);
        assertEquals("Mira", result.getString("first_name"));
        assertEquals("", result.getString("email"));
        assertEquals(profile.getJSONObject("result").getString("mobile"), result.getString("mobile"));
        // The file is not a real JPEG, so the image URL serving the same bytes back shows the
        // upload is passed through unchanged.
        try (InputStream in = new URL(result.getString("user_image")).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    @Test
    public void httpErrorReachesOnError() throws Exception {
        Reply reply = new Reply();
        // Null params and headers are accepted; the unknown path gets a 404 that reaches onError
        // as "Server error 404", with response left null.
        ApiCall.getInstance().makeGetRequest(RuntimeEnvironment.getApplication(), "video/NOPE999.mp4", null, null, reply, "t", 7);
        reply.await();
        assertEquals(7, reply.code);
        assertNull(reply.response);
        assertEquals("Server error 404", reply.error);
    }
}
