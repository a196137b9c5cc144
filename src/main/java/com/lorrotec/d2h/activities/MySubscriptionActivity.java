/*
 * Fetches the account's subscription packs with one GET request in onCreate and shows each as a
 * two-line row. Both callbacks hide bar first. A good reply fills the list through a SimpleAdapter
 * keyed by "name" and "detail". A non-"200" error_code, a malformed reply, an empty result or a
 * failed request each end in showEmpty with a message.
 */
package com.lorrotec.d2h.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lorrotec.d2h.R;
import com.lorrotec.d2h.interfaces.ApiResponseListener;
import com.lorrotec.d2h.utils.ApiCall;
import com.lorrotec.d2h.utils.ApiConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The account's subscriptions from the server, or an empty-state text. */
public class MySubscriptionActivity extends BaseAccountActivity implements ApiResponseListener {

    private ListView listView;
    private TextView empty_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_subscription);
        setUpToolbar(R.string.acc_subscription_title);
        listView = (ListView) findViewById(R.id.listView);
        empty_text = (TextView) findViewById(R.id.empty_text);
        bar.setVisibility(View.VISIBLE);
        // The request is sent only after listView and empty_text are bound, because the callbacks
        // write into both.
        ApiCall.getInstance().makeGetRequest(this, ApiConstants.API_ADDRESS.MY_SUBSCRIPTIONS.path, new HashMap<String, String>(), headers(), this, "subscription", 1);
    }

    @Override
    public void onResponse(String response, int requestCode) {
        bar.setVisibility(View.GONE);
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Any code other than "200" shows the server's error_string instead of a list, and a
            // missing error_code key throws into the catch below.
            if (!jsonObject.getString("error_code").equals("200")) {
                showEmpty(jsonObject.getString("error_string"));
                return;
            }
            JSONArray result = jsonObject.getJSONArray("result");
            List<Map<String, String>> rows = new ArrayList<>();
            for (int i = 0; i < result.length(); i++) {
                JSONObject pack = result.getJSONObject(i);
                Map<String, String> row = new HashMap<>();
                row.put("name", pack.getString("pack_name"));
                // Each pack's validity, start_date and end_date are formatted into
                // acc_subscription_row. A pack missing any of these keys throws JSONException and
                // aborts the whole list.
                row.put("detail", getString(R.string.acc_subscription_row, pack.getString("validity"), pack.getString("start_date"), pack.getString("end_date")));
                rows.add(row);
            }
            // simple_list_item_2 puts each row's "name" into text1 and its "detail" into text2.
            listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                    new String[]{"name", "detail"}, new int[]{android.R.id.text1, android.R.id.text2}));
            // The adapter is set even for an empty result, so an empty reply both clears the list
            // and shows acc_subscription_empty.
            if (rows.isEmpty()) {
                showEmpty(getString(R.string.acc_subscription_empty));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Malformed JSON or a missing key shows the same empty-state text as a reply with no
            // packs.
            showEmpty(getString(R.string.acc_subscription_empty));
        }
    }

    @Override
    public void onError(String error, int requestCode) {
        bar.setVisibility(View.GONE);
        showEmpty(getString(R.string.acc_server_error));
    }

    /**
     * Only makes empty_text visible, and nothing in this class hides it again, so it stays up once
     * shown.
     */
    private void showEmpty(String text) {
        empty_text.setText(text);
        empty_text.setVisibility(View.VISIBLE);
    }
}
