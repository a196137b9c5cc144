/*
 * getView binds each PackModel to a row_pack_grid cell and colours that cell by getSelected. Each
 * grid keeps its own mark. select is overridden by GroupPackGridAdapter, so every grid asks the
 * fragment to refresh the other grids. A tap sets the host's pack, calls select, redraws this grid
 * and then calls openPaymentOption, in that order.
 */
package com.lorrotec.d2h.payment.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrotec.d2h.R;
import com.lorrotec.d2h.models.PackModel;
import com.lorrotec.d2h.payment.SelectPackActivity;
import com.lorrotec.d2h.payment.fragment.SelectPackFragment;

import java.util.List;

/**
 * Grid of the packs that have no group. A tap stores the pack as the host's packModel, marks it,
 * clears the group grids and opens the payment options.
 */
public class PackGridAdapter extends BaseAdapter {
    /**
     * -1 means no pack is marked. The field is public and can be set from outside the adapter.
     */
    public int mSelected = -1;
    protected Activity activity;
    protected SelectPackFragment fragment;
    private List<PackModel> packList;

    public PackGridAdapter(Activity activity, SelectPackFragment fragment, List<PackModel> packList) {
        this.activity = activity;
        this.fragment = fragment;
        this.packList = packList;
    }

    @Override
    public int getCount() {
        return packList.size();
    }

    @Override
    public Object getItem(int position) {
        return packList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * GroupPackGridAdapter overrides this to read its own mGroupSelected, so getView colours cells
     * by whichever field the subclass keeps.
     */
    int getSelected() {
        return mSelected;
    }

    /**
     * Records the tap and has the fragment refresh the group grids; the group subclass notifies
     * with its group position instead.
     */
    void select(int position) {
        mSelected = position;
        fragment.notifyGroupPackGridAdapter();
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null)
            view = LayoutInflater.from(activity).inflate(R.layout.row_pack_grid, parent, false);
        final PackModel pack = packList.get(position);
        ((TextView) view.findViewById(R.id.tv_pack_name)).setText(pack.PM_NAME);
        ((TextView) view.findViewById(R.id.tv_pack_price)).setText(activity.getString(R.string.Rs) + " " + pack.PM_PRICE);
        ((TextView) view.findViewById(R.id.tv_pack_validity)).setText(pack.PM_VALIDITY + " days");
        // The background is set for every cell, so a reused cell never keeps the selected colour
        // of a row it showed before.
        view.setBackgroundColor(activity.getResources().getColor(position == getSelected() ? R.color.pay_cell_selected : R.color.pay_cell));
        // On a tap the pack becomes the host's packModel. The cast requires the Activity to be a
        // SelectPackActivity and throws ClassCastException otherwise.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SelectPackActivity) activity).packModel = pack;
                select(position);
                // Redraws this grid so the old mark clears and the new one shows; the other grids
                // are refreshed through select.
                notifyDataSetChanged();
                fragment.openPaymentOption();
            }
        });
        return view;
    }
}
