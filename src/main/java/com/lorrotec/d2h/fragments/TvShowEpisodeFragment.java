package com.lorrotec.d2h.fragments;

import com.lorrotec.d2h.models.TvShowModel;
import com.lorrotec.d2h.utils.ApiConstants;

/**
 * Episodes of one show: its CONTENT rows (type = the show's _id), played on a tap.
 */
public class TvShowEpisodeFragment extends ChannelFragment {

    public TvShowEpisodeFragment() {
    }

    public TvShowEpisodeFragment(TvShowModel show) {
        super(show._id);
    }

    /** The "Latest" page (its tab title comes as "type") lists the newest episodes first. */
    @Override
    public void refresh() {
        if ("Latest".equals(getArguments().getString("type")))
            load(ApiConstants.API_ADDRESS.CONTENT.path, "latest", type);
        else
            super.refresh();
    }
}
