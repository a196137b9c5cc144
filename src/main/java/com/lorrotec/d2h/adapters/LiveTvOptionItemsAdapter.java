/*
 * Binds a list of live TV shows, held in a LiveTvContentModel, to a list adapter that recycles
 * rows through a ViewHolder stored as each row's tag. Each bind fills in the title, start and end
 * times, a progress bar, a content-type badge, an availability icon and two images loaded through
 * MyImageLoader. A per-row popup menu opens when iv_menu is tapped: the tap sets assetPosition and
 * calls notifyDataSetChanged, and the redraw shows the menu only on that row. The menu tap and
 * add-to-playlist cast the context to MainActivity, so the adapter expects to be created with one.
 */
package com.lorrotec.d2h.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.Fragment;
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

import com.android.volley.toolbox.ImageLoader;
import com.thin.downloadmanager.util.Log;
import com.lorrotec.d2h.R;
import com.lorrotec.d2h.activities.MainActivity;
import com.lorrotec.d2h.application.NexgTvApplication;
import com.lorrotec.d2h.models.LiveTvContentModel;
import com.lorrotec.d2h.models.ShowModel;
import com.lorrotec.d2h.utils.AppConstants;
import com.lorrotec.d2h.utils.AppUtils;
import com.lorrotec.d2h.utils.MyImageLoader;

public class LiveTvOptionItemsAdapter extends BaseAdapter {

    /**
     * Holds the content_type of the row bound last; it is overwritten on every getView call, so it
     * only has meaning inside one bind.
     */
    String type = "";
    /**
     * Decides whether content-type badges appear at all: only "free", "paid" or "all", compared
     * ignoring case, allow them. A null constructor argument keeps "all".
     */
    String parentType = "all";

    LiveTvContentModel liveTvContentModel;

    Context mContext;

    /**
     * Index of the row whose menu is open. The start value of -1 matches no position, so no menu
     * shows until one is tapped.
     */
    int assetPosition = -1;

    private int finalHeight = 0;
    private int finalWidth = 0;

    ImageLoader imageLoader;

    LayoutInflater inflater;
    Fragment fragment;

    public LiveTvOptionItemsAdapter(Context context, LiveTvContentModel liveTVItems, Fragment fragment, String parentType) {
        inflater = LayoutInflater.from(context);
        this.liveTvContentModel = liveTVItems;
        this.mContext = context;
        this.fragment = fragment;

        if (parentType != null)
            this.parentType = parentType;

        imageLoader = NexgTvApplication.getInstance().getImageLoader();

    }

    @Override
    public int getCount() {
        // The row count follows the model's result list directly, so changes to that list show
        // only after notifyDataSetChanged.
        return liveTvContentModel.getResult().size();
    }

