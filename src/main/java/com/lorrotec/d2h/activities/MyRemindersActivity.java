/*
 * Shows the user's reminders fetched from the server and offers a way back to add a new one.
 * onCreate sets up the toolbar and views, then getMyReminders sends one authorized GET whose reply
 * arrives in onResponse or onError. A 200 reply with a result fills MyRemindersAdapter. Any other
 * reply, a parse failure or an error shows the empty state with the nothing text. The add link
 * ends the screen with RESULT_OK, leaving the caller to start adding.
 */
package com.lorrotec.d2h.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorrotec.d2h.R;
import com.lorrotec.d2h.adapters.MyRemindersAdapter;
import com.lorrotec.d2h.interfaces.ApiResponseListener;
import com.lorrotec.d2h.models.MyReminderResponseModel;
import com.lorrotec.d2h.utils.ApiCall;
import com.lorrotec.d2h.utils.ApiConstants;
import com.lorrotec.d2h.utils.AppSharedPrefrence;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MyRemindersActivity extends AppCompatActivity implements ApiResponseListener {

    private Toolbar toolbar;
    private ListView listView;
    private TextView tv_add_reminder;
    private MyRemindersAdapter mAdapter;
    private MyReminderResponseModel responseModel;
    private ObjectMapper objectMapper;
    ProgressBar bar;
    TextView empty_state_text;
    LinearLayout lin_empty_state;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_reminders);

        //Toolbar.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        bar=(ProgressBar)findViewById(R.id.progressBar);
        empty_state_text=(TextView)findViewById(R.id.empty_text);
        lin_empty_state=(LinearLayout)findViewById(R.id.empty_state);
        // The empty state gets a white background before it is ever shown.
        lin_empty_state.setBackgroundColor(getResources().getColor(R.color.white));
        //views.
        listView = (ListView) findViewById(R.id.listView);
        tv_add_reminder = (TextView) findViewById(R.id.tv_add_reminder);

        if (toolbar != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
            }
            toolbar.setBackgroundColor(getResources().getColor(R.color.tab_tv_guide));
            toolbar.setTitle(getResources().getString(R.string.my_reminder));
            toolbar.setTitleTextColor(getResources().getColor(R.color.color_lorrotec));
            toolbar.setNavigationIcon(R.drawable.back1);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishes without setResult, so the caller gets the default RESULT_CANCELED,
                    // unlike the add link below.
                    finish();
                }
            });

        }
        tv_add_reminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // RESULT_OK is the only signal; the Intent carries no extras.
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        bar.setVisibility(View.VISIBLE);
        getMyReminders();

    }

    private void getMyReminders() {
        bar.setVisibility(View.VISIBLE);
        // No query parameters are sent; the request carries only the session id header.
        HashMap<String, String> params = new HashMap<>();
        Map<String, String> header = new HashMap<>();
        header.put("appinventiv", "digivive");
        header.put("authorization", AppSharedPrefrence.getString(MyRemindersActivity.this, AppSharedPrefrence.PREF_KEY.OTP_SESSION_ID));
        // Request code 2 and tag "getPack"; the callbacks here do not check the code, since this
        // is the only request.
        ApiCall.getInstance().makeGetRequest(MyRemindersActivity.this, ApiConstants.API_ADDRESS.REMINDER.path, params, header, MyRemindersActivity.this, "getPack", 2);
    }

    @Override
    public void onResponse(String response, int requestCode) throws IOException {
        try {
            bar.setVisibility(View.GONE);
            responseModel=new MyReminderResponseModel();
            responseModel = new ObjectMapper().readValue(response, MyReminderResponseModel.class);
            // A 200 reply with an empty but non-null result still sets an adapter and keeps the
            // empty state hidden.
            if (responseModel.error_code == 200 && responseModel.result!= null) {
                mAdapter = new MyRemindersAdapter(this, responseModel.result);
                listView.setAdapter(mAdapter);
            }
            else
            {
                lin_empty_state.setVisibility(View.VISIBLE);
                empty_state_text.setText(getResources().getString(R.string.nothing));
            }
        } catch (IOException e) {
            // A reply that does not parse is treated like an empty one.
            e.printStackTrace();
            lin_empty_state.setVisibility(View.VISIBLE);
            empty_state_text.setText(getResources().getString(R.string.nothing));
        }
        bar.setVisibility(View.GONE);
    }

    @Override
    public void onError(String response, int requestCode) {
        // Any request error shows the same empty state, without the server's message.
        bar.setVisibility(View.GONE);
        lin_empty_state.setVisibility(View.VISIBLE);
        empty_state_text.setText(getResources().getString(R.string.nothing));
    }
}
