/*
 * Shared flow for the browse screens: onCreateView inflates the layout, recovers the type, routes
 * item taps to onItemTap and calls refresh. refresh calls load, which shows the progress bar and
 * sends a GET with at most one query parameter and the session header, with this fragment as the
 * listener. onResponse hides the bar; when the body's error_code is "200" it lets showResult parse
 * the body and set the adapter, and the returned row count decides the empty text. Subclasses
 * override refresh, showResult and onItemTap, and the model that showResult keeps is the one
 * onItemTap indexes.
 */
package com.lorrotec.d2h.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorrotec.d2h.R;
import com.lorrotec.d2h.activities.MainActivity;
import com.lorrotec.d2h.adapters.LiveTvOptionItemsAdapter;
import com.lorrotec.d2h.interfaces.ApiResponseListener;
import com.lorrotec.d2h.models.LiveTvContentModel;
import com.lorrotec.d2h.models.ShowModel;
import com.lorrotec.d2h.utils.ApiCall;
import com.lorrotec.d2h.utils.ApiConstants;
import com.lorrotec.d2h.utils.AppSharedPrefrence;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Playable items of one CONTENT type (livetv, a home tab, "tvshows", a category or season id).
 * The other browse fragments reuse its list, request and empty state.
 */
public class ChannelFragment extends Fragment implements ApiResponseListener {
    protected Activity activity;
    protected String type;
    /**
     * A subclass may set another layout in its constructor, before inflation; the layout needs
     * browse_list, browse_empty and browse_bar.
     */
    protected int layout = R.layout.fragment_channel;
    protected AbsListView listView;
    /**
     * Set by showResult and read by onItemTap, so taps work only on a list that was filled from
     * it.
     */
    protected LiveTvContentModel liveTvContentModel;
    private TextView emptyText;
    private ProgressBar bar;

    public ChannelFragment() {
    }

    public ChannelFragment(String type) {
        this.type = type;
        // An empty bundle, so onCreateView can store the type even if no caller set arguments.
        setArguments(new Bundle());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layout, container, false);
        activity = getActivity();
        // The pager adapters replace the arguments after construction, so the type is put back
        // here, where a restored instance (no-arg ctor) reads it.
        if (type == null)
            type = getArguments().getString("channel_type");
        getArguments().putString("channel_type", type);
        listView = (AbsListView) view.findViewById(R.id.browse_list);
        emptyText = (TextView) view.findViewById(R.id.browse_empty);
        bar = (ProgressBar) view.findViewById(R.id.browse_bar);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onItemTap(position);
            }
        });
        refresh();
        return view;
    }

    public void refresh() {
        // The type travels as the query parameter "type".
        load(ApiConstants.API_ADDRESS.CONTENT.path, "type", type);
    }

    protected void load(String path, String key, String value) {
        bar.setVisibility(View.VISIBLE);
        HashMap<String, String> params = new HashMap<>();
        // A null key sends no parameters, as TvShowsFragment does for the VOD categories.
        if (key != null)
            params.put(key, value);
        Map<String, String> headers = new HashMap<>();
        headers.put("appinventiv", "digivive");
        // The stored session id goes out as the authorization header.
        headers.put("authorization", AppSharedPrefrence.getString(activity, AppSharedPrefrence.PREF_KEY.OTP_SESSION_ID));
        // Every subclass sends the same tag and request code 1, so replies are not told apart by
        // code.
        ApiCall.getInstance().makeGetRequest(activity, path, params, headers, this, "browse", 1);
    }

    /**
     * Parses a 200 reply, sets the list's adapter and returns the number of rows.
     */
    protected int showResult(String response) throws IOException {
        liveTvContentModel = new ObjectMapper().readValue(response, LiveTvContentModel.class);
        listView.setAdapter(new LiveTvOptionItemsAdapter(activity, liveTvContentModel, this, "all"));
        // A missing result list throws here; onResponse catches that and shows the empty text.
        return liveTvContentModel.getResult().size();
    }

    protected void onItemTap(int position) {
        ShowModel showModel = liveTvContentModel.getResult().get(position);
        MainActivity mainActivity = (MainActivity) activity;
        // MainActivity's fields are filled with the item's charge code, packs and id before
        // getVideoUrlFromChargeCode runs, and isResume is cleared.
        mainActivity.charge_code = showModel.code;
        mainActivity.packs = showModel.getPacks();
        mainActivity.asset_id = showModel._id;
        mainActivity.isResume = false;
        mainActivity.getVideoUrlFromChargeCode();
    }

    @Override
    public void onResponse(String response, int requestCode) throws IOException {
        // A reply can arrive after the fragment is detached or while the activity is finishing;
        // the views are left alone then.
        if (activity.isFinishing() || !isAdded()) {
            return;
        }
        bar.setVisibility(View.GONE);
        int count = 0;
        try {
            // getString turns a numeric 200 into "200", so both forms match.
            if (new JSONObject(response).getString("error_code").equals("200"))
                count = showResult(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
        emptyText.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onError(String error, int requestCode) {
        // On failure the list keeps whatever it held, and the empty text is shown over it.
        if (activity.isFinishing() || !isAdded()) {
            return;
        }
        bar.setVisibility(View.GONE);
        emptyText.setVisibility(View.VISIBLE);
    }
}
