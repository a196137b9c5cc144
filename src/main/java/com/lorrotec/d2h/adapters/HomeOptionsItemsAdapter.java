/*
 * Binds each HomeModel in the HomeContentModel's result list to a recycled grid cell through a
 * ViewHolder, reading that list afresh on every getCount and getItem. The static show method does
 * the binding for any VodModel. It picks the name or a fallback title, the duration, and an image
 * URL, which is either the model's image or one built from image_public_id. The image is loaded by
 * Picasso behind a placeholder.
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
import com.lorrotec.d2h.models.HomeContentModel;
import com.lorrotec.d2h.models.HomeModel;
import com.lorrotec.d2h.models.VodModel;
import com.lorrotec.d2h.utils.AppUtils;
import com.squareup.picasso.Picasso;

/**
 * Cells of the home grid: thumbnail, title and duration of each HomeModel. The list is the model's
 * own, so HomeFragment's paging only has to call notifyDataSetChanged.
 */
public class HomeOptionsItemsAdapter extends BaseAdapter {
    private Activity activity;
    private HomeContentModel homeContentModel;
    private LayoutInflater inflater;

    /**
     * Holds the child views of one cell and is stored as the cell's tag, so recycled cells skip
     * findViewById.
     */
    public static class ViewHolder {
        ImageView thumbnail;
        TextView title, duration;
    }

    public HomeOptionsItemsAdapter(Activity activity, HomeContentModel homeContentModel) {
        this.activity = activity;
        this.homeContentModel = homeContentModel;
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return homeContentModel.getResult().size();
    }

    @Override
    public HomeModel getItem(int position) {
        return homeContentModel.getResult().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever items are inserted before a cell.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // With nothing to recycle, a cell is inflated and its holder attached as the tag.
        // Otherwise the tag gives back the earlier holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_home_item, parent, false);
            holder = new ViewHolder();
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.duration = (TextView) convertView.findViewById(R.id.duration);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        HomeModel model = getItem(position);
        // model.title is only the fallback, used when name is null or empty.
        show(activity, holder, model, model.title);
        return convertView;
    }

    /**
     * Shows an item's name (else its title), duration and thumbnail; RecommendListAdapter's rows
     * show theirs the same way.
     */
    static void show(Activity activity, ViewHolder holder, VodModel model, String title) {
        // For example, name "" with title "News" shows "News", while name "Live" shows "Live".
        holder.title.setText(model.name != null && model.name.length() > 0 ? model.name : title);
        holder.duration.setText(model.getDuration());
        // A null or blank image falls back to a URL built from image_public_id, with 0 passed for
        // width and height.
        String url = model.image != null && model.image.trim().length() > 0 ? model.image
                : AppUtils.makeCloudinaryImageUrl(0, 0, model.image_public_id);
        // Picasso is called only with a non-blank URL. Otherwise the placeholder is set directly,
        // so a recycled cell does not keep the previous item's picture.
        if (url != null && url.trim().length() > 0) {
            Picasso.with(activity).load(url).placeholder(R.drawable.bigplaceholder).fit().centerCrop().into(holder.thumbnail);
        } else {
            holder.thumbnail.setImageResource(R.drawable.bigplaceholder);
        }
    }
}
