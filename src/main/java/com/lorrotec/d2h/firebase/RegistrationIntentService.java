/*
 * Fetches the current Firebase instance token on the IntentService worker thread and, when one
 * exists, posts it to the server's device-token endpoint with the stored session id as
 * authorization. The server reply decides what is stored. An error_code of "200" saves the token
 * in shared preferences, while an unparsable reply or a request error clears it. refreshedToken is
 * kept in a field so that the response callback stores the same token that was sent.
 */
package com.lorrotec.d2h.firebase;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lorrotec.d2h.interfaces.ApiResponseListener;
import com.lorrotec.d2h.utils.ApiCall;
import com.lorrotec.d2h.utils.ApiConstants;
import com.lorrotec.d2h.utils.AppSharedPrefrence;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationIntentService extends IntentService implements ApiResponseListener {
    private static final String TAG = "RegIntentService Test";
    private static final String[] TOPICS = {"global"};
    private String refreshedToken;

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // getToken returns null until a token has been generated, and in that case nothing is
            // sent.
            refreshedToken = FirebaseInstanceId.getInstance().getToken();
            Log.d(TAG, "Refreshed token: " + refreshedToken);
            if( refreshedToken != null ) {
                sendRegistrationToServer(refreshedToken);
            }
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
        }
    }

    private void sendRegistrationToServer(String token) {

        HashMap<String, String> params = new HashMap<>();
        params.put("device_token", token);

        Map<String,String> headers = new HashMap<>();
        headers.put("appinventiv", "digivive");
        headers.put("authorization",AppSharedPrefrence.getString(RegistrationIntentService.this,AppSharedPrefrence.PREF_KEY.OTP_SESSION_ID));

        // Passing this service as listener with request id 1 routes the reply to onResponse or
        // onError below.
        ApiCall.getInstance().makePostRequest(RegistrationIntentService.this,ApiConstants.API_ADDRESS.UPDATE_DEVICE_TOKEN.path,params,headers, this,"",1);
            }

    @Override
    public void onResponse(String response, int requestid) {
        try {
            JSONObject result = new JSONObject(response);
            String error_code = result.getString("error_code");
            // Any other code leaves the stored token unchanged. A reply without error_code makes
            // getString throw JSONException, which clears the stored token.
            if(error_code.equalsIgnoreCase("200")) {
                AppSharedPrefrence.putString(RegistrationIntentService.this, AppSharedPrefrence.PREF_KEY.DEVICE_TOKEN, refreshedToken);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            AppSharedPrefrence.putString(RegistrationIntentService.this, AppSharedPrefrence.PREF_KEY.DEVICE_TOKEN, null);
        }
    }

    @Override
    public void onError(String error, int requestid) {
        AppSharedPrefrence.putString(RegistrationIntentService.this, AppSharedPrefrence.PREF_KEY.DEVICE_TOKEN, null);

    }

}
