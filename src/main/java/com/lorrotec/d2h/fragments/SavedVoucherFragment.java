/*
 * Loads the vouchers saved for this device and shows them in a list, or shows an empty panel with
 * an underlined "Add vouchers here now" link. onCreateView binds the views and then starts a GET
 * request. The request sends the device id as a parameter and the stored session id as the
 * authorization header, with this fragment as the listener. onResponse parses the body into
 * AllVoucherResponseModel and picks the list panel or the empty panel. onError and parse failures
 * show the empty panel. Both callbacks return early once the host is finishing or the fragment is
 * detached.
 */
package com.lorrotec.d2h.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorrotec.d2h.R;
import com.lorrotec.d2h.activities.MyVouchersActivity;
import com.lorrotec.d2h.adapters.SelectionVoucherAdapter;
import com.lorrotec.d2h.interfaces.ApiResponseListener;
import com.lorrotec.d2h.models.AllVoucherResponseModel;
import com.lorrotec.d2h.utils.ApiCall;
import com.lorrotec.d2h.utils.ApiConstants;
import com.lorrotec.d2h.utils.AppSharedPrefrence;
import com.lorrotec.d2h.utils.AppUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SavedVoucherFragment extends Fragment implements ApiResponseListener {
    private ListView lv_voucher;
    private Button bt_back;
    private TextView tv_code,tv_till,tv_add_voucher;
    private ProgressBar bar;
    /**
     * Host activity, cached in onCreateView; the request and both callbacks use it as their
     * context.
     */
    private Activity activity;
    private RelativeLayout rel_voucher,rel_empty;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =inflater.inflate(R.layout.fragment_saved_vouchers,container,false);
        activity=getActivity();
        lv_voucher=(ListView)view.findViewById(R.id.lv_voucher);
        bt_back=(Button)view.findViewById(R.id.bt_back);
        rel_voucher=(RelativeLayout)view.findViewById(R.id.rel_saved);
        rel_empty=(RelativeLayout)view.findViewById(R.id.rel_empty) ;
        tv_add_voucher=(TextView)view.findViewById(R.id.tv_add_voucher);
        tv_code=(TextView)view.findViewById(R.id.tv_code);
        tv_till=(TextView)view.findViewById(R.id.tv_till);
        SpannableString content = new SpannableString("Add vouchers here now");
        // Underlines the whole text, from index 0 to its length; the two labels below are built
        // the same way.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        tv_add_voucher.setText(content);
        SpannableString content1 = new SpannableString("VOUCHER CODE");
        content1.setSpan(new UnderlineSpan(), 0, content1.length(), 0);
        tv_code.setText(content1);
        SpannableString content2 = new SpannableString("VALID TILL");
        content2.setSpan(new UnderlineSpan(), 0, content2.length(), 0);
        tv_till.setText(content2);
        bar=(ProgressBar)view.findViewById(R.id.bar);
        // Must run after bar is bound on the line above, because getSavedVouchers makes bar
        // visible at once.
        getSavedVouchers();
        bt_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back closes the whole host activity, not just this fragment.
                getActivity().finish();

            }
        });
        // The cast needs the host to be MyVouchersActivity; position 0 is then passed to its
        // setFragmentPosition.
        tv_add_voucher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MyVouchersActivity)activity).setFragmentPosition(0);


            }
        });
        return view;
    }

    public void  getSavedVouchers(){
        bar.setVisibility(View.VISIBLE);
        HashMap<String, String> params = new HashMap<>();
        params.put("device_id", AppUtils.getDeviceId(activity));

        Map<String, String> headRequest = new HashMap<>();
        headRequest.put("appinventiv", "digivive");
        headRequest.put("authorization", AppSharedPrefrence.getString(activity, AppSharedPrefrence.PREF_KEY.OTP_SESSION_ID));
        // Uses request code 1 and the tag "voucher"; neither callback checks the code, since this
        // fragment sends only this one request.
        ApiCall.getInstance().makeGetRequest(activity, ApiConstants.API_ADDRESS.SAVEDVOUCHERS.path, params, headRequest, this, "voucher", 1);

    }

    @Override
    public void onResponse(String response, int requestCode) throws IOException {
        // The answer can arrive after the user has left, so views are touched only while the host
        // is alive and this fragment is attached.
        if (activity.isFinishing() || !isAdded()) {
            return;
        }

        bar.setVisibility(View.GONE);
        ObjectMapper objectMapper=new ObjectMapper();
        try {
            AllVoucherResponseModel allvoucherResponsemodel=objectMapper.readValue(response,AllVoucherResponseModel.class);
            // If error_code is anything other than 200, neither panel changes; only the progress
            // bar is hidden.
            if(allvoucherResponsemodel.error_code==200){
                // A list with one or more entries shows the list panel. An empty list shows the
                // empty panel instead.
                if(allvoucherResponsemodel.result.size()>0){
                    rel_empty.setVisibility(View.GONE);
                    rel_voucher.setVisibility(View.VISIBLE);
                    SelectionVoucherAdapter adapter=new SelectionVoucherAdapter(allvoucherResponsemodel.result,activity);
                    lv_voucher.setAdapter(adapter);
                }
                else {
                    rel_empty.setVisibility(View.VISIBLE);
                    rel_voucher.setVisibility(View.GONE);

                }
            }
        }
        catch (Exception e){
            // A body that fails to parse shows the empty panel, as a failed request does.
            e.printStackTrace();
            rel_empty.setVisibility(View.VISIBLE);
            rel_voucher.setVisibility(View.GONE);
        }

    }

    @Override
    public void onError(String error, int requestCode) {
        if (activity.isFinishing() || !isAdded()) {
            return;
        }
        bar.setVisibility(View.GONE);
        rel_empty.setVisibility(View.VISIBLE);
        rel_voucher.setVisibility(View.GONE);

    }
}
