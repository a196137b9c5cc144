/*
 * Shows a list of devices in a RecyclerView and hands remove-button taps back to the caller. The
 * constructor keeps the caller's list by reference, so onBindViewHolder and getItemCount read its
 * current contents; the caller edits that list and then calls removeAt to update the view. Each
 * row is inflated once in onCreateViewHolder, and onBindViewHolder fills it and wires its button
 * to the ButtonAdapterListener given at construction.
 */
package com.lorrotec.d2h.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrotec.d2h.R;
import com.lorrotec.d2h.models.LorrotecDeviceInfo;

import java.util.List;

public class LorrotecDeviceInfoAdapter extends RecyclerView.Adapter<LorrotecDeviceInfoAdapter.MyViewHolder> {

    private ProgressDialog progressDialog;
    private List<LorrotecDeviceInfo> deviceInfoList;
    public ButtonAdapterListener onClickListener;
    private Context context;
    private Handler handler;

    public LorrotecDeviceInfoAdapter(List<LorrotecDeviceInfo> deviceInfoList, Context context,
                                     ButtonAdapterListener onClickListener)

    {
        this.deviceInfoList = deviceInfoList;
        this.context=context;
        this.onClickListener=onClickListener;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title, description,remove_btn;

        public MyViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            // The remove button field is bound to the view with id replace_btn in the row layout.
            remove_btn = (TextView) view.findViewById(R.id.replace_btn);
        }
    }

    public interface ButtonAdapterListener {
        void OnButtonClick(View view, int position);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)

    {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.lorrotec_device_list_row, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        LorrotecDeviceInfo deviceInfo = deviceInfoList.get(position);
        // An empty model string falls back to the fixed label "Device Model"; a null model would
        // throw here, since equals is called on it.
        if (!deviceInfo.getDevice_model().equals("")) {
            holder.title.setText(deviceInfo.getDevice_model());
        } else {
            holder.title.setText("Device Model");
        }
        holder.description.setText("First used on " + deviceInfo.getActivedate());
        holder.remove_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // position is the value captured when this row was bound, so it is current only while
            // rows are rebound after the list shifts.
            onClickListener.OnButtonClick(v,position);

            }
        });


    }

    @Override
    public int getItemCount() {
        // Gives the list size, which is 0 for an empty list.
        return deviceInfoList.size() > 0 ? deviceInfoList.size() : 0;
    }

    public void removeAt(int position) {
        // Only notifies the view; the item must already be gone from the shared list, or the count
        // read by getItemCount will not match. Rebinding the range from position refreshes the
        // positions captured by the click handlers of the rows that moved up.
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, deviceInfoList.size());
    }
}
