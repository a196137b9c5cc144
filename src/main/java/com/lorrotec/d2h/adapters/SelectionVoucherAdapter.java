/*
 * Holds the caller's voucher list and builds rows on demand: row_selection_voucher is inflated
 * only when no recycled view is passed in, and both text views are filled on every call.
 */
package com.lorrotec.d2h.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrotec.d2h.R;
import com.lorrotec.d2h.models.AllVoucherResponseModel;

import java.util.List;

/**
 * One row per saved voucher: its code and the date it is valid till.
 */
public class SelectionVoucherAdapter extends BaseAdapter {
    private List<AllVoucherResponseModel.Voucher> voucherList;
    private Activity activity;

    public SelectionVoucherAdapter(List<AllVoucherResponseModel.Voucher> voucherList, Activity activity) {
        this.voucherList = voucherList;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // The list must not be null; there is no check here.
        return voucherList.size();
    }

    @Override
    public Object getItem(int position) {
        return voucherList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The passed view is reused when present, and the text is set either way, so a recycled
        // row never keeps the previous voucher's code or date.
        if (view == null)
            view = activity.getLayoutInflater().inflate(R.layout.row_selection_voucher, parent, false);
        ((TextView) view.findViewById(R.id.tv_voucher_code)).setText(voucherList.get(position).voucher_code);
        ((TextView) view.findViewById(R.id.tv_valid_till)).setText(voucherList.get(position).valid_till);
        return view;
    }
}
