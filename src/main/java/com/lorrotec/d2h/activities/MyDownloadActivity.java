/*
 * Lists downloaded videos from the local database and lets the user play finished ones, inside a
 * Fragment whose host MainActivity supplies the menu, title and player. onCreateView loads the
 * rows, marks rows at status "1" as "6" when there is no connection, and starts a Timer. Every
 * second the Timer posts to a main-thread Handler, which checks connectivity and shows or hides
 * the no-internet panel. newAdapter reloads the rows from the database, notifiyAdapter only
 * redraws, and holds reports whether a code is in the loaded list. The timer must be stopped
 * through cancelTask, which onDestroyView does.
 */
package com.lorrotec.d2h.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrotec.d2h.R;
import com.lorrotec.d2h.adapters.MyDownloadAdapter;
import com.lorrotec.d2h.database.DataBaseHelper;
import com.lorrotec.d2h.models.OfflineModel;
import com.lorrotec.d2h.utils.AppUtils;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyDownloadActivity extends Fragment {
    private ListView listView;
    private TextView tv_retry;
    private MyDownloadAdapter downloadAdapter;
    /**
     * Rows as read at the last onCreateView or newAdapter; later database changes are not seen
     * here until newAdapter runs.
     */
    private List<OfflineModel> offlineData;
    private Activity activity;
    private Timer singleTask;
    TextView empty_state_text;
    LinearLayout lin_empty_state;
    private RelativeLayout rel_no_internet;

    /**
     * Created on the main thread with the no-argument Handler constructor, so it binds to that
     * thread's Looper and checkConnectionDialog runs on the UI thread even though the Timer thread
     * sends the messages.
     */
    private Handler updateLabel = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Exceptions are printed and not rethrown, so one failed check does not keep later
                // ticks from being handled.
                checkConnectionDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_my_download, container, false);
        activity = getActivity();
        DataBaseHelper dataBaseHelper = new DataBaseHelper(activity);
        offlineData = dataBaseHelper.getOfflineData();
        listView = (ListView) view.findViewById(R.id.listView);
        empty_state_text=(TextView)view.findViewById(R.id.blank_text);
        lin_empty_state=(LinearLayout)view.findViewById(R.id.empty_state);
        rel_no_internet=(RelativeLayout)view.findViewById(R.id.rel_no_internet);
        tv_retry=(TextView)view.findViewById(R.id.tv_retry);
        if (!AppUtils.isInternetOn(activity)) {
            showNoConnectionDialog();
            if (offlineData != null && offlineData.size() > 0) {
                for (int i = 0; i < offlineData.size(); i++) {
                    // Only the database rows change; the loaded offlineData entries keep "1".
                    if (offlineData.get(i).download_status.equalsIgnoreCase("1")) {
                        dataBaseHelper.updateDownloadStatusOfAssets(offlineData.get(i).code, "6");

                    }
                }
            }
        }
        downloadAdapter = new MyDownloadAdapter(activity, offlineData);
        listView.setAdapter(downloadAdapter);
        ((MainActivity)activity).loadMyDownloadFragmentColors();
        // An empty list shows the empty state with the no_offline text in normal style; otherwise
        // the empty state is hidden.
        if(offlineData.size()==0){
            lin_empty_state.setVisibility(View.VISIBLE);
            empty_state_text.setTypeface(null, Typeface.NORMAL);
            empty_state_text.setText(getResources().getString(R.string.no_offline));
        }
        else{
            lin_empty_state.setVisibility(View.GONE);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Only entries with status "3" open; like the adapter, the status is read from the
                // database, as the list may predate it. The file is expected at
                // <filesDir>/Downloads/<code>.mp4, e.g. code "abc" gives
                // <filesDir>/Downloads/abc.mp4.
                if ("3".equalsIgnoreCase(new DataBaseHelper(activity).getAssetDownloadStatus(offlineData.get(i).code))) {
                    String code = offlineData.get(i).code;
                    String title = offlineData.get(i).title;
                    File file = new File(activity.getFilesDir(),
                            "/Downloads/" + code + ".mp4");
                    String path = file.getAbsolutePath();
                    ((MainActivity)activity).openDraggableView(path, title, offlineData, code, offlineData.get(i), false);
            }
            }
        });

        singleTask = new Timer();
        // Delay 0 and period 1000 ms: the first check runs at once, then once a second until
        // cancelled.
        singleTask.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // Message 0 carries no data; onDestroyView removes pending ones by this what
                    // value.
                    updateLabel.sendEmptyMessage(0);
                } catch (Exception ee) {
                    ee.printStackTrace();

                }
            }
        }, 0, 1000);

        return view;

    }

    /**
     * While offline, the timer calls this every second, so the host menu is reloaded and the retry
     * listener is set again on each tick.
     */
    public void showNoConnectionDialog() {
        ((MainActivity)activity).loadMyDownloadFragmentMenuOnNoInternet();
        rel_no_internet.setVisibility(View.VISIBLE);
        tv_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry only opens the system settings; the next timer tick that finds a
                // connection hides the panel.
                activity.startActivity(new Intent(Settings.ACTION_SETTINGS));

            }
        });

    }

    public void checkConnectionDialog() {
        // When online, the host's normal download menu replaces the offline one and the panel is
        // hidden.
        if (AppUtils.isInternetOn(activity)) {
            ((MainActivity)activity).loadMyDownloadFragmentMenu();
            rel_no_internet.setVisibility(View.GONE);
        } else {
            showNoConnectionDialog();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (activity instanceof AppCompatActivity) {
            ((MainActivity)activity).setScreenTitle(getString(R.string.download));
            ((MainActivity)activity).toolbar.setBackgroundColor(getResources().getColor(R.color.tab_home));
        }
    }

    /**
     * Applies the same title and toolbar color as onActivityCreated, for use outside that
     * lifecycle callback.
     */
    public void setFragmentTitle(){
        if (activity instanceof AppCompatActivity) {
            ((MainActivity)activity).setScreenTitle(getResources().getString(R.string.download));
            ((MainActivity)activity).toolbar.setBackgroundColor(getResources().getColor(R.color.tab_home));
        }
    }

    public void notifiyAdapter() {
        // Redraws with the same offlineData list and does not read the database again; newAdapter
        // does that.
        if (downloadAdapter!=null)
            downloadAdapter.notifyDataSetChanged();

    }

    /** Whether the list has loaded the row of this code. */
    public boolean holds(String code) {
        // Linear scan by exact code match, e.g. true for a code loaded at the last refresh, false
        // for a row added to the database since.
        for (OfflineModel model : offlineData) {
            if (model.code.equals(code))
                return true;
        }
        return false;
    }

    /**
     * Reloads rows from the database and replaces the adapter; unlike onCreateView, it does not
     * rewrite statuses or check the connection. It needs the view to exist, since it touches
     * listView and the empty state.
     */
    public void newAdapter() {
        lin_empty_state.setVisibility(View.GONE);
        activity = getActivity();
        DataBaseHelper dataBaseHelper = new DataBaseHelper(activity);
        offlineData = dataBaseHelper.getOfflineData();
        if(offlineData.size()==0){
            lin_empty_state.setVisibility(View.VISIBLE);
            empty_state_text.setTypeface(null, Typeface.NORMAL);
            empty_state_text.setText(getResources().getString(R.string.no_offline));
        }
        else{
            lin_empty_state.setVisibility(View.GONE);
        }
        downloadAdapter = new MyDownloadAdapter(activity, offlineData);
        listView.setAdapter(downloadAdapter);

    }
    /**
     * Stops the one-second timer; the host calls it when leaving the screen, and the fragment when
     * its view is destroyed.
     */
    public void cancelTask() {
        if (singleTask!=null) {
            // A cancelled Timer cannot be scheduled again; only onCreateView creates a new one.
            singleTask.cancel();
        }

    }

    @Override
    public void onDestroyView() {
        cancelTask();
        // Cancelling first stops new ticks from being queued, then removing message 0 drops any
        // already waiting before the views go away.
        updateLabel.removeMessages(0);
        super.onDestroyView();
    }


}
