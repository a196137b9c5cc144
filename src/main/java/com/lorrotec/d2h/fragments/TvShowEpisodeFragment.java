package com.lorrotec.d2h.fragments;

import com.lorrotec.d2h.models.TvShowModel;

/**
 * Episodes of one show: its CONTENT rows (type = the show's _id), played on a tap.
 */
public class TvShowEpisodeFragment extends ChannelFragment {

    public TvShowEpisodeFragment() {
    }

    public TvShowEpisodeFragment(TvShowModel show) {
        super(show._id);
    }
}
