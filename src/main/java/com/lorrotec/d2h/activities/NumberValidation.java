/*
 * Collects an operator and a mobile number, checks the number locally, then POSTs both and
 * finishes with RESULT_OK on a "200" reply. The spinner shows the "operators" extra, while
 * operatorsNames supplies the value sent for the same position, so both lists must line up index
 * by index. The mobile field is prefilled either from stored preferences, with the stored operator
 * preselected, or from the "mobile" extra. Local, server and request errors all go to tv_error.
 */
package com.lorrotec.d2h.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorrotec.d2h.R;
import com.lorrotec.d2h.interfaces.ApiResponseListener;
import com.lorrotec.d2h.utils.ApiCall;
import com.lorrotec.d2h.utils.ApiConstants;
import com.lorrotec.d2h.utils.AppSharedPrefrence;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Operator and 10-digit mobile checked with the server; RESULT_OK when accepted. Extras from
 * SettingsFragment: "operators" (full names shown), "operatorsNames" (sent), "mobile", or
 * from="phone" with the stored mobile and "selectedOperator".
 */
public class NumberValidation extends BaseAccountActivity implements ApiResponseListener {

    private ArrayList<String> operatorsNames;
    private Spinner sp_operator;
    private EditText et_mobile;
    private TextView tv_error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_number_validation);
        setUpToolbar(R.string.acc_number_title);
        sp_operator = (Spinner) findViewById(R.id.sp_operator);
        et_mobile = (EditText) findViewById(R.id.et_mobile);
        tv_error = (TextView) findViewById(R.id.tv_error);
        operatorsNames = getIntent().getStringArrayListExtra("operatorsNames");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, getIntent().getStringArrayListExtra("operators"));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_operator.setAdapter(adapter);
        if ("phone".equals(getIntent().getStringExtra("from"))) {
            et_mobile.setText(AppSharedPrefrence.getString(this, AppSharedPrefrence.PREF_KEY.MOBILE_NUMBER));
            // indexOf returns -1 when the stored operator is not in operatorsNames, and the
            // spinner then stays on its default entry.
            int selected = operatorsNames.indexOf(AppSharedPrefrence.getString(this, "selectedOperator"));
            if (selected >= 0) {
                sp_operator.setSelection(selected);
            }
        } else {
            et_mobile.setText(getIntent().getStringExtra("mobile"));
        }
        findViewById(R.id.btn_validate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateNumber();
            }
        });
    }

    private void validateNumber() {
        String mobile = et_mobile.getText().toString().trim();
        int position = sp_operator.getSelectedItemPosition();
        // Exactly ten digits 0-9 are required, so "98765 43210" fails on the space while
        // "9876543210" passes.
        if (!mobile.matches("\\d{10}")) {
            tv_error.setText(R.string.acc_mobile_invalid);
            return;
        }
        // Clears any earlier message before the request goes out.
        tv_error.setText("");
        bar.setVisibility(View.VISIBLE);
        HashMap<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        // position is -1 when the spinner has no selection, for example with an empty operators
        // list. An empty string is sent then instead of indexing operatorsNames.
        params.put("operator", position < 0 ? "" : operatorsNames.get(position));
        ApiCall.getInstance().makePostRequest(this, ApiConstants.API_ADDRESS.VALIDATE_NUMBER.path, params, headers(), this, "subscription", 1);
    }

    @Override
    public void onResponse(String response, int requestCode) {
        bar.setVisibility(View.GONE);
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getString("error_code").equals("200")) {
                // The caller learns of success only through the result code, and no data Intent is
                // attached.
                setResult(RESULT_OK);
                finish();
            } else {
                // On rejection the activity stays open showing the server's error_string, so the
                // number can be corrected and sent again.
                tv_error.setText(jsonObject.getString("error_string"));
            }
        } catch (JSONException e) {
            // A malformed reply leaves tv_error and the screen unchanged.
            e.printStackTrace();
        }
    }

    @Override
    public void onError(String error, int requestCode) {
        bar.setVisibility(View.GONE);
        tv_error.setText(R.string.acc_server_error);
    }
}
