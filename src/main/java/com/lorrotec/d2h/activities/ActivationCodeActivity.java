/*
 * Fetches the account's activation code with one GET as soon as the screen opens, and writes
 * either the code or the server's error text into a single text view. The progress bar shows from
 * the request until either callback hides it. OK ends the screen with RESULT_OK whether or not the
 * request succeeded, so the caller's onActivityResult always sees RESULT_OK from that button.
 */
package com.lorrotec.d2h.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorrotec.d2h.R;
import com.lorrotec.d2h.interfaces.ApiResponseListener;
import com.lorrotec.d2h.utils.ApiCall;
import com.lorrotec.d2h.utils.ApiConstants;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/** Shows the account's activation code from the server; OK returns RESULT_OK. */
public class ActivationCodeActivity extends BaseAccountActivity implements ApiResponseListener {

    private TextView tv_activation_code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation_code);
        setUpToolbar(R.string.acc_activation_title);
        tv_activation_code = (TextView) findViewById(R.id.tv_activation_code);
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
        // bar is bound inside setUpToolbar, so the toolbar must be set up before this line runs.
        bar.setVisibility(View.VISIBLE);
        // No query parameters are sent; the stored session id travels in the authorization header
        // built by headers(). This is the only request the screen makes, so the callbacks ignore
        // requestCode.
        ApiCall.getInstance().makeGetRequest(this, ApiConstants.API_ADDRESS.ACTIVATION_CODE.path, new HashMap<String, String>(), headers(), this, "subscription", 1);
    }

    @Override
    public void onResponse(String response, int requestCode) {
        bar.setVisibility(View.GONE);
        try {
            JSONObject jsonObject = new JSONObject(response);
            // error_code is compared as a string: "200" shows result.activation_code, and any
            // other value shows error_string instead.
            if (jsonObject.getString("error_code").equals("200")) {
                tv_activation_code.setText(jsonObject.getJSONObject("result").getString("activation_code"));
            } else {
                tv_activation_code.setText(jsonObject.getString("error_string"));
            }
        } catch (JSONException e) {
            // A body that is not this JSON is only logged, and the text view keeps whatever it
            // showed before.
            e.printStackTrace();
        }
    }

    @Override
    public void onError(String error, int requestCode) {
        bar.setVisibility(View.GONE);
        tv_activation_code.setText(R.string.acc_server_error);
    }
}