    @Override
    public ShowModel getItem(int position) {
        return liveTvContentModel.getResult().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        View rowView = convertView;

        // A row is inflated only when there is none to recycle. Its child views are looked up once
        // and cached in the holder.
        if (convertView == null) {
            holder = new ViewHolder();

            rowView = inflater.inflate(R.layout.row_live_tv_content, parent, false);

            holder.thumbnailIV = (ImageView) rowView.findViewById(R.id.thumbnail);
            holder.channelThumbnail = (ImageView) rowView.findViewById(R.id.iv_channel_logo);
            holder.thumbnailProgressBar = (ProgressBar) rowView.findViewById(R.id.pb_thumbnail);
            holder.paidIV = (ImageView) rowView.findViewById(R.id.iv_play_paid);
            holder.iv_menu = (ImageView) rowView.findViewById(R.id.iv_menu);
            holder.showTitle = (TextView) rowView.findViewById(R.id.tv_show_title);
            holder.tv_share = (TextView) rowView.findViewById(R.id.tv_share);
            holder.availabilityTypeTv = (TextView) rowView.findViewById(R.id.tv_premium_free);
            holder.tvStartTime = (TextView) rowView.findViewById(R.id.tv_start_time);
            holder.tvEndTime = (TextView) rowView.findViewById(R.id.tv_end_time);
            holder.tvPassedDuration = (TextView) rowView.findViewById(R.id.tv_passed_duration);
            holder.showProgress = (ProgressBar) rowView.findViewById(R.id.progressBar);
            holder.tvExclusive = (TextView) rowView.findViewById(R.id.tv_exclusive);
            holder.lin_dialog = (LinearLayout) rowView.findViewById(R.id.lin_dialog);
            holder.tvAddPlaylist = (TextView) rowView.findViewById(R.id.tv_add_playlist);
            holder.rel_menu = (RelativeLayout) rowView.findViewById(R.id.rel_menu);
            holder.rel_duration = (RelativeLayout) rowView.findViewById(R.id.rel_duration);

            // The tint is applied only at inflation; a recycled row keeps the background it
            // already has.
            GradientDrawable gd = (GradientDrawable) holder.paidIV.getBackground();
            gd.setColor(Color.parseColor("#DD0022"));

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        try {
            // The position is stored as a tag so the menu click handler reads the index of the row
            // that was actually tapped.
            holder.iv_menu.setTag(position);
            holder.rel_menu.setTag(position);


            // The menu is hidden first; the assetPosition check further down reopens it for the
            // selected row only.
            holder.lin_dialog.setVisibility(View.GONE);
            holder.rel_menu.setVisibility(View.GONE);


            final ShowModel item = getItem(position);
            if (item != null) {
                // This has its own try, so a failure while building the logo URL is logged and the
                // rest of the row is still bound.
                try {
                    String resizedChannelImgUrl_EPG = "";
                    // The EPG channel logo is used when it is non-blank, otherwise channel_logo.
                    // Both are requested at 45 by 60 dp, converted to pixels for this screen.
                    if (item.channel_logo_epg != null && item.channel_logo_epg.trim().length() > 0)
                        resizedChannelImgUrl_EPG = AppUtils.resizeImageUrl(AppUtils.dpToPx(mContext, 45), AppUtils.dpToPx(mContext, 60), item.channel_logo_epg);
                    else
                        resizedChannelImgUrl_EPG = AppUtils.resizeImageUrl(AppUtils.dpToPx(mContext, 45), AppUtils.dpToPx(mContext, 60), item.channel_logo);

                    // Nothing is loaded for a null or blank URL, so in that case a recycled row
                    // keeps the logo it showed before.
                    if (resizedChannelImgUrl_EPG != null && resizedChannelImgUrl_EPG.trim().length() > 0) {
                        new MyImageLoader(holder.channelThumbnail, R.drawable.bigplaceholder, resizedChannelImgUrl_EPG, null);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.d("count ex1", getCount() + "");
                    Log.d("count ex1 position", position + "");
                }

                holder.showTitle.setText(item.title);

                // Start time needs only progtime. End time and the progress bar need both progtime
                // and duration; without them they are cleared, as a recycled row still shows the
                // previous item's.
                if (item.progtime != null) {
                    holder.tvStartTime.setText(item.getStartTime());
                } else {
                    holder.tvStartTime.setText("");
                }

                if (item.progtime != null && item.duration != null) {
                    holder.tvEndTime.setText(item.getEndTime());
                    holder.showProgress.setProgress(item.getShowProgress());
                } else {
                    holder.tvEndTime.setText("");
                    holder.showProgress.setProgress(0);
                }

                // The text is replaced only when duration is set; otherwise the recycled text
                // stays.
                if (item.duration != null) {
                    holder.tvPassedDuration.setText(item.getShowDuration());
                }

                type = item.content_type;
                // Badges appear only under these parent types; any other parentType hides the
                // badge in the else branch.
                if (parentType.equalsIgnoreCase("free") || parentType.equalsIgnoreCase("paid") || parentType.equalsIgnoreCase("all")) {
                    // Hidden first, so an empty or catch-up-only type does not keep the badge a
                    // recycled row showed for its previous item.
                    holder.tvExclusive.setVisibility(View.GONE);
                    if (type.equalsIgnoreCase("all")) {
                        holder.tvExclusive.setVisibility(View.GONE);
                    } else if (type.equalsIgnoreCase("exclusive")) {
                        holder.tvExclusive.setVisibility(View.VISIBLE);
                        holder.tvExclusive.setText("EXCLUSIVE");
                    } else if (type.equalsIgnoreCase("original")) {
                        holder.tvExclusive.setVisibility(View.VISIBLE);
                        holder.tvExclusive.setText("ORIGINAL");
                    } else if (type.equalsIgnoreCase("free")) {
                        // Splitting a value that matched "free" gives one element, the stored
                        // string, so the badge shows it with its own casing, e.g. "FREE".
                        String[] content_type = item.content_type.split(",");
                        holder.tvExclusive.setVisibility(View.VISIBLE);

                        if (content_type[0].trim().length() > 0)
                            holder.tvExclusive.setText("" + content_type[0]);
                        else
                            holder.tvExclusive.setVisibility(View.GONE);
                    } else if (type.equalsIgnoreCase("paid")) {
                        String[] content_type = item.content_type.split(",");
                        holder.tvExclusive.setVisibility(View.VISIBLE);

                        if (content_type[0].trim().length() > 0)
                            holder.tvExclusive.setText("" + content_type[0]);
                        else
                            holder.tvExclusive.setVisibility(View.GONE);
                    } else if (type.equalsIgnoreCase("new")) {
                        holder.tvExclusive.setVisibility(View.VISIBLE);
                        holder.tvExclusive.setText("NEW");
                    } else if (type.length() > 0) {
                        // Show the first content type that is not "catch up"
                        String[] content_type = item.content_type.split(",");
                        // Elements are not trimmed. "Catch Up,Kids" gives "Kids", and "catch up,
                        // Kids" gives " Kids" with its leading space. If every element is "catch
                        // up", r stays empty and the badge stays hidden.
                        String r = "";
                        if (content_type != null && content_type.length > 0) {
                            for (int ri = 0; ri < content_type.length; ri++) {
                                if (!content_type[ri].equalsIgnoreCase("catch up")) {
                                    r = content_type[ri];
                                    break;
                                }
                            }
                        }

                        if (r.length() > 0) {
                            holder.tvExclusive.setVisibility(View.VISIBLE);
                            holder.tvExclusive.setText(r);
                        }
                    }
                } else {
                    holder.tvExclusive.setVisibility(View.GONE);
                }

                // Any other value, such as "paid", takes the premium branch. A null
                // content_availability throws and is caught by the outer handler, which skips
                // everything bound after this point.
                if (item.content_availability.equalsIgnoreCase("free")) {
                    holder.availabilityTypeTv.setTextColor(mContext.getResources().getColor(R.color.tab_live_tv));
                    holder.paidIV.setImageResource(R.drawable.ic_play_free);
                    holder.availabilityTypeTv.setText("FREE");
                } else {
                    holder.availabilityTypeTv.setTextColor(mContext.getResources().getColor(R.color.red));
                    holder.paidIV.setVisibility(View.VISIBLE);
                    holder.paidIV.setImageResource(R.drawable.ic_play_paid);
                    holder.availabilityTypeTv.setText("PREMIUM");
                }

                // The label's text and colour are set above, yet it always ends up INVISIBLE,
                // which keeps its layout space.
                holder.availabilityTypeTv.setVisibility(View.INVISIBLE);
                // A null or "0" duration hides the duration block with INVISIBLE, so its space is
                // kept.
                if (item.getDuration() != null && !item.getDuration().equalsIgnoreCase("0")) {
                    holder.rel_duration.setVisibility(View.VISIBLE);
                    holder.tvPassedDuration.setVisibility(View.VISIBLE);
                } else {
                    holder.rel_duration.setVisibility(View.INVISIBLE);
                    holder.tvPassedDuration.setVisibility(View.INVISIBLE);
                }

                try {
                    String resizedImgUrl = "";
                    // Picture priority is logo_epg, then logo, then channel_logo, each sized to
                    // the app's IMAGE_HEIGHT and IMAGE_WIDTH converted to pixels.
                    if (item.logo_epg != null && item.logo_epg.trim().length() > 0) {
                        resizedImgUrl = AppUtils.resizeImageUrl(AppUtils.dpToPx(mContext, AppConstants.IMAGE_HEIGHT), AppUtils.dpToPx(mContext, AppConstants.IMAGE_WIDTH), item.logo_epg);
                    } else if (item.logo != null && item.logo.trim().length() > 0) {
                        resizedImgUrl = AppUtils.resizeImageUrl(AppUtils.dpToPx(mContext, AppConstants.IMAGE_HEIGHT), AppUtils.dpToPx(mContext, AppConstants.IMAGE_WIDTH), item.logo);
                    } else {
                        resizedImgUrl = AppUtils.resizeImageUrl(AppUtils.dpToPx(mContext, AppConstants.IMAGE_HEIGHT), AppUtils.dpToPx(mContext, AppConstants.IMAGE_WIDTH), item.channel_logo);
                    }

                    if (resizedImgUrl != null && resizedImgUrl.trim().length() > 0) {
                        // Unlike the channel logo load, this one is given the row's thumbnail
                        // progress bar.
                        new MyImageLoader(holder.thumbnailIV, R.drawable.bigplaceholder, resizedImgUrl, holder.thumbnailProgressBar);
                    }

                    // On row 0 the thumbnail spinner is hidden whatever the load state.
                    if (position == 0)
                        holder.thumbnailProgressBar.setVisibility(View.GONE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.d("count ex3", getCount() + "");
                    Log.d("count ex3 position", position + "");
                }

                // Tapping or touching the menu backdrop closes the menu on this row only;
                // assetPosition keeps its value.
                holder.rel_menu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        holder.lin_dialog.setVisibility(View.GONE);
                        holder.rel_menu.setVisibility(View.GONE);
                    }
                });

                holder.rel_menu.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View arg0, MotionEvent arg1) {
                        holder.lin_dialog.setVisibility(View.GONE);
                        holder.rel_menu.setVisibility(View.GONE);
                        // Returning false leaves the touch unconsumed, so the click handling can
                        // still run.
                        return false;
                    }
                });

