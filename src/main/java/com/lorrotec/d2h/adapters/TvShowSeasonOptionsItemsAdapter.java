/*
 * Lists the seasons of one TV show, one row per entry in the model's result list. Each row has a
 * season title, a thumbnail loaded through the application's shared Volley ImageLoader, and a
 * small overlay menu for sharing or adding to a playlist. getView reuses rows through the
 * ViewHolder kept as the view's tag, then rebinds every row: it hides the menu parts, restarts the
 * thumbnail load and reattaches the click handlers, which capture that row's holder and season
 * model. The overlay is two views, rel_menu and lin_dialog, that the handlers always show or hide
 * together. The playlist action needs the context passed in to be a MainActivity.
 */
package com.lorrotec.d2h.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.lorrotec.d2h.R;
import com.lorrotec.d2h.activities.MainActivity;
import com.lorrotec.d2h.application.NexgTvApplication;
import com.lorrotec.d2h.models.TvShowSeasonModel;
import com.lorrotec.d2h.models.TvShowSeasonResultModel;
import com.lorrotec.d2h.utils.AppUtils;

public class TvShowSeasonOptionsItemsAdapter extends BaseAdapter
{
    Context mContext;
    TvShowSeasonModel tvShowSeasonModel;
    LayoutInflater inflater;
    ImageLoader imageLoader;

    /**
     * imageContainer holds the row's pending or finished image request so that a rebind can cancel
     * it.
     */
    public static class ViewHolder
    {
        public TextView showTitle, tvPassedDuration,tv_rating;
        public TextView availabilityTypeTv,tv_share,tvAddPlaylist;
        public TextView tvExclusive;
        public ImageView thumbnailIV, paidIV,iv_menu;
        public ProgressBar thumbnailProgressBar, showProgress;
        private RelativeLayout rel_menu;
        public LinearLayout lin_dialog;
        public ImageLoader.ImageContainer imageContainer;
    }

    public TvShowSeasonOptionsItemsAdapter(Context context, TvShowSeasonModel tvShowSeasonModel)
    {
        this.tvShowSeasonModel = tvShowSeasonModel;
        mContext = context;

        // This loader is shared application-wide, so its cache serves every row.
        imageLoader = NexgTvApplication.getInstance().getImageLoader();
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount()
    {
        // The count and items come live from the model's result list; a null list would throw
        // here.
        return tvShowSeasonModel.getResult().size();
    }

    @Override
    public TvShowSeasonResultModel getItem(int position)
    {
        return tvShowSeasonModel.getResult().get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        final ViewHolder finalHolder;
        if (convertView == null)
        {
            finalHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.row_tv_shows_content, parent, false);
            finalHolder.thumbnailIV = (ImageView) convertView.findViewById(R.id.thumbnail);
            finalHolder.thumbnailProgressBar = (ProgressBar) convertView.findViewById(R.id.pb_thumbnail);
            finalHolder.showTitle = (TextView) convertView.findViewById(R.id.tv_show_title);
            finalHolder.tv_share = (TextView)convertView.findViewById(R.id.tv_share);
            finalHolder.tvPassedDuration = (TextView) convertView.findViewById(R.id.tv_episode_count);
            finalHolder.lin_dialog= (LinearLayout) convertView.findViewById(R.id.lin_dialog);
            finalHolder.tvAddPlaylist = (TextView) convertView.findViewById(R.id.tv_add_playlist);
            finalHolder.rel_menu = (RelativeLayout) convertView.findViewById(R.id.rel_menu);
            finalHolder.iv_menu = (ImageView) convertView.findViewById(R.id.iv_menu);
            convertView.setTag(finalHolder);
        } else
        {
            finalHolder = (ViewHolder) convertView.getTag();
        }
        // Every bind starts with the menu icon, the overlay and the duration text hidden, so a
        // recycled row does not keep menu state from another season.
        finalHolder.iv_menu.setVisibility(View.GONE);
        finalHolder.rel_menu.setVisibility(View.GONE);
        finalHolder.tvPassedDuration.setVisibility(View.GONE);
        final TvShowSeasonResultModel seasonModel = getItem(position);
        finalHolder.thumbnailProgressBar.setVisibility(View.VISIBLE);
        // For season_number 3 the title reads "#Season # 3".
        finalHolder.showTitle.setText("#Season # "+seasonModel.season_number);
        // A recycled row cancels its previous season's request and clears that image, so a late
        // reply cannot show it on this season.
        if (finalHolder.imageContainer != null)
        {
            finalHolder.imageContainer.cancelRequest();
        }
        // The placeholder stays until a bitmap arrives.
        finalHolder.thumbnailIV.setImageResource(R.drawable.bigplaceholder);
        // Volley's ImageLoader calls onResponse at once, with isImmediate true and a null bitmap
        // when the image is not cached, then calls it again when the load finishes; the null check
        // keeps the placeholder and spinner through that first call.
        finalHolder.imageContainer = imageLoader.get(seasonModel.season_image, new ImageLoader.ImageListener()
        {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate)
            {
                if (response != null && response.getBitmap() != null)
                {
                    finalHolder.thumbnailIV.setImageBitmap(response.getBitmap());
                    finalHolder.thumbnailProgressBar.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error)
            {
                // On failure only the spinner is hidden; the placeholder set above stays.
                finalHolder.thumbnailProgressBar.setVisibility(View.INVISIBLE);
            }
        });
        finalHolder.rel_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalHolder.lin_dialog.setVisibility(View.GONE);
                finalHolder.rel_menu.setVisibility(View.GONE);

            }
        });
        // Returning false lets the click listener still receive the same touch; both listeners
        // close the overlay.
        finalHolder.rel_menu.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                finalHolder.lin_dialog.setVisibility(View.GONE);
                finalHolder.rel_menu.setVisibility(View.GONE);
                return false;
            }
        });
        finalHolder.iv_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer.parseInt(v.getTag().toString());
                // Opening the menu makes both overlay views visible together.
                finalHolder.lin_dialog.setVisibility(View.VISIBLE);
                finalHolder.rel_menu.setVisibility(View.VISIBLE);

            }
        });
        finalHolder.tv_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the overlay before handing off to the system share sheet.
                finalHolder.rel_menu.setVisibility(View.GONE);
                finalHolder.lin_dialog.setVisibility(View.GONE);
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The shared text comes from AppUtils.makeShareUrl, built from the show's name and
                // this season's code.
                sendIntent.putExtra(Intent.EXTRA_TEXT, AppUtils.makeShareUrl(tvShowSeasonModel.name,seasonModel.code));
                // Wrapping the intent in a chooser shows the app picker titled "Choose to share"
                // each time, rather than a remembered default.
                Intent shareIntent = Intent.createChooser(sendIntent, "Choose to share");
                mContext.startActivity(shareIntent);
            }
        });
        finalHolder.tvAddPlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the overlay, then asks MainActivity to load the playlist with type
                // "tvshow"; the cast throws ClassCastException if the adapter was built with any
                // other context.
                finalHolder.lin_dialog.setVisibility(View.GONE);
                finalHolder.rel_menu.setVisibility(View.GONE);
                ((MainActivity)mContext).getPlayList("tvshow");
            }
        });
        // Setting a listener makes the panel clickable, so taps inside it are consumed there
        // instead of reaching the row beneath.
        finalHolder.lin_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });      return convertView;
    }
}
