/*
 * Loads the packs for one charge code from the server and shows them in a grid of packs with no
 * group, plus one titled two-column grid per group, inside a host that must be a
 * SelectPackActivity. onCreateView starts the request, and onResponse parses it and builds the
 * adapters. The parsed model and the chosen pack are kept on the host activity, which the payment
 * step reads later. The notify methods keep only one selection across all grids, and
 * openPaymentOption moves on to SelectPaymentOption for the host's current packModel.
 */
package com.lorrotec.d2h.payment.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorrotec.d2h.R;
import com.lorrotec.d2h.interfaces.ApiResponseListener;
import com.lorrotec.d2h.models.PackModel;
import com.lorrotec.d2h.models.PackResponseModel;
import com.lorrotec.d2h.models.Product;
import com.lorrotec.d2h.payment.SelectPackActivity;
import com.lorrotec.d2h.payment.adapter.GroupPackGridAdapter;
import com.lorrotec.d2h.payment.adapter.PackGridAdapter;
import com.lorrotec.d2h.utils.ApiCall;
import com.lorrotec.d2h.utils.ApiConstants;
import com.lorrotec.d2h.utils.AppConstants;
import com.lorrotec.d2h.utils.AppSharedPrefrence;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A simple {@link Fragment} subclass.
 */
public class SelectPackFragment extends Fragment implements ApiResponseListener {
    private View rootView;
    private GridView gridView;
    private PackGridAdapter packGridAdapter;
    private GroupPackGridAdapter groupPackGridAdapter;
    private List<GroupPackGridAdapter> groupPackGridAdapters;
    private TextView emptyText, tv_access_label, tv_offer;

    private LinearLayout lin_grid;
    private Activity activity;
    public int position;

    PackResponseModel packResponseModel;
    public Product selectPayment;
    public Boolean isGoogle = false;
    public ArrayList<String> skuList = new ArrayList<>();
    public ArrayList<String> validity = new ArrayList<>();

    private String pack_id, charge_code;

    private ProgressBar bar;

    public SelectPackFragment() {
    }

