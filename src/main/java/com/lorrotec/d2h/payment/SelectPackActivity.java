/*
 * Lists the operator's purchasable packs and buys the one the user confirms. onCreate shows a
 * blocking progress dialog and posts the pack-list request (code 1), and onResponse fills
 * packTypeList and the ListView from its reply. Tapping a row stores its index and asks for
 * confirmation. Ok posts the purchase request (code 2), whose raw reply goes to
 * LorrotecMessageActivity before this screen closes. Coupon results arriving here are forwarded to
 * a SelectPaymentOption fragment in pack_fragment_container.
 */
package com.lorrotec.d2h.payment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorrotec.d2h.R;
import com.lorrotec.d2h.activities.LorrotecMessageActivity;
import com.lorrotec.d2h.adapters.LorrotecPackAdapter;
import com.lorrotec.d2h.firebase.FirebaseTracker;
import com.lorrotec.d2h.interfaces.ApiResponseListener;
import com.lorrotec.d2h.models.PackModel;
import com.lorrotec.d2h.models.PackResponseModel;
import com.lorrotec.d2h.models.PackType;
import com.lorrotec.d2h.payment.fragment.SelectPackFragment;
import com.lorrotec.d2h.payment.fragment.SelectPaymentOption;
import com.lorrotec.d2h.utils.ApiCall;
import com.lorrotec.d2h.utils.ApiConstants;
import com.lorrotec.d2h.utils.AppConstants;
import com.lorrotec.d2h.utils.AppSharedPrefrence;
import com.lorrotec.d2h.utils.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SelectPackActivity extends AppCompatActivity implements ApiResponseListener {
    public PackModel packModel;
    public ArrayList<String> validity;
    public String pack_id;
    ListView packListView;
    public String charge_code;
    public String from;
    public PackResponseModel packResponseModel;
    public List<PackModel> record = new ArrayList<PackModel>();
    public Boolean isJunotelUser = false;
    public ProgressDialog mProgressDialog;
    private Toolbar toolbar;
    private TextView tv_title;
    /**
     * Replaced by the parsed list on a successful code-1 reply; both row clicks and
     * purchaseLorrotecPack index into it.
     */
    private List<PackType> packTypeList = new ArrayList<PackType>();
    /**
     * Index of the tapped row, read later by purchaseLorrotecPack when Ok is pressed; it starts at
     * 0.
     */
    int listSelectedItem = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        packListView = (ListView) findViewById(R.id.packListView);

        // Non-cancelable, so the user cannot close it while the list loads; onResponse, onError
        // and onPause dismiss it.
        mProgressDialog = new ProgressDialog(this, R.style.LorrotecDialogStyle);
        mProgressDialog.setMessage("Please wait...");
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();


        // The intent must carry extras, since a null bundle throws here; FROM, packs and
        // charge_code each read as null when absent.
        Bundle bundle = getIntent().getExtras();

        from = bundle.getString("FROM");
        pack_id = bundle.getString("packs");
        charge_code = bundle.getString("charge_code");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tv_title = (TextView) toolbar.findViewById(R.id.tv_screen_title);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
        }
        toolbar.setNavigationIcon(R.drawable.back1);
        toolbar.setTitleTextColor(getResources().getColor(R.color.color_lorrotec));
        toolbar.setTitle("Select a pack");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppUtils.hideKeyBoard(SelectPackActivity.this);
                finish();
            }
        });


        packListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long arg3) {
                listSelectedItem = position;

                confermPackPurchased(packTypeList.get(listSelectedItem));

            }
        });

        getLorrotecPackFromServer();
        // Started for a title (charge_code): its packs show below the operator packs.
        if (charge_code != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.pack_fragment_container, new SelectPackFragment(pack_id, charge_code)).commit();
        }

        FirebaseTracker.getInstance(this).trackScreenView("Lorrotec Select Pack");

    }


    /**
     * Titles the dialog with price and duration, so packprice 199 and packduration "30 days" give
     * "₹199/30 days". Ok reshows the progress dialog, posts the purchase and tracks it; Cancel
     * only closes the dialog.
     */
    private void confermPackPurchased(final PackType pack) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.LorrotecDialogStyle);
        builder.setTitle("₹" + pack.packprice + "/" + pack.packduration);
        builder.setMessage(pack.packdes);
        builder.setCancelable(false);

        builder.setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        mProgressDialog.show();

                        // Reads the pack through listSelectedItem, not the pack argument; both
                        // name the same row unless packTypeList is replaced in between.
                        purchaseLorrotecPack();

                        // Tracked as soon as the request is sent, whether or not the purchase
                        // later succeeds.
                        FirebaseTracker.getInstance(SelectPackActivity.this).trackPackPurchase(pack.packcode, pack.packtitle, pack.packprice, pack.packduration);

                    }
                });

        builder.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the dialog whenever the screen leaves the foreground; the later dismiss calls in
        // onResponse and onError have no effect on a dialog that is not showing.
        mProgressDialog.dismiss();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The coupon typed in EnterCouponActivity (started by SelectPaymentOption through this activity).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The coupon is forwarded only if the container currently holds a SelectPaymentOption;
        // while SelectPackFragment is there, the result is dropped.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.pack_fragment_container);
        if (requestCode == 12321 && resultCode == RESULT_OK && fragment instanceof SelectPaymentOption)
            ((SelectPaymentOption) fragment).hitApplyCouponService(data.getStringExtra("code"));
    }

    /**
     * Overloads Activity.setTitle(CharSequence): String arguments resolve here and write to the
     * toolbar's tv_screen_title view.
     */
    public void setTitle(String titleText) {

        tv_title.setText(titleText);

    }

    private void purchaseLorrotecPack() {

        Map<String, String> params = new HashMap<>();
        params.put("crnnumber", AppSharedPrefrence.getString(this, AppSharedPrefrence.PREF_KEY.CRN_NUMBER));
        params.put("packcode", packTypeList.get(listSelectedItem).packcode);

        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("appinventiv", "digivive");
        headerMap.put("authorization", AppSharedPrefrence.getString(this, AppSharedPrefrence.PREF_KEY.OTP_SESSION_ID));

        // Request code 2 routes the reply to the purchase branch of onResponse.
        ApiCall.getInstance().makePostRequest(this, ApiConstants.API_ADDRESS.PURCHASE_LORROTEC_PACK.path, params, headerMap, this, "sendPurchaseInfo", 2);
    }

    private void getLorrotecPackFromServer() {

        Map<String, String> params = new HashMap<>();
        // AppConstants.catName is appended directly to the device id, with no separator.
        params.put("device_id", AppUtils.getDeviceId(this) + AppConstants.catName);
        params.put("crnnumber", AppSharedPrefrence.getString(this, AppSharedPrefrence.PREF_KEY.CRN_NUMBER));
        params.put("email", AppUtils.getEmail(this));

        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("appinventiv", "digivive");
        headerMap.put("authorization", AppSharedPrefrence.getString(this, AppSharedPrefrence.PREF_KEY.OTP_SESSION_ID));

        // Request code 1 routes the reply to the pack-list branch, or to finish() in onError.
        ApiCall.getInstance().makePostRequest(this, ApiConstants.API_ADDRESS.GET_LORROTEC_PACKS.path, params, headerMap, this, "sendPurchaseInfo", 1);

    }

    @Override
    public void onResponse(String response, int requestCode) throws IOException {
        {
            mProgressDialog.dismiss();

            if (requestCode == 1) {

                try {

                    JSONObject jsonObject = new JSONObject(response);
                    // Compared as text, so the list is shown only for "200"; any other code leaves
                    // it empty without a message.
                    String errorCode = jsonObject.getString("error_code");


                    if (errorCode.equals("200")) {


                        PackModel res = new ObjectMapper().readValue(response, PackModel.class);
                        packTypeList = res.result.packdetails;

                        LorrotecPackAdapter adapater = new LorrotecPackAdapter(SelectPackActivity.this, packTypeList);
                        packListView.setAdapter(adapater);


                    }




                } catch (Exception e) {

                    e.printStackTrace();
                }
            }


            else if (requestCode == 2) {
                try {
                    JSONObject jsonObject = new JSONObject(response);


                    // Whatever the error_code, the whole reply goes to LorrotecMessageActivity as
                    // JSON_STRING; a missing key throws here and nothing is shown.
                    String errorCode = jsonObject.getString("error_code");



                    Intent data = new Intent(this, LorrotecMessageActivity.class);
                    data.putExtra("JSON_STRING", response);
                    data.putExtra("FROM", "SelectPackActivity");
                    startActivity(data);
                    // Closes this screen, so going back from the message screen does not return
                    // here.
                    finish();


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onError(String error, int requestCode) {
        mProgressDialog.dismiss();
        // Only a failed list request closes the screen; a failed purchase leaves the list for
        // another try.
        if (requestCode == 1) {
            finish();
        }

    }
}
