/*
 * Lists content categories, each with a title, a video count and a thumbnail that Picasso loads
 * from an image URL sized to the thumbnail view. The thumbnail size is measured on the first row
 * that is drawn and stored in shared preferences under "width" and "height", and later binds read
 * it back. The two size fields are shared by all rows, so every URL uses the last size read or
 * measured. getView reuses rows through the ViewHolder kept as the view's tag; an error during
 * binding is logged and the spinner is hidden.
 */
package com.lorrotec.d2h.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.lorrotec.d2h.R;
import com.lorrotec.d2h.application.NexgTvApplication;
import com.lorrotec.d2h.models.CategoriesContentModel;
import com.lorrotec.d2h.models.CategoriesModel;
import com.lorrotec.d2h.utils.AppSharedPrefrence;
import com.lorrotec.d2h.utils.AppUtils;

public class VodCategoryContentItemsAdapter extends BaseAdapter
{
    Context mContext;
    CategoriesModel categoriesModel;
    LayoutInflater inflater;
    ImageLoader imageLoader;
    /**
     * Thumbnail height and width in pixels, passed into the image URL; both stay 0 until they are
     * read from preferences or measured.
     */
    private int finalHeight = 0;
    private int finalWidth = 0;

    public static class ViewHolder
    {
        public TextView showTitle, tvPassedDuration,tv_count;
        public TextView availabilityTypeTv;
        public TextView tvExclusive;
        public ImageView thumbnailIV, paidIV,iv_menu;
        public ProgressBar progressBar, showProgress, thumbnailProgressBar;
        public TextView tvAddPlaylist;
        public TextView tvEndTime;
        public NetworkImageView channelThumbnail;
    }

    public VodCategoryContentItemsAdapter(Context context, CategoriesModel categoriesModel)
    {
        mContext = context;
        this.categoriesModel = categoriesModel;

        imageLoader = NexgTvApplication.getInstance().getImageLoader();
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount()
    {
        // The count and items come live from the model's result list.
        return categoriesModel.getResult().size();
    }

    @Override
    public CategoriesContentModel getItem(int position)
    {
        return categoriesModel.getResult().get(position);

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
            convertView = inflater.inflate(R.layout.row_subcategory_content, parent, false);
            finalHolder.thumbnailIV = (ImageView) convertView.findViewById(R.id.thumbnail);
            finalHolder.thumbnailProgressBar = (ProgressBar) convertView.findViewById(R.id.pb_thumbnail);
            finalHolder.iv_menu= (ImageView) convertView.findViewById(R.id.iv_menu);
            finalHolder.showTitle = (TextView) convertView.findViewById(R.id.tv_show_title);
            finalHolder.tv_count = (TextView) convertView.findViewById(R.id.tv_count);
            convertView.setTag(finalHolder);
        } else
        {
            finalHolder = (ViewHolder) convertView.getTag();
        }
        try {
            final CategoriesContentModel contentModel = getItem(position);
            finalHolder.thumbnailProgressBar.setVisibility(View.VISIBLE);
            finalHolder.showTitle.setText("" + contentModel.category_name);
            // A count of exactly "1" gets the singular label, as in "1 video", and any other count
            // the plural, as in "12 videos"; a null count throws and is handled by the catch
            // below.
            if(contentModel.videoCount.equalsIgnoreCase("1")) {
                finalHolder.tv_count.setText((contentModel.videoCount) + " video");
            }else {
                finalHolder.tv_count.setText((contentModel.videoCount) + " videos");
            }
            // A stored width of 0 means no measurement yet, so a pre-draw listener measures this
            // row's image view once it is laid out and stores both sizes. The listener removes
            // itself on its first call so it runs only once, and returns true so that frame still
            // draws.
            if (AppSharedPrefrence.getImageSize(mContext, "width") == 0) {
                finalHolder.thumbnailIV.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        finalHolder.thumbnailIV.getViewTreeObserver().removeOnPreDrawListener(
                                this);
                        finalHeight = finalHolder.thumbnailIV.getMeasuredHeight();
                        finalWidth = finalHolder.thumbnailIV.getMeasuredWidth();
                        AppSharedPrefrence.putImageSize(mContext, "width", finalWidth);
                        AppSharedPrefrence.putImageSize(mContext, "height", finalHeight);
                        return true;
                    }
                });
            } else {
                finalWidth = AppSharedPrefrence.getImageSize(mContext, "width");
                finalHeight = AppSharedPrefrence.getImageSize(mContext, "height");
            }
            // Until a measurement is stored, the URL is built from whatever the fields hold, which
            // is 0 on the first bind, because the listener runs only later.
            String imagepath = AppUtils.makeCloudinaryImageUrl(finalHeight, finalWidth, contentModel.image_public_id);
            // A null or blank URL skips loading and only hides the spinner.
            if (imagepath != null && imagepath.trim().length() > 0) {
                // fit() waits for the view's measured size and resizes to it, and Picasso cancels
                // an earlier request into the same ImageView, so a recycled row shows only its
                // latest image; both callbacks hide the spinner.
                Picasso.with(mContext).load(imagepath).fit()
                        .placeholder(mContext.getResources().getDrawable(R.drawable.bigplaceholder))
                        .into(finalHolder.thumbnailIV, new Callback() {
                            @Override
                            public void onSuccess() {
                                finalHolder.thumbnailProgressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {
                                finalHolder.thumbnailProgressBar.setVisibility(View.GONE);
                            }
                        });
            } else {
                finalHolder.thumbnailProgressBar.setVisibility(View.GONE);
            }
        }catch (Exception e ){
            e.printStackTrace();
            // A failed bind starts no load that would hide the bar.
            finalHolder.thumbnailProgressBar.setVisibility(View.GONE);
        }

        return convertView;
    }
}
