/*
 * Binds the ShowModel items of one playlist to rows showing a title, a type label, a duration, a
 * content-type badge and a Volley-loaded thumbnail. The thumbnail size is measured once, from the
 * first row drawn, and stored in AppSharedPrefrence. Later binds read that size back and pass it
 * with the item's image id to AppUtils.makeCloudinaryImageUrl. The delete icon asks for
 * confirmation in an AlertDialog and then has MainActivity remove the item's _id from playlistid.
 * updateContent swaps the backing model, and rows change only once the caller notifies the
 * adapter.
 */
package com.lorrotec.d2h.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.lorrotec.d2h.R;
import com.lorrotec.d2h.activities.MainActivity;
import com.lorrotec.d2h.application.NexgTvApplication;
import com.lorrotec.d2h.models.LiveTvContentModel;
import com.lorrotec.d2h.models.ShowModel;
import com.lorrotec.d2h.utils.AppSharedPrefrence;
import com.lorrotec.d2h.utils.AppUtils;

/**
 * Rows of one playlist, read from liveTvContentModel on each call. mContext must be a MainActivity
 * for the delete action.
 */
public class MyPlayListItemsAdapter extends BaseAdapter {

    /**
     * Swapped by updateContent. getCount and getItem read its result list on each call, so that
     * list must not be null.
     */
    LiveTvContentModel liveTvContentModel;
    Context mContext;
    ImageLoader imageLoader;

    /**
     * The playlist that the delete action removes from; it is passed to MainActivity together with
     * the item's _id.
     */
    String playlistid="";

    LayoutInflater inflater;

    /**
     * imageContainer keeps the Volley request of the item last bound to the row, so a rebind can
     * cancel it.
     */
    public static class ViewHolder {
        public NetworkImageView channelThumbnail;
        public ProgressBar progressBar;
        public ImageView thumbnailIV, paidIV,iv_delete;
        public TextView showTitle, duration, availabilityTypeTv, type, tvExclusive,tvAddPlaylist,tv_share,tv_trailer;
        public ProgressBar showProgress;
        public LinearLayout lin_dialog;
        public ProgressBar thumbnailProgressBar;
        public ImageLoader.ImageContainer imageContainer;
    }

    public MyPlayListItemsAdapter(Context context, LiveTvContentModel liveTvContentModel,String playlistid) {

        inflater = LayoutInflater.from(context);
        this.liveTvContentModel = liveTvContentModel;
        this.mContext = context;

        this.playlistid = playlistid;

        imageLoader = NexgTvApplication.getInstance().getImageLoader();
    }

    @Override
    public int getCount() {

        return liveTvContentModel.getResult().size();
    }

