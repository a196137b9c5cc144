/*
 * Collects a feedback message and POSTs it with the account headers. The reply's error_string is
 * shown as a toast whether or not the request succeeded, and only error_code "200" closes the
 * screen. The progress bar shows from sending until either callback hides it.
 */
package com.lorrotec.d2h.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.lorrotec.d2h.R;
import com.lorrotec.d2h.interfaces.ApiResponseListener;
import com.lorrotec.d2h.utils.ApiCall;
import com.lorrotec.d2h.utils.ApiConstants;
import com.lorrotec.d2h.utils.AppUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/** Sends the user's feedback message to the server; an empty message is refused. */
public class FeedBackScreen extends BaseAccountActivity implements ApiResponseListener {

    private EditText et_feedback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_back_screen);
        setUpToolbar(R.string.acc_feedback_title);
        et_feedback = (EditText) findViewById(R.id.et_feedback);
        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });
    }

    private void sendFeedback() {
        // The message is trimmed, so one made only of spaces counts as empty and is never posted.
        String message = et_feedback.getText().toString().trim();
        if (message.length() == 0) {
            AppUtils.showToast(this, getString(R.string.acc_feedback_empty));
            return;
        }
        bar.setVisibility(View.VISIBLE);
        HashMap<String, String> params = new HashMap<>();
        params.put("message", message);
        // This is the only request the screen sends, so the callbacks do not check requestCode.
        ApiCall.getInstance().makePostRequest(this, ApiConstants.API_ADDRESS.FEEDBACK.path, params, headers(), this, "feedback", 1);
    }

    @Override
    public void onResponse(String response, int requestCode) {
        bar.setVisibility(View.GONE);
        try {
            JSONObject jsonObject = new JSONObject(response);
            // The toast comes before the code check, so the server's text appears on success too.
            // A reply without error_string throws before both the toast and finish.
            AppUtils.showToast(this, jsonObject.getString("error_string"));
            if (jsonObject.getString("error_code").equals("200")) {
                finish();
            }
        } catch (JSONException e) {
            // An unparseable reply is only logged; the typed message stays in the box so it can be
            // sent again.
            e.printStackTrace();
        }
    }

    @Override
    public void onError(String error, int requestCode) {
        // The screen and its text stay as they are, so Send can simply be pressed again.
        bar.setVisibility(View.GONE);
        AppUtils.showToast(this, getString(R.string.acc_server_error));
    }
}