                holder.iv_menu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads the tapped row's index from the tag set earlier in this bind.
                        int pos = Integer.parseInt(view.getTag().toString());
                        assetPosition = pos;
                        ((MainActivity) mContext).asset_id = liveTvContentModel.getResult().get(pos)._id;
                        // Redraws every visible row, so only the row at assetPosition shows its
                        // menu and any row open before closes.
                        notifyDataSetChanged();
                    }
                });

                if (assetPosition == position) {
                    holder.lin_dialog.setVisibility(View.VISIBLE);
                    holder.rel_menu.setVisibility(View.VISIBLE);
                } else {
                    holder.lin_dialog.setVisibility(View.GONE);
                    holder.rel_menu.setVisibility(View.GONE);
                }

                holder.tv_share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        holder.rel_menu.setVisibility(View.GONE);
                        holder.lin_dialog.setVisibility(View.GONE);

                        Intent i = new Intent();
                        i.setAction(Intent.ACTION_SEND);
                        i.setType("text/plain");
                        // The name falls back to title when it is null. The shared text is the
                        // name, a space, then the URL built from the name and code.
                        String name = "";
                        if (item.name != null)
                            name = item.name;
                        else
                            name = item.title;

                        i.putExtra(Intent.EXTRA_TEXT, name + " " + AppUtils.makeShareUrl(name, item.code));
                        // Opens the system chooser so the user picks the app that receives the
                        // text.
                        Intent chooser = Intent.createChooser(i, "Choose to share");
                        mContext.startActivity(chooser);

                    }
                });

                holder.tvAddPlaylist.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Closes the menu, then calls MainActivity's getPlayList with "livetv".
                        holder.lin_dialog.setVisibility(View.GONE);
                        holder.rel_menu.setVisibility(View.GONE);
                        ((MainActivity) mContext).getPlayList("livetv");
                    }
                });

                // An empty listener still makes the menu panel clickable, so taps inside it are
                // consumed by the panel.
                holder.lin_dialog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }
        } catch (Exception ex) {
            // Any failure while binding is logged, and the partly bound row is still returned.
            ex.printStackTrace();
            Log.d("count ex2", getCount() + "");
            Log.d("count ex2 position", position + "");
        }

        Log.d("count", getCount() + "");
        Log.d("count position", position + "");

        return rowView;
    }


    /**
     * Caches a row's child views so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        public ImageView thumbnailIV;
        public ImageView channelThumbnail;
        public ProgressBar progressBar;
        public ProgressBar thumbnailProgressBar;
        public ImageView iv_menu;
        public ImageView paidIV;
        public TextView showTitle, tvAddPlaylist;
        public TextView availabilityTypeTv;
        public TextView tvExclusive;
        public TextView tv_share;
        public TextView tvStartTime;
        public TextView tvEndTime;
        public TextView tvPassedDuration;
        public ProgressBar showProgress;
        public LinearLayout lin_dialog;
        private RelativeLayout rel_duration;
        private RelativeLayout rel_menu;
    }
}
