package com.lorrotec.d2h.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.lorrotec.d2h.R;
import com.lorrotec.d2h.utils.AppSharedPrefrence;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher, and where every logout lands: shows the logo, then opens the main screen when a
 * verified session is stored, else sign-up.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    startActivity(new Intent(SplashActivity.this, hasSession() ? MainActivity.class : LorrotecSignUpActivity.class));
                    finish();
                }
            }
        }, 1200);
    }

    /** A session id and a stored profile of a verified OTP ("200"/"212"; sign-up alone stores "210"). */
    private boolean hasSession() {
        String profile = AppSharedPrefrence.getString(this, AppSharedPrefrence.PREF_KEY.USER_PROFILE_INFO);
        if (TextUtils.isEmpty(AppSharedPrefrence.getString(this, AppSharedPrefrence.PREF_KEY.OTP_SESSION_ID)) || TextUtils.isEmpty(profile)) {
            return false;
        }
        try {
            String errorCode = new JSONObject(profile).getString("error_code");
            return errorCode.equals("200") || errorCode.equals("212");
        } catch (JSONException e) {
            return false;
        }
    }
}
