/*
 * Verifies a six-digit OTP by POSTing it with the session headers. On success it stores the
 * session id, the raw profile response and a registered flag, adds the user to the local database,
 * and restarts the task at MainActivity. The static field shown links the open instance to setOtp,
 * so a code taken from an SMS is typed in and verified as if Verify had been pressed. onCreate
 * sets that field and onDestroy clears it, but only while it still points at the same instance.
 * Back rebuilds the sign-up screen from the MOBILE and CUSTOMER_ID extras this screen was started
 * with.
 */
package com.lorrotec.d2h.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrotec.d2h.R;
import com.lorrotec.d2h.database.DataBaseHelper;
import com.lorrotec.d2h.interfaces.ApiResponseListener;
import com.lorrotec.d2h.utils.ApiCall;
import com.lorrotec.d2h.utils.ApiConstants;
import com.lorrotec.d2h.utils.AppSharedPrefrence;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the 6-digit OTP sent after sign-up (typed, or put in from the SMS by setOtp). A right code
 * stores the profile and opens the main screen; Back returns to sign-up with the entered details.
 */
public class EnterOtpScreen extends BaseAccountActivity implements ApiResponseListener {

    /** The OTP screen now open, or null: SmsBroadCastReceiver calls setOtp without an instance. */
    private static EnterOtpScreen shown;
    private EditText et_otp;
    private TextView tv_error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_otp_screen);
        setUpToolbar(R.string.acc_otp_title);
        et_otp = (EditText) findViewById(R.id.et_otp);
        tv_error = (TextView) findViewById(R.id.tv_error);
        findViewById(R.id.btn_verify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyOtp();
            }
        });
        // This is set last, after et_otp and tv_error are bound, because setOtp reaches both views
        // through this field.
        shown = this;
    }

    @Override
    protected void onDestroy() {
        // A newer OTP screen may already have replaced shown; clearing only this instance's own
        // reference keeps the newer one reachable from setOtp.
        if (shown == this) {
            shown = null;
        }
        super.onDestroy();
    }

    /** Fills in and checks the code from an SMS when an OTP screen is open and it is 6 digits; else ignored. */
    public static void setOtp(String otp) {
        // For example "123456" is filled in and sent, while "12345", "12a456" or null are dropped
        // without any message.
        if (shown != null && otp != null && otp.matches("\\d{6}")) {
            shown.et_otp.setText(otp);
            shown.verifyOtp();
        }
    }

    private void verifyOtp() {
        String otp = et_otp.getText().toString().trim();
        // Only the trimmed length is tested here, so any six characters are posted; whether they
        // form a valid code is decided by the server's reply.
        if (otp.length() != 6) {
            tv_error.setText(R.string.acc_otp_invalid);
            return;
        }
        // Any earlier error text is cleared before the new request goes out.
        tv_error.setText("");
        bar.setVisibility(View.VISIBLE);
        HashMap<String, String> params = new HashMap<>();
        params.put("otp", otp);
        ApiCall.getInstance().makePostRequest(this, ApiConstants.API_ADDRESS.VERIFY_OTP.path, params, headers(), this, "Opt", 1);
    }

    @Override
    public void onResponse(String response, int requestCode) {
        bar.setVisibility(View.GONE);
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getString("error_code").equals("200")) {
                // optString returns "" when sessionId is absent, so the stored session id is
                // replaced only by a non-empty new value.
                String sessionId = jsonObject.getJSONObject("result").optString("sessionId");
                if (sessionId.length() > 0) {
                    AppSharedPrefrence.putString(this, AppSharedPrefrence.PREF_KEY.OTP_SESSION_ID, sessionId);
                }
                // The whole response body is stored as the profile, and IS_REGISTERED is set to
                // "1".
                AppSharedPrefrence.putString(this, AppSharedPrefrence.PREF_KEY.USER_PROFILE_INFO, response);
                AppSharedPrefrence.putString(this, AppSharedPrefrence.PREF_KEY.IS_REGISTERED, "1");
                new DataBaseHelper(this).addUserDetail();
                // NEW_TASK together with CLEAR_TASK drops sign-up and this screen from the back
                // stack, so Back from the main screen cannot return here.
                startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
            } else {
                tv_error.setText(jsonObject.getString("error_string"));
            }
        } catch (JSONException e) {
            // A malformed body is only logged; the bar is already hidden and the screen stays open
            // for another try.
            e.printStackTrace();
        }
    }

    @Override
    public void onError(String error, int requestCode) {
        bar.setVisibility(View.GONE);
        tv_error.setText(R.string.acc_server_error);
    }

    @Override
    public void onBackPressed() {
        // Back does not pop the stack. It starts sign-up again with FROM "otp" and the original
        // MOBILE and CUSTOMER_ID extras, which are null if this screen was opened without them,
        // then finishes.
        Intent intent = new Intent(this, LorrotecSignUpActivity.class);
        intent.putExtra("FROM", "otp");
        intent.putExtra("MOBILE", getIntent().getStringExtra("MOBILE"));
        intent.putExtra("CUSTOMER_ID", getIntent().getStringExtra("CUSTOMER_ID"));
        startActivity(intent);
        finish();
    }
}