    @Override
    public ShowModel getItem(int position) {

        return liveTvContentModel.getResult().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.row_my_playlist_content,
                    parent, false);
            holder.thumbnailIV = (ImageView) convertView
                    .findViewById(R.id.thumbnail);
            holder.channelThumbnail = (NetworkImageView) convertView
                    .findViewById(R.id.iv_channel_logo);
            holder.progressBar = (ProgressBar) convertView
                    .findViewById(R.id.progressBar);
            holder.thumbnailProgressBar = (ProgressBar) convertView
                    .findViewById(R.id.pb_thumbnail);
            holder.paidIV = (ImageView) convertView
                    .findViewById(R.id.iv_play_paid);
            holder.iv_delete = (ImageView) convertView.findViewById(R.id.iv_delete);
            holder.showTitle = (TextView) convertView
                    .findViewById(R.id.tv_show_title);
            holder.availabilityTypeTv = (TextView) convertView
                    .findViewById(R.id.tv_premium_free);
            holder.showTitle = (TextView) convertView
                    .findViewById(R.id.tv_show_title);
            holder.availabilityTypeTv = (TextView) convertView
                    .findViewById(R.id.tv_premium_free);
            holder.duration = (TextView) convertView
                    .findViewById(R.id.duration);
            holder.type = (TextView) convertView.findViewById(R.id.type);
            holder.tvExclusive = (TextView) convertView.findViewById(R.id.tv_exclusive);
            holder.lin_dialog= (LinearLayout) convertView.findViewById(R.id.lin_dialog);
            // The paid icon's background must be a GradientDrawable in row_my_playlist_content,
            // and it is colored once when the row is inflated. This block runs before the try, so
            // a failed cast or lookup here leaves getView by exception.
            GradientDrawable shape = (GradientDrawable) holder.paidIV
                    .getBackground();
            shape.setColor(Color.parseColor("#DD0022"));
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();

        }
        try {
            holder.iv_delete.setTag(position);

            final ShowModel showModel = getItem(position);

            // The spinner is shown at each bind, and only the image callbacks below hide it.
            holder.thumbnailProgressBar.setVisibility(View.VISIBLE);

            // The title falls back from name to title to channel_name; when all three are null,
            // the text left from the row's previous item stays.
            if (showModel.name != null)
                holder.showTitle.setText(showModel.name);
            else if (showModel.title != null)
                holder.showTitle.setText(showModel.title);
            else if (showModel.channel_name != null)
                holder.showTitle.setText(showModel.channel_name);

            // A null content_availability or type throws, and the catch then skips the rest of the
            // row, image and delete listener included. Only a case-insensitive "free" gets the
            // free icon; any other value gets the paid one.
            if (showModel.content_availability
                    .equalsIgnoreCase("free")) {
                holder.availabilityTypeTv.setTextColor(mContext.getResources().getColor(R.color.tab_live_tv));
                holder.paidIV.setImageResource(R.drawable.ic_play_free);
                holder.availabilityTypeTv.setText("FREE");
            }
            else {
                holder.availabilityTypeTv.setTextColor(mContext.getResources().getColor(R.color.red));
                holder.paidIV.setVisibility(View.VISIBLE);
                holder.paidIV.setImageResource(R.drawable.ic_play_paid);
                holder.availabilityTypeTv.setText("PREMIUM");
            }
            // The availability text ends invisible after either branch, so the icon above is what
            // shows the choice.
            holder.availabilityTypeTv.setVisibility(View.INVISIBLE);
            holder.duration.setVisibility(View.VISIBLE);

            holder.type.setText(showModel.type);

            // First pass by type. The block after it rewrites the text for every type, so only the
            // GONE for livetv lasts from here.
            if (showModel.type
                    .equalsIgnoreCase("vod")) {
                if(showModel.getDuration().trim().equalsIgnoreCase(""))
                    holder.duration.setText(showModel.sec + " sec");
                else
                    holder.duration.setText(showModel.getDuration() + " " + showModel.sec + " sec");
            }
            else if (showModel.type
                    .equalsIgnoreCase("livetv")) {
                holder.duration.setVisibility(View.GONE);
            } else
                holder.duration.setText(showModel.getDuration());

            // Final duration text: an empty duration with sec 30 gives "30 sec", one containing
            // "hr" such as "1 hr 5 min" is shown as is, and "5 min" with sec 30 gives "5 min 30
            // sec". getDuration() must not return null here.
            if(showModel.getDuration().trim().equalsIgnoreCase(""))
                holder.duration.setText(showModel.sec + " sec");
            else if(showModel.getDuration().contains("hr"))
                holder.duration.setText(showModel.getDuration());
            else
                holder.duration.setText(showModel.getDuration() + " " + showModel.sec + " sec");

            // The second chain below overwrites this one for every type it lists, so only
            // "Mobisode" survives from here. For example, "episode" ends as "Tv Shows" and "vod"
            // as "Vod". A type in neither chain keeps the raw text set above.
            if (showModel.type
                    .equalsIgnoreCase("vod")) {
                holder.type.setText("VoD");
            } else if (showModel.type
                    .equalsIgnoreCase("movie")) {
                holder.type.setText("Movie");
            } else if (showModel.type
                    .equalsIgnoreCase("tvshow") || showModel.type
                    .equalsIgnoreCase("episode")) {
                holder.type.setText("Tv Show");
            } else if (showModel.type
                    .equalsIgnoreCase("livetv")) {
                holder.type.setText("Live Tv");
            } else if (showModel.type
                    .equalsIgnoreCase("spotlight")) {
                holder.type.setText("Spotlight");
            }
            else if (showModel.type
                    .equalsIgnoreCase("mobisode")) {
                holder.type.setText("Mobisode");
            }
            // Every branch, the default included, sets the same color.
            if (showModel.type
                    .equalsIgnoreCase("vod")) {
                holder.type.setText("Vod");
                holder.type.setTextColor(mContext.getResources().getColor(R.color.color_lorrotec));
            } else if (showModel.type
                    .equalsIgnoreCase("movie")) {
                holder.type.setText("Movie");
                holder.type.setTextColor(mContext.getResources().getColor(R.color.color_lorrotec));
            } else if (showModel.type
                    .equalsIgnoreCase("tvshow") || showModel.type
                    .equalsIgnoreCase("episode")) {
                holder.type.setText("Tv Shows");
                holder.type.setTextColor(mContext.getResources().getColor(R.color.color_lorrotec));
            } else if (showModel.type
                    .equalsIgnoreCase("livetv")) {
                holder.type.setText("Live Tv");
                holder.type.setTextColor(mContext.getResources().getColor(R.color.color_lorrotec));
            } else if (showModel.type
                    .equalsIgnoreCase("spotlight")) {
                holder.type.setText("Spotlight");
                holder.type.setTextColor(mContext.getResources().getColor(R.color.color_lorrotec));
            }
            else {
                holder.type.setTextColor(mContext.getResources().getColor(R.color.color_lorrotec));
            }

            // A null content_type is taken as empty, which falls through to hiding the badge.
            String content_type="";
            if(showModel.content_type!=null){
                content_type=showModel.content_type;
            }
            if (content_type.equalsIgnoreCase("all")) {
                holder.tvExclusive.setVisibility(View.GONE);
            } else if (content_type.equalsIgnoreCase("exclusive")) {
                holder.tvExclusive.setVisibility(View.VISIBLE);
                holder.tvExclusive.setText("EXCLUSIVE");
            } else if (content_type.equalsIgnoreCase("original")) {
                holder.tvExclusive.setVisibility(View.VISIBLE);
                holder.tvExclusive.setText("ORIGINAL");
            } else if (content_type.equalsIgnoreCase("free")) {
                // equalsIgnoreCase matched the whole value, so the split gives back that value in
                // one piece and the badge shows it as stored, e.g. "Free".
                String tempArray[]=showModel.content_type.split(",");
                holder.tvExclusive.setVisibility(View.VISIBLE);
                if(tempArray[0].trim().length()>0) {
                    holder.tvExclusive.setText(tempArray[0]);
                }
                else {
                    holder.tvExclusive.setVisibility(View.GONE);
                }
            } else if (content_type.equalsIgnoreCase("paid")) {

                // As with "free", the badge shows the stored value, e.g. "PAID".
                String tempArray[]=showModel.content_type.split(",");
                holder.tvExclusive.setVisibility(View.VISIBLE);
                if(tempArray[0].trim().length()>0) {
                    holder.tvExclusive.setText(tempArray[0]);
                }
                else {
                    holder.tvExclusive.setVisibility(View.GONE);
                }
            } else if (content_type.equalsIgnoreCase("new")) {
                holder.tvExclusive.setVisibility(View.VISIBLE);
                holder.tvExclusive.setText("NEW");
            }
            else {
                holder.tvExclusive.setVisibility(View.GONE);
            }

            //For Image URL
            if (AppSharedPrefrence.getImageSize(mContext, "width") == 0)
            holder.thumbnailIV
                    .getViewTreeObserver()
                    .addOnPreDrawListener(
                            new ViewTreeObserver.OnPreDrawListener() {
                                @Override
                                public boolean onPreDraw() {
                                    // Remove after the first run so
                                    // it doesn't fire
                                    // repeatedly
                                    holder.thumbnailIV
                                            .getViewTreeObserver()
                                            .removeOnPreDrawListener(this);

                                    // This one-shot listener measures the thumbnail after layout
                                    // and stores its width and height, so later binds take the
                                    // else branch. Until then finalWidth and finalHeight keep
                                    // their last values, 0 at first, and the URL below is built
                                    // with those.
                                    finalHeight = holder.thumbnailIV
                                            .getMeasuredHeight();
                                    finalWidth = holder.thumbnailIV
                                            .getMeasuredWidth();

                                    AppSharedPrefrence.putImageSize(mContext, "width", finalWidth);
                                    AppSharedPrefrence.putImageSize(mContext, "height", finalHeight);

                                    // Returning true lets this frame go on to draw.
                                    return true;
                                }
                            });
        else {
            // A stored width other than 0 means the size was measured before, so both fields are
            // read back.
            finalWidth = AppSharedPrefrence.getImageSize(mContext, "width");
            finalHeight = AppSharedPrefrence.getImageSize(mContext, "height");
        }


            // Built from the shared size fields and the item's image_public_id; the URL's form is
            // left to AppUtils.
            String url = AppUtils.makeCloudinaryImageUrl(finalHeight, finalWidth, showModel.image_public_id);

        // A recycled row drops its previous item's request and image, so a late reply for that
        // item cannot show on this one.
        if (holder.imageContainer != null)
            holder.imageContainer.cancelRequest();
        // The placeholder goes in first, so the previous item's picture doesn't show while this
        // one loads.
        holder.thumbnailIV.setImageResource(R.drawable.bigplaceholder);
        // Volley's ImageLoader first answers at once with isImmediate true, holding the cached
        // bitmap or null. The null check keeps the placeholder and spinner until the network reply
        // calls onResponse again.
        holder.imageContainer = imageLoader.get(url,
                new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response,
                                           boolean isImmediate) {

                        if (response != null && response.getBitmap() != null) {

                            holder.thumbnailIV
                                    .setImageBitmap(response
                                            .getBitmap());
                            holder.thumbnailProgressBar.setVisibility(View.INVISIBLE);


                        }
                    }


                    @Override
                    public void onErrorResponse(VolleyError error) {
                        holder.thumbnailIV
                                .setImageResource(R.drawable.bigplaceholder);
                            holder.thumbnailProgressBar.setVisibility(View.INVISIBLE);

                    }
                });

            // showModel is the item bound here; a later rebind of the row replaces this listener
            // with one for the new item.
            holder.iv_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setMessage("Do you want to remove this asset ?");
                        // Not cancelable, so the dialog closes only through Yes or Cancel.
                        builder.setCancelable(false);
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ((MainActivity)mContext).deleteVideoFromPlayList(showModel._id,playlistid);
                            dialog.cancel();
                        }

                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Only swaps the reference; the list shows the new content after the caller calls
     * notifyDataSetChanged.
     */
    public void updateContent(LiveTvContentModel contents){
        this.liveTvContentModel = contents;
    }

    /**
     * Thumbnail size shared by all rows; it is 0 until measured or read back from
     * AppSharedPrefrence.
     */
    private int finalHeight = 0;
    private int finalWidth = 0;
}
