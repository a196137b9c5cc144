/*
 * Lists saved downloads as rows, with each row's size text and status read from DataBaseHelper by
 * the model's code and its thumbnail read from a JPEG in the app-private "imageDir" directory.
 * getView reuses rows through ViewHolder, binds the status-dependent views, and then attaches
 * listeners that open and close an overlay pair (lin_dialog plus rel_background). Each model's
 * isSelected flag records whether its overlay is open, so the state survives row recycling. A menu
 * tap either asks MainActivity to offer a retry, when the stored status is DOWNLOAD_IN_COMPLETE or
 * DOWNLOAD_NO_INTERNET, or opens the overlay. A tap on lin_dialog asks MainActivity to offer
 * deletion, so mContext must be a MainActivity.
 */
package com.lorrotec.d2h.adapters;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.lorrotec.d2h.R;
import com.lorrotec.d2h.activities.MainActivity;
import com.lorrotec.d2h.application.NexgTvApplication;
import com.lorrotec.d2h.database.DataBaseHelper;
import com.lorrotec.d2h.models.OfflineModel;
import com.lorrotec.d2h.utils.AppConstants;
import com.lorrotec.d2h.utils.AppUtils;
import com.lorrotec.d2h.utils.Utils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

public class MyDownloadAdapter extends BaseAdapter {

    /**
     * Held by reference, so the isSelected flags set by the listeners below are written into the
     * caller's list objects and read back on the next bind.
     */
    List<OfflineModel> showList;
    Context mContext;
    ImageLoader imageLoader;
    LayoutInflater inflater;

    /**
     * Caches a row's child views; it is stored as the row's tag, so a recycled row skips the
     * findViewById lookups.
     */
    public static class ViewHolder {
        ImageView thumbnailIV,iv_menu,iv_image;
        TextView title, size,percentage;
        LinearLayout lin_dialog;
        RelativeLayout rel_background,rel_incomplete;
    }

    /**
     * Every size is shown with two fixed decimals: 7.5 prints as "7.50" and 0 as "0.00".
     */
    private DecimalFormat DF = new DecimalFormat("0.00");

    public MyDownloadAdapter(Context context, List<OfflineModel> showList) {
        mContext = context;
        this.showList = showList;
        inflater = LayoutInflater.from(mContext);
        imageLoader = NexgTvApplication.getInstance().getImageLoader();
    }

    @Override
    public int getCount() {
        return showList.size();
    }

    @Override
    public OfflineModel getItem(int position) {
        return showList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row index doubles as the id, so an id names a different item once showList changes
        // order or length.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a freshly inflated row does the lookups; a recycled convertView brings its holder
        // back from the tag set at the end of this branch.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.row_my_downloads,
                    parent, false);
            holder.thumbnailIV = (ImageView) convertView
                    .findViewById(R.id.iv_item);
            holder.iv_menu=(ImageView)convertView.findViewById(R.id.iv_menu);
            holder.iv_image=(ImageView)convertView.findViewById(R.id.iv_image);
            holder.title=(TextView)convertView.findViewById(R.id.tv_title);
            holder.size=(TextView)convertView.findViewById(R.id.tv_size);
            holder.lin_dialog=(LinearLayout)convertView.findViewById(R.id.lin_dialog);
            holder.rel_background=(RelativeLayout)convertView.findViewById(R.id.rel_background);
            holder.rel_incomplete=(RelativeLayout)convertView.findViewById(R.id.rel_incomplete);
            holder.percentage=(TextView)convertView.findViewById(R.id.tv_percentage);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Any failure while binding, such as a non-numeric size, is caught here. The steps after
        // the failing one, including the listeners, are then not applied to that row.
        try {
            // The overlay is hidden first and reopened below only if the model is selected; the
            // tags carry the position that the menu listener reads back on tap.
            holder.lin_dialog.setVisibility(View.GONE);
            holder.rel_background.setVisibility(View.GONE);
            holder.iv_menu.setTag(position);
            holder.rel_background.setTag(position);

            final ViewHolder finalHolder = holder;
            OfflineModel model=getItem(position);
            holder.title.setText(model.title);
            // Status and sizes are read from the database on every bind, so the row reflects
            // progress saved since the last redraw.
            DataBaseHelper dataBaseHelper=new DataBaseHelper(mContext);
            String downloadStatus= dataBaseHelper.getAssetDownloadStatus(model.code);
            // Status "3" shows the total size only. "1" and "2" show the downloaded and total size
            // with the stored percent. Any other value, null included, shows "Incomplete" in red.
            if(AppConstants.DOWNLOAD_COMPLETE.equalsIgnoreCase(downloadStatus)){
                // The stored total is a string holding a long. It goes through
                // Utils.getDownloadedSize, and the returned text is parsed as a double before
                // formatting. A non-numeric or null value throws and lands in the catch below.
                String mySize= dataBaseHelper.getVideoTotalSize(model.code);
                double size = Double.parseDouble(Utils.getDownloadedSize(Long.parseLong(mySize)));
                holder.size.setText(DF.format(size)+" mb");
                holder.percentage.setVisibility(View.GONE);

                holder.rel_incomplete.setVisibility(View.GONE);
                holder.size.setTextColor(mContext.getResources().getColor(R.color.quciky_color));

            } else if(AppConstants.DOWNLOAD_IN_PROGRESS.equalsIgnoreCase(downloadStatus) || AppConstants.DOWNLOAD_START.equalsIgnoreCase(downloadStatus)){

                holder.rel_incomplete.setVisibility(View.VISIBLE);
                holder.iv_image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.save_video));

