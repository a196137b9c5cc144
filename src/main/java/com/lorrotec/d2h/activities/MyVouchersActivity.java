/*
 * Hosts two views in one layout: an add-voucher form and a container for SavedVoucherFragment,
 * switched by setFragmentPosition, with the saved list shown on start. Applying a voucher trims
 * the typed code and POSTs it with the device id and the stored OTP session id, then toasts the
 * server's error_string. On "200" the field is cleared and a fresh fragment is swapped in, so the
 * list reloads. Both callbacks return early once the activity is finishing, since the request can
 * outlive it.
 */
package com.lorrotec.d2h.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.lorrotec.d2h.R;
import com.lorrotec.d2h.fragments.SavedVoucherFragment;
import com.lorrotec.d2h.interfaces.ApiResponseListener;
import com.lorrotec.d2h.utils.ApiCall;
import com.lorrotec.d2h.utils.ApiConstants;
import com.lorrotec.d2h.utils.AppSharedPrefrence;
import com.lorrotec.d2h.utils.AppUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page 0 adds a voucher code for this device; page 1 is SavedVoucherFragment, shown first.
 */
public class MyVouchersActivity extends AppCompatActivity implements ApiResponseListener {
    private View lin_add_voucher, voucher_container;
    private EditText et_voucher_code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_vouchers);
        lin_add_voucher = findViewById(R.id.lin_add_voucher);
        voucher_container = findViewById(R.id.voucher_container);
        et_voucher_code = (EditText) findViewById(R.id.et_voucher_code);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("My Vouchers");
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.drawable.back1);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tv_voucher_faq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MyVouchersActivity.this, VoucherFAQActivity.class));
            }
        });
        findViewById(R.id.bt_apply_voucher).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addVoucher();
            }
        });
        // Starting on the saved list also attaches the first SavedVoucherFragment.
        setFragmentPosition(1);
    }

    /**
     * 0 shows the add-voucher page; any other position shows the saved vouchers, fetched again.
     */
    public void setFragmentPosition(int position) {
        // Position 0 shows lin_add_voucher and hides voucher_container, and 1 or any other value
        // does the reverse.
        lin_add_voucher.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        voucher_container.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        // A new fragment instance replaces the old one each time, so returning to the list reloads
        // it. commitAllowingStateLoss lets this run from a network callback even after the state
        // has been saved.
        if (position != 0)
            getSupportFragmentManager().beginTransaction().replace(R.id.voucher_container, new SavedVoucherFragment()).commitAllowingStateLoss();
    }

    private void addVoucher() {
        String code = et_voucher_code.getText().toString().trim();
        // The keyboard is hidden before the empty check, so it closes even when only the toast
        // follows.
        AppUtils.hideKeyBoard(this);
        // Because the code was trimmed, a code of only spaces counts as empty.
        if (code.equals("")) {
            AppUtils.showToast(this, "Please enter voucher code");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("voucher_code", code);
        // The same id SavedVoucherFragment lists the vouchers by.
        params.put("device_id", AppUtils.getDeviceId(this));

        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("appinventiv", "digivive");
        // The session id stored at OTP verification is sent as the authorization header.
        headerMap.put("authorization", AppSharedPrefrence.getString(this, AppSharedPrefrence.PREF_KEY.OTP_SESSION_ID));
        ApiCall.getInstance().makePostRequest(this, ApiConstants.API_ADDRESS.ADD_VOUCHER.path, params, headerMap, this, "voucher", 1);
    }

    @Override
    public void onResponse(String response, int requestCode) {
        if (isFinishing())
            return;
        try {
            JSONObject jsonObject = new JSONObject(response);
            // The server's message is toasted whether or not the voucher was accepted.
            AppUtils.showToast(this, jsonObject.getString("error_string"));
            // Only on success is the field cleared and the saved list shown again. On failure the
            // form stays open with the typed code.
            if (jsonObject.getString("error_code").equals("200")) {
                et_voucher_code.setText("");
                setFragmentPosition(1);
            }
        } catch (JSONException e) {
            // A malformed reply is only logged, and the user sees no message.
            e.printStackTrace();
        }
    }

    @Override
    public void onError(String error, int requestCode) {
        if (!isFinishing())
            AppUtils.showToast(this, error);
    }
}