    /**
     * charge_code becomes the "code" parameter of the pack request; pack_id is only stored.
     */
    public SelectPackFragment(String pack_id, String charge_code) {
        this.charge_code = charge_code;
        this.pack_id = pack_id;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.payment__fragment_select_pack, container, false);
        gridView = (GridView) rootView.findViewById(R.id.gv_packs);
        emptyText = (TextView) rootView.findViewById(R.id.emptyText);
        tv_access_label = (TextView) rootView.findViewById(R.id.tv_access_label);
        lin_grid = (LinearLayout) rootView.findViewById(R.id.lin_grid);
        bar = rootView.findViewById(R.id.bar);
        tv_offer = (TextView) rootView.findViewById(R.id.tv_offer);
        activity = getActivity();
        ((SelectPackActivity) activity).setTitle("Select a pack");
        hitGetPackForCodeService();
        return rootView;
    }

    /**
     * Shows the host's progress dialog and clears its packModel, so a pick from an earlier load
     * cannot reach the payment step, then posts the catalogue and charge code with request code 1;
     * the result comes back through onResponse or onError.
     */
    public void hitGetPackForCodeService() {
        ((SelectPackActivity) activity).mProgressDialog.show();
        ((SelectPackActivity) activity).packModel = null;
        HashMap<String, String> paramsHashMap = new HashMap<>();
        paramsHashMap.put("catlogue", AppConstants.catlogue);
        paramsHashMap.put("code", charge_code);

        Map<String, String> headers = new HashMap<>();
        headers.put("appinventiv", "streamvendor");
        // The session id saved after OTP login is sent as the authorization header.
        headers.put("authorization", AppSharedPrefrence.getString(activity, AppSharedPrefrence.PREF_KEY.OTP_SESSION_ID));

        ApiCall.getInstance().makePostRequest(activity, ApiConstants.API_ADDRESS.GETPACKS.path,
                paramsHashMap, headers, this, "getPack", 1);
    }

    @Override
    public void onResponse(String response, int requestCode) {
        // Network callbacks can arrive after the fragment is detached or the activity is closing,
        // when the views and resources below may no longer be usable.
        if (!isAdded() || activity.isFinishing())
            return;
        bar.setVisibility(View.GONE);
        ((SelectPackActivity) activity).mProgressDialog.dismiss();
        try {
            packResponseModel = new ObjectMapper().readValue(response, PackResponseModel.class);
            ((SelectPackActivity) activity).packResponseModel = packResponseModel;
            tv_offer.setText(packResponseModel.offer);
            tv_access_label.setText(packResponseModel.access_label);
            // Packs without a group fill gv_packs; each group gets its own titled grid in lin_grid.
            List<PackModel> packs = new ArrayList<>();
            // A LinkedHashMap keeps groups in the order they first appear; for example, results A
            // (no group), B (g1), C (g2), D (g1) give packs [A], g1 [B, D] and g2 [C].
            Map<String, List<PackModel>> groups = new LinkedHashMap<>();
            for (PackModel pack : packResponseModel.result) {
                if (pack.PM_GROUP == null || pack.PM_GROUP.equals(""))
                    packs.add(pack);
                else if (groups.containsKey(pack.PM_GROUP))
                    groups.get(pack.PM_GROUP).add(pack);
                else
                    groups.put(pack.PM_GROUP, new ArrayList<>(Collections.singletonList(pack)));
            }
            packGridAdapter = new PackGridAdapter(activity, this, packs);
            gridView.setAdapter(packGridAdapter);
            groupPackGridAdapters = new ArrayList<>();
            for (Map.Entry<String, List<PackModel>> group : groups.entrySet()) {
                TextView title = new TextView(activity);
                title.setText(group.getKey());
                title.setTextColor(getResources().getColor(R.color.pay_text));
                lin_grid.addView(title);
                GridView grid = new GridView(activity);
                grid.setNumColumns(2);
                // The adapter's index is its position in groupPackGridAdapters, which is the index
                // notifyPackGridAdapter skips.
                groupPackGridAdapter = new GroupPackGridAdapter(activity, this, group.getValue(), groupPackGridAdapters.size());
                groupPackGridAdapters.add(groupPackGridAdapter);
                grid.setAdapter(groupPackGridAdapter);
                lin_grid.addView(grid);
            }
            // The empty text depends on the whole result, so it stays hidden when every pack
            // belongs to a group.
            emptyText.setVisibility(packResponseModel.result.isEmpty() ? View.VISIBLE : View.GONE);
        } catch (IOException e) {
            e.printStackTrace();
            // A response that cannot be parsed is treated like an empty pack list.
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onError(String error, int requestCode) {
        if (!isAdded() || activity.isFinishing())
            return;

        // Only the pack request, code 1, updates the screen; errors with other codes are ignored.
        if (requestCode == 1) {
            bar.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            ((SelectPackActivity) activity).mProgressDialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Clears the selection in the ungrouped grid and in every group grid except the one at index
     * postion. For example, with groups 0, 1 and 2 and postion 1, groups 0 and 2 are cleared and
     * group 1 keeps its pick. An index outside the list clears all groups.
     */
    public void notifyPackGridAdapter(int postion) {
        if (packGridAdapter != null) {
            packGridAdapter.mSelected = -1;
            packGridAdapter.notifyDataSetChanged();
        }
        // groupPackGridAdapter is set only once a group grid has been built, so this skips the
        // loop when the response had no groups.
        if (groupPackGridAdapter != null) {
            for (int i = 0; i < groupPackGridAdapters.size(); i++) {
                if (i != postion) {
                    groupPackGridAdapters.get(i).mGroupSelected = -1;
                    groupPackGridAdapters.get(i).notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Clears the selection in every group grid but leaves the ungrouped grid as it is.
     */
    public void notifyGroupPackGridAdapter() {
        if (groupPackGridAdapter != null) {
            for (int i = 0; i < groupPackGridAdapters.size(); i++) {
                groupPackGridAdapters.get(i).mGroupSelected = -1;
                groupPackGridAdapters.get(i).notifyDataSetChanged();
            }
        }
    }

    /**
     * Swaps in the payment step for the host's current packModel and adds it to the back stack, so
     * Back returns to this pack list.
     */
    public void openPaymentOption() {
        getFragmentManager().beginTransaction().replace(R.id.pack_fragment_container,
                new SelectPaymentOption(activity, ((SelectPackActivity) activity).packModel)).addToBackStack(null).commit();
    }


    /**
     * Builds a pack list from store products and publishes it on the host activity without
     * touching the grids.
     */
    public void showOutsideIndiaGooglePacks(ArrayList<Product> productArrayList) {
        packResponseModel = new PackResponseModel();
        PackModel packModel = new PackModel();
        packResponseModel.result.add(packModel);
        // Slot 0 of the result is left as null, so the product packs start at index 1.
        packResponseModel.result.set(0, null);
        // When the first product id contains "monthly", the order is reversed before the packs are
        // built.
        if (productArrayList.size() > 0 && productArrayList.get(0).getProductId().contains("monthly"))
            Collections.reverse(productArrayList);
        for (int i = 0; i < productArrayList.size(); i++) {
            PackModel packModel1 = new PackModel();
            // Every pack built here gets charge code PK481, which SelectPaymentOption's continue
            // button skips.
            packModel1.PM_CHARGECODE = "PK481";
            packModel1.PM_PRICE = productArrayList.get(i).getPrice();
            packResponseModel.result.add(packModel1);
        }
        if (packResponseModel != null && packResponseModel.result.size() > 0) {
            ((SelectPackActivity) activity).packResponseModel = packResponseModel;
        }
    }
}
