/*
 * Lists a PackModel's payment_options with name and Rs price, highlighting the row at mSelected.
 * Each getView attaches a fresh click listener for its row. A click records the position, pushes
 * pack_id and price into the SelectPaymentOption fragment, toggles the coupon UI, then redraws all
 * rows so only the chosen one keeps the selected colour.
 */
package com.lorrotec.d2h.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrotec.d2h.R;
import com.lorrotec.d2h.models.PackModel;
import com.lorrotec.d2h.payment.fragment.SelectPaymentOption;

/**
 * Lists a pack's payment options. Choosing one sets the fragment's packId and price and shows the
 * coupon entry only for options whose coupon flag is "1".
 */
public class PaymentOptionAdapter extends BaseAdapter {
    private Context context;
    private SelectPaymentOption fragment;
    private PackModel packModel;
    /**
     * -1 means nothing has been chosen yet, so at first every row uses pay_cell.
     */
    private int mSelected = -1;

    public PaymentOptionAdapter(Context context, SelectPaymentOption fragment, PackModel packModel) {
        this.context = context;
        this.fragment = fragment;
        this.packModel = packModel;
    }

    @Override
    public int getCount() {
        return packModel.payment_options.size();
    }

    @Override
    public Object getItem(int position) {
        return packModel.payment_options.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null)
            view = LayoutInflater.from(context).inflate(R.layout.row_payment_option, parent, false);
        final PackModel.PaymentOption option = packModel.payment_options.get(position);
        ((TextView) view.findViewById(R.id.tv_option_name)).setText(option.option_name);
        ((TextView) view.findViewById(R.id.tv_option_price)).setText(context.getString(R.string.Rs) + " " + option.price);
        // The colour is set on every bind, because a recycled view would otherwise keep the colour
        // of the position it last showed.
        view.setBackgroundColor(context.getResources().getColor(position == mSelected ? R.color.pay_cell_selected : R.color.pay_cell));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping position 2 sets mSelected to 2, and notifyDataSetChanged then paints row
                // 2 as selected and any previously chosen row back to pay_cell.
                mSelected = position;
                fragment.packId = option.pack_id;
                fragment.setFinalPrice(option.price);
                // The literal comes first, so a null coupon flag hides the coupon UI instead of
                // throwing.
                if ("1".equals(option.coupon))
                    fragment.showCouponUi();
                else
                    fragment.hideCouponUi();
                notifyDataSetChanged();
            }
        });
        return view;
    }
}
