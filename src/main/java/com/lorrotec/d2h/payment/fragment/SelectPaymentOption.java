/*
 * Shows the payment options for one pack, applies an optional percentage coupon, and then asks the
 * server for a purchase URL, which opens in PackPurchaseWebViewActivity. The pack and context come
 * from the constructor, while packId is public and is never set in this class. finalPrice starts
 * at the pack price and is changed by a successful coupon or by setFinalPrice. The coupon request
 * (code 3) and the purchase request (code 2) share onResponse and onError, and only code 3 changes
 * the coupon views. Starting the purchase closes the host SelectPackActivity.
 */
package com.lorrotec.d2h.payment.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorrotec.d2h.R;
import com.lorrotec.d2h.adapters.PaymentOptionAdapter;
import com.lorrotec.d2h.interfaces.ApiResponseListener;
import com.lorrotec.d2h.models.PackModel;
import com.lorrotec.d2h.payment.EnterCouponActivity;
import com.lorrotec.d2h.payment.PackPurchaseWebViewActivity;
import com.lorrotec.d2h.payment.SelectPackActivity;
import com.lorrotec.d2h.utils.ApiCall;
import com.lorrotec.d2h.utils.ApiConstants;
import com.lorrotec.d2h.utils.AppSharedPrefrence;
import com.lorrotec.d2h.utils.AppUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class SelectPaymentOption extends Fragment implements ApiResponseListener {
    public String packId, finalPrice;
    private Activity activity;
    private View rootView;
    public int position = 0;
    private ListView mListView;
    private PackModel packModel;
    private Button btn_continue;
    private ImageView btn_reedem;
    private TextView tv_coupon, tv_applied, tv_discount, tv_percentage, tv_price, tv_total, tv_validity, tv_coupon_failed, et_coupun;
    private String couponCode, coupenId, discountedPrice;
    private ProgressBar bar;
    private Context context;
    private ScrollView scrollView;
    private LinearLayout rel_coupon_applied, ll_coupon_code;

    public SelectPaymentOption() {

    }

    /**
     * The no-argument constructor leaves context and packModel null, and onCreateView's calls then
     * throw inside its try block.
     */
    public SelectPaymentOption(Context context, PackModel packModel) {
        this.packModel = packModel;
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.payment_selcet_option, container, false);
        activity = getActivity();
        initializeUI();
        // Any exception in this block is only logged, and the view is returned without the
        // continue and redeem listeners.
        try {
            ((SelectPackActivity) activity).setTitle("Select payment option");
            btn_continue.setText(context.getResources().getString(R.string.pay) + " " + packModel.PM_PRICE);
            mListView.setAdapter(new PaymentOptionAdapter(context, this, packModel));
            finalPrice = packModel.PM_PRICE;
            // The redeem icon resets the coupon field to its prompt and hides the failure message
            // and the icon itself.
            btn_reedem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    et_coupun.setText("Enter Coupon Code");
                    tv_coupon_failed.setVisibility(View.GONE);
                    btn_reedem.setVisibility(View.GONE);
                }
            });
            btn_continue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Packs with charge code PK481, ignoring case, do nothing on continue; with no
                    // packId the user is asked to choose a payment type first.
                    if (!"PK481".equalsIgnoreCase(packId)) {
                        if (packId != null)
                            hitGetPackPurchaseURL();
                        else
                            AppUtils.showToast(context, "Please select payment type");
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;
    }


    private void initializeUI() {
        bar = rootView.findViewById(R.id.bar);
        scrollView = rootView.findViewById(R.id.scroll);
        mListView = rootView.findViewById(R.id.lv_payment_option);
        btn_continue = rootView.findViewById(R.id.btn_continue);
        btn_reedem = rootView.findViewById(R.id.btn_reedem);
        tv_coupon_failed = rootView.findViewById(R.id.tv_coupon_failed);
        tv_coupon = rootView.findViewById(R.id.tv_coupon);
        tv_applied = rootView.findViewById(R.id.tv_applied);
        tv_discount = rootView.findViewById(R.id.tv_discount);
        tv_percentage = rootView.findViewById(R.id.tv_percentage);
        tv_price = rootView.findViewById(R.id.tv_price);
        tv_total = rootView.findViewById(R.id.tv_total);
        tv_validity = rootView.findViewById(R.id.tv_validity);
        et_coupun = rootView.findViewById(R.id.et_coupon);
        rel_coupon_applied = rootView.findViewById(R.id.rel_coupon);
        ll_coupon_code = rootView.findViewById(R.id.ll_coupon_code);
        et_coupun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyBoard(activity);
                Intent intent = new Intent(activity, EnterCouponActivity.class);
                // The request is started on the activity, so its result with code 12321 goes to
                // the host activity's onActivityResult, not this fragment's.
                activity.startActivityForResult(intent, 12321);
            }
        });
    }

    /**
     * Sends the amount to charge (finalPrice, discounted if a coupon was applied) along with the
     * original price, validity and pack code, using request code 2.
     */
    public void hitGetPackPurchaseURL() {
        HashMap<String, String> paramsHashMap = new HashMap<>();
        paramsHashMap.put("amount", finalPrice);
        paramsHashMap.put("ActualAmount", packModel.PM_PRICE);
        paramsHashMap.put("validity", packModel.PM_VALIDITY);
        paramsHashMap.put("pack_code", packId);
        // couponCode is set as soon as a coupon is tried, so a rejected code is still sent here.
        if (couponCode != null)
            paramsHashMap.put("coupen_name", couponCode);

        Map<String, String> headers = new HashMap<>();
        headers.put("appinventiv", "streamvendor");
        headers.put("authorization", AppSharedPrefrence.getString(context, AppSharedPrefrence.PREF_KEY.OTP_SESSION_ID));

        ApiCall.getInstance().makeGetRequest(context, ApiConstants.API_ADDRESS.PURCHASE_URL.path,
                paramsHashMap, headers, this, "getPack", 2);
    }

    /**
     * Stores the code before the request so that both callbacks can show it, then asks the server
     * to validate it against the pack code and validity with request code 3.
     */
    public void hitApplyCouponService(String coupenCode) {
        bar.setVisibility(View.VISIBLE);
        this.couponCode = coupenCode;
        HashMap<String, String> paramsHashMap = new HashMap<>();
        paramsHashMap.put("coupen", couponCode);
        paramsHashMap.put("validity", packModel.PM_VALIDITY);
        paramsHashMap.put("pack_code", packId);

        Map<String, String> headers = new HashMap<>();
        headers.put("appinventiv", "streamvendor");
        headers.put("authorization", AppSharedPrefrence.getString(context, AppSharedPrefrence.PREF_KEY.OTP_SESSION_ID));

        ApiCall.getInstance().makeGetRequest(context, ApiConstants.API_ADDRESS.COUPON_URL.path,
                paramsHashMap, headers, this, "getPack", 3);
    }

    @Override
    public void onResponse(String response, int requestCode) throws IOException {
        // Skips late callbacks that arrive once the fragment is detached or the activity is
        // finishing.
        if (activity.isFinishing() || !isAdded())
            return;
        bar.setVisibility(View.GONE);
        // Code 3 is the coupon check; any other code is handled as the purchase URL response.
        if (requestCode == 3) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // error_code is compared as the string "200", ignoring case; any other value shows
                // the server's error_string as a failed coupon.
                if (jsonObject.getString("error_code").equalsIgnoreCase("200")) {
                    String discount = jsonObject.getJSONObject("result").getString("discount");
                    coupenId = jsonObject.getJSONObject("result").getString("coupen_id");
                    // The discount is always taken off the original PM_PRICE, so a second coupon
                    // replaces the first instead of stacking. A non-integer price or discount
                    // throws here, and the catch below leaves the views unchanged.
                    calculation(packModel.PM_PRICE, discount);
                    rel_coupon_applied.setVisibility(View.VISIBLE);
                    ll_coupon_code.setVisibility(View.GONE);
                    btn_reedem.setVisibility(View.GONE);
                    tv_coupon_failed.setVisibility(View.GONE);
                    tv_coupon.setText(couponCode);
                    tv_applied.setText("Coupon applied (" + couponCode + ")");
                    tv_percentage.setText(discount + "%");
                    tv_validity.setText(packModel.PM_VALIDITY + " days subscription");
                    tv_price.setText(context.getResources().getString(R.string.Rs) + " " + packModel.PM_PRICE);
                    tv_total.setText(context.getResources().getString(R.string.Rs) + " " + finalPrice);
                    tv_discount.setText(context.getResources().getString(R.string.Rs) + " " + discountedPrice);
                    btn_continue.setText(context.getResources().getString(R.string.pay) + " " + finalPrice);
                    btn_reedem.setImageDrawable(activity.getResources().getDrawable(R.drawable.tick));
                    scrollView.setVisibility(View.VISIBLE);

                } else {
                    scrollView.setVisibility(View.GONE);
                    et_coupun.setText(couponCode);
                    rel_coupon_applied.setVisibility(View.GONE);
                    ll_coupon_code.setVisibility(View.VISIBLE);
                    btn_reedem.setVisibility(View.VISIBLE);
                    tv_coupon_failed.setVisibility(View.VISIBLE);
                    tv_coupon_failed.setText(jsonObject.getString("error_string"));
                    btn_reedem.setImageDrawable(activity.getResources().getDrawable(R.drawable.red_cross));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // A purchase response other than 200 is ignored, and the user stays on this
                // screen.
                if (jsonObject.getString("error_code").equalsIgnoreCase("200")) {
                    String url = jsonObject.getString("result");
                    Intent intent = new Intent(activity, PackPurchaseWebViewActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                    ((SelectPackActivity) context).finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onError(String error, int requestCode) {
        if (activity.isFinishing() || !isAdded())
            return;
        bar.setVisibility(View.GONE);
        // Only a failed coupon check updates the views; a failed purchase request only hides the
        // progress bar.
        if (requestCode == 3) {
            et_coupun.setText(couponCode);
            rel_coupon_applied.setVisibility(View.GONE);
            ll_coupon_code.setVisibility(View.VISIBLE);
            btn_reedem.setVisibility(View.VISIBLE);
            tv_coupon_failed.setVisibility(View.VISIBLE);
            btn_reedem.setImageDrawable(activity.getResources().getDrawable(R.drawable.red_cross));
        }
    }

    /**
     * Hides every coupon view, including the price summary.
     */
    public void hideCouponUi() {
        rel_coupon_applied.setVisibility(View.GONE);
        btn_reedem.setVisibility(View.GONE);
        ll_coupon_code.setVisibility(View.GONE);
        scrollView.setVisibility(View.GONE);
    }

    /**
     * Shows an empty coupon field and hides the applied panel and summary; finalPrice is left as
     * it was.
     */
    public void showCouponUi() {
        btn_reedem.setVisibility(View.GONE);
        rel_coupon_applied.setVisibility(View.GONE);
        ll_coupon_code.setVisibility(View.VISIBLE);
        tv_coupon_failed.setVisibility(View.GONE);
        scrollView.setVisibility(View.GONE);
        et_coupun.setText("");
    }

    /**
     * Uses whole numbers: the discount is price times percent divided by 100, rounded down. For
     * example, price 499 and 10 percent give 4990 / 100 = 49 off, so finalPrice is 450.
     */
    private void calculation(String finalPrice, String discountPer) {

        discountedPrice = String.valueOf((Integer.parseInt(finalPrice) * Integer.parseInt(discountPer)) / 100);
        this.finalPrice = String.valueOf(Integer.parseInt(finalPrice) - Integer.parseInt(discountedPrice));
    }

    /**
     * Changes both the amount sent with the purchase and the button label, so it can only run
     * after onCreateView has set btn_continue.
     */
    public void setFinalPrice(String finalPrice) {
        this.finalPrice = finalPrice;
        btn_continue.setText(context.getResources().getString(R.string.pay) + " " + this.finalPrice);
    }
}