                // Unlike the total, the downloaded size is parsed as stored, without passing
                // through Utils.getDownloadedSize.
                String downlodedSize= dataBaseHelper.getAssetDownloadSize(model.code);
                double size = Double.parseDouble(downlodedSize);
                String totalSize= dataBaseHelper.getVideoTotalSize(model.code);
                double tSize = Double.parseDouble(Utils.getDownloadedSize(Long.parseLong(totalSize)));
                // Both with two decimals: 12.5 and 300.0 give "12.50 mb of 300.00 mb".
                holder.size.setText(DF.format(size)+" mb"+" of "+DF.format(tSize)+" mb");
                String percent= dataBaseHelper.getAssetPercent(model.code);
                // The percent is shown as stored: "40" gives "Saving... 40%".
                holder.percentage.setText("Saving... "+percent+"%");
                holder.percentage.setVisibility(View.VISIBLE);
                holder.size.setTextColor(mContext.getResources().getColor(R.color.quciky_color));

            }
            else {
                holder.size.setText("Incomplete");
                holder.percentage.setVisibility(View.GONE);
                holder.size.setTextColor(mContext.getResources().getColor(R.color.red));
                holder.rel_incomplete.setVisibility(View.VISIBLE);
                holder.iv_image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.crop__ic_cancel));

            }

            // This is re-applied on every bind, so a recycled row shows the overlay of the item it
            // now holds, not of the item it held before.
            if(model.isSelected) {
                holder.lin_dialog.setVisibility(View.VISIBLE);
                holder.rel_background.setVisibility(View.VISIBLE);
            }

            else {
                holder.lin_dialog.setVisibility(View.GONE);
                holder.rel_background.setVisibility(View.GONE);
            }

            // The thumbnail is read from the app-private "imageDir" directory as <code>.jpg. When
            // no such file exists, the row shows none.
            ContextWrapper cw = new ContextWrapper(mContext);
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
            File file = new File(directory, model.code + ".jpg");
            // decodeFile yields null when the file is absent or unreadable. Setting null also
            // clears a bitmap left over from the row's previous item.
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            holder.thumbnailIV.setImageBitmap(bitmap);

            holder.iv_menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cast needs mContext to be a MainActivity. This runs at tap time, outside
                    // the try in getView, so a failure here is not caught there.
                    Boolean isVideoPlaying = ((MainActivity)mContext).checkVideoPlayerIsRunning();
                    // pos is one field for the whole adapter. It holds the row whose menu was
                    // tapped last; the background and dialog handlers below act on the row they
                    // were bound with.
                    pos = (int) v.getTag();
                    DataBaseHelper dataBaseHelper=new DataBaseHelper(mContext);
                    String downloadStatus= dataBaseHelper.getAssetDownloadStatus(showList.get(pos).code);

                    // A null status makes the tap do nothing, and while a video plays only the
                    // toast shows.
                    if(downloadStatus != null)
                    {
                        if(isVideoPlaying){
                            AppUtils.showToast(mContext, "you can not perform this action while playing video");
                        }

                        else if(downloadStatus != null) {
                            // The retry path hands MainActivity a new OfflineModel with only the
                            // listed fields copied, so isSelected and any other field keep their
                            // defaults there.
                            if (downloadStatus.equalsIgnoreCase(AppConstants.DOWNLOAD_IN_COMPLETE) || downloadStatus.equalsIgnoreCase(AppConstants.DOWNLOAD_NO_INTERNET)) {
                                OfflineModel model = new OfflineModel();
                                model.code = showList.get(pos).code;
                                model.type = showList.get(pos).type;
                                model.hour = showList.get(pos).hour;
                                model.min = showList.get(pos).min;
                                model.sec = showList.get(pos).sec;
                                model.title = showList.get(pos).title;
                                model.image = showList.get(pos).image;

                                ((MainActivity) mContext).dialogForRetryOption(model);

                            } else {
                                // finalHolder is the holder of the row this listener was bound
                                // with, which is the row whose menu was tapped.
                                showList.get(pos).isSelected = true;
                                finalHolder.lin_dialog.setVisibility(View.VISIBLE);
                                finalHolder.rel_background.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            });

            holder.rel_background.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showList.get(position).isSelected=false;
                    finalHolder.lin_dialog.setVisibility(View.GONE);
                    finalHolder.rel_background.setVisibility(View.GONE);
                }
            });

            // Returning false leaves the event unconsumed, so the view goes on handling it and the
            // click listener above may also run. The overlay already closes on the first touch
            // event.
            holder.rel_background.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    showList.get(position).isSelected=false;
                    finalHolder.lin_dialog.setVisibility(View.GONE);
                    finalHolder.rel_background.setVisibility(View.GONE);
                    return false;
                }
            });

            // Closes the overlay and asks MainActivity to offer deletion of the item by its code;
            // the list itself is not changed here.
            holder.lin_dialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showList.get(position).isSelected=false;
                    ((MainActivity)mContext).dialogForDeleteOption(showList.get(position).code);
                    finalHolder.lin_dialog.setVisibility(View.GONE);
                    finalHolder.rel_background.setVisibility(View.GONE);

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    private int pos;


    /**
     * Sums file lengths under directory, recursing into subfolders: a.mp4 of 100 bytes plus
     * sub/b.mp4 of 50 gives 150, and an empty directory gives 0. directory must be a readable
     * directory, since listFiles returns null otherwise and the loop then throws
     * NullPointerException.
     */
    public long folderSize(File directory) {
        long length = 0;
        for (File file : directory.listFiles()) {
            if (file.isFile())
                length += file.length();
            else
                length += folderSize(file);
        }
        return length;
    }
}
