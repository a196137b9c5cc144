/*
 * Sends the show id held in type as "show_id" to the seasons endpoint and keeps the parsed
 * TvShowSeasonModel, so that a tapped position maps to a season.
 */
package com.lorrotec.d2h.fragments;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorrotec.d2h.activities.MainActivity;
import com.lorrotec.d2h.adapters.TvShowSeasonOptionsItemsAdapter;
import com.lorrotec.d2h.models.TvShowModel;
import com.lorrotec.d2h.models.TvShowSeasonModel;
import com.lorrotec.d2h.utils.ApiConstants;

import java.io.IOException;

/**
 * Seasons of one show (type = the show's _id); a tap lists the season's items.
 */
public class TvShowSeasonFragment extends ChannelFragment {
    /**
     * Filled by showResult and indexed by onItemTap with the same positions as the adapter built
     * from it.
     */
    private TvShowSeasonModel tvShowSeasonModel;

    public TvShowSeasonFragment() {
    }

    public TvShowSeasonFragment(TvShowModel show) {
        super(show._id);
    }

    @Override
    public void refresh() {
        load(ApiConstants.API_ADDRESS.TVSHOW_SEASONS.path, "show_id", type);
    }

    @Override
    protected int showResult(String response) throws IOException {
        // Parsed as a season model rather than the parent's content model, so liveTvContentModel
        // stays unset here.
        tvShowSeasonModel = new ObjectMapper().readValue(response, TvShowSeasonModel.class);
        listView.setAdapter(new TvShowSeasonOptionsItemsAdapter(activity, tvShowSeasonModel));
        return tvShowSeasonModel.getResult().size();
    }

    /**
     * Passes the season's _id, not the show's, to MainActivity.loadChannelFragment.
     */
    @Override
    protected void onItemTap(int position) {
        ((MainActivity) activity).loadChannelFragment(tvShowSeasonModel.getResult().get(position)._id);
    }
}
