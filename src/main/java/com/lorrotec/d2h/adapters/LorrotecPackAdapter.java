/*
 * Feeds an AdapterView with pack rows, each showing a pack's title, description and price. getView
 * reuses a recycled row through the ViewHolder stored as the view's tag, and inflates the layout
 * and looks up its three text views only for new rows. Item ids are the list positions.
 */
package com.lorrotec.d2h.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrotec.d2h.R;
import com.lorrotec.d2h.models.PackType;

import java.util.ArrayList;
import java.util.List;

public class LorrotecPackAdapter extends BaseAdapter {
    private Context mActivity;
    /**
     * Replaced by the constructor argument, which is kept by reference, so the count and items
     * follow the caller's list.
     */
    private List<PackType> packTypeList = new ArrayList<>();
    private LayoutInflater inflate;
    private PackType moviesContentModel;
    private PackType packType;
    private Fragment fragment;

    public  LorrotecPackAdapter (Context activity, List<PackType> packtypeList )
    {
        this.mActivity = activity;
        this.fragment=fragment;
        this.packTypeList = packtypeList;
        // The inflater comes from the context's system service and is used for every new row.
        this.inflate = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        return packTypeList.size();
    }

    @Override
    public Object getItem(int position) {
        return packTypeList.get(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        try
        {
            ViewHolder holder;
            if (view == null) {
                holder=new ViewHolder();
                // Inflated with no parent, so the layout's root layout parameters are not resolved
                // against the list.
                view = inflate.inflate(R.layout.lorrotec_row_pack_items, null);
                holder.tv_title=(TextView)view.findViewById(R.id.pack_title);
                holder.tv_description=(TextView)view.findViewById(R.id.pack_description);
                holder.tv_price=(TextView)view.findViewById(R.id.pack_price);
                view.setTag(holder);

            } else
            {
                holder = (ViewHolder) view.getTag();
            }
            PackType packType= packTypeList.get(position);
            // Cleared first, so a null field shows empty rather than the previous pack's text in a
            // recycled row.
            holder.tv_title.setText("");
            holder.tv_description.setText("");
            holder.tv_price.setText("");
            if(packType.packtitle!=null)
            {
                holder.tv_title.setText(packType.packtitle);
            }
            if(packType.packdes!=null)
            {
                holder.tv_description.setText(packType.packdes);
            }
            if(packType.packprice!=null)
            {
                // The price line joins a currency symbol, the price, a slash and the duration; for
                // example, price 199 and duration "month" show the symbol followed by 199/month.
                // The duration is not null-checked and would print as "null".
                holder.tv_price.setText("\u20B9" +packType.packprice + "/" + packType.packduration);
            }

        }
        catch (Exception e)
        {
            // Failures while binding, including running out of memory, are only logged; getView
            // still returns the row view, which may be partly filled or, if inflation failed,
            // null.
            e.printStackTrace();
        }
        catch (OutOfMemoryError e)
        {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Holds the looked-up views of one row; getView assigns only the three TextViews.
     */
    private class ViewHolder
    {
        public LinearLayout lin_count, lin_dialog;
        TextView tv_title, tv_description,tv_price;
        private View line;
        private View rel_menu;
    }
    @Override
    public long getItemId(int position) {
        return position;
    }




}
