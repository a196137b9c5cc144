/*
 * Wraps the result list of a MoviesContentModel for a list view. getView inflates row_recommend
 * only when no recycled view is given, keeps its views in a ViewHolder, and passes the model and
 * its title to HomeOptionsItemsAdapter.show to fill the row. Every options icon shares one kind of
 * click listener that reads the row position from the icon's tag and passes it to the fragment's
 * openOptionDialog.
 */
package com.lorrotec.d2h.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrotec.d2h.R;
import com.lorrotec.d2h.fragments.RecommendFragment;
import com.lorrotec.d2h.models.MoviesContentModel;
import com.lorrotec.d2h.models.MoviesModel;

/**
 * Rows of RecommendFragment's list: thumbnail, title, duration and an options icon that opens the
 * fragment's option panel (share, add to playlist, save offline) for that row.
 */
public class RecommendListAdapter extends BaseAdapter {
    private RecommendFragment fragment;
    private Activity activity;
    private MoviesContentModel moviesContentModel;
    private LayoutInflater inflater;

    /**
     * Reuses HomeOptionsItemsAdapter's holder, whose thumbnail, title and duration fields are
     * filled below, so its shared show method can fill this row; only the options icon is added.
     */
    public static class ViewHolder extends HomeOptionsItemsAdapter.ViewHolder {
        ImageView iv_menu;
    }

    public RecommendListAdapter(RecommendFragment fragment, Activity activity, MoviesContentModel moviesContentModel) {
        this.fragment = fragment;
        this.activity = activity;
        this.moviesContentModel = moviesContentModel;
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        // A null result list counts as zero rows, so the list stays empty until data arrives;
        // getItem has no such check and relies on the list existing whenever the count is above
        // zero.
        return moviesContentModel.result == null ? 0 : moviesContentModel.result.size();
    }

    @Override
    public MoviesModel getItem(int position) {
        return moviesContentModel.result.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_recommend, parent, false);
            holder = new ViewHolder();
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
            holder.iv_menu = (ImageView) convertView.findViewById(R.id.iv_menu);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.duration = (TextView) convertView.findViewById(R.id.duration);
            convertView.setTag(holder);
            // The listener is attached once, when the view is created, and reads the position from
            // the tag at click time, so a recycled row reports the position it shows now.
            holder.iv_menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.openOptionDialog((Integer) v.getTag());
                }
            });
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MoviesModel model = getItem(position);
        // The tag is refreshed on every bind; without this a recycled row's icon would open the
        // options of the row it showed before.
        holder.iv_menu.setTag(position);
        HomeOptionsItemsAdapter.show(activity, holder, model, model.title);
        return convertView;
    }
}
