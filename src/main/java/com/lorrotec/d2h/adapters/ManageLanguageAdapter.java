/*
 * Shows a RecyclerView list of languages, each row with a name and a checkbox, and reports taps to
 * ManageLanguageActivity through setLaunguageId. Each checkbox's state comes from the model's
 * isBlock flag, and rows named hindi or english are drawn checked, dimmed and disabled. The list
 * is kept by reference and handed back by getLanguageList.
 */
package com.lorrotec.d2h.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrotec.d2h.R;
import com.lorrotec.d2h.activities.ManageLanguageActivity;
import com.lorrotec.d2h.models.LanguageModel;

import java.util.List;

public class ManageLanguageAdapter extends RecyclerView.Adapter<ManageLanguageAdapter.ViewHolder> {

    private List<LanguageModel> languageModelList;
    private Activity activity;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvName;
        public CheckBox chkSelected;
        public RelativeLayout rowLayout;


        public ViewHolder(View v) {
            super(v);
            tvName=(TextView)v.findViewById(R.id.tvName);
            chkSelected=(CheckBox)v.findViewById(R.id.chkSelected);
            rowLayout=(RelativeLayout)v.findViewById(R.id.rel_row);

        }
    }

    public ManageLanguageAdapter(List<LanguageModel> myDataset, Activity activity) {
        languageModelList = myDataset;
        this.activity = activity;

    }

    @Override
    public ManageLanguageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the row root's layout parameters from XML are not
        // resolved against the RecyclerView.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_inflate_language, null, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        holder.tvName.setText(languageModelList.get(position).language_name);
        // This value is overwritten right below: isBlock "1" leaves the box unchecked, and any
        // other value checks it.
        holder.chkSelected.setChecked(languageModelList.get(position).isSelected());
        if (languageModelList.get(position).isBlock.equalsIgnoreCase("1")) {
            holder.chkSelected.setChecked(false);
        } else {
            holder.chkSelected.setChecked(true);
        }
        // Hindi and English are always selected and cannot be toggled
        if (languageModelList.get(position).language_name.equalsIgnoreCase("hindi") || languageModelList.get(position).language_name.equalsIgnoreCase("english")) {
            holder.rowLayout.setEnabled(false);
            holder.chkSelected.setChecked(true);
            holder.rowLayout.setEnabled(false);
            holder.rowLayout.setAlpha((float) 0.25);

        } else {
            holder.rowLayout.setEnabled(true);
            holder.rowLayout.setEnabled(true);
            holder.rowLayout.setAlpha((float) 1);
        }

        // The listener captures this bind's position. A tap flips the box and passes the language
        // code with true when unchecking and false when checking.
        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.chkSelected.isChecked()) {
                    holder.chkSelected.setChecked(false);
                    ((ManageLanguageActivity) activity).setLaunguageId(languageModelList.get(position).language_code, true);
                } else {
                    holder.chkSelected.setChecked(true);
                    ((ManageLanguageActivity) activity).setLaunguageId(languageModelList.get(position).language_code, false);
                }

            }
        });
    }

    @Override
    public int getItemCount() {
        return(languageModelList.size());
    }

    public List<LanguageModel> getLanguageList(){
        return languageModelList;
    }
}
