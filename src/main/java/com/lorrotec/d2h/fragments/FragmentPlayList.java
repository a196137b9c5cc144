/*
 * Reuses ChannelFragment's flow with the playlist items endpoint. type holds the playlist id, sent
 * as "playlistid", and MyPlayListItemsAdapter also gets it for its rows. Taps keep the parent's
 * handling through the stored LiveTvContentModel.
 */
package com.lorrotec.d2h.fragments;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorrotec.d2h.adapters.MyPlayListItemsAdapter;
import com.lorrotec.d2h.models.LiveTvContentModel;
import com.lorrotec.d2h.utils.ApiConstants;

import java.io.IOException;

/**
 * Items of one playlist (type = playlistid), played on a tap. MainActivity calls refresh() after
 * deleting an item.
 */
public class FragmentPlayList extends ChannelFragment {

    public FragmentPlayList() {
    }

    public FragmentPlayList(String playlistid) {
        super(playlistid);
    }

    @Override
    public void refresh() {
        load(ApiConstants.API_ADDRESS.PLAYLIST_ITEMS.path, "playlistid", type);
    }

    @Override
    protected int showResult(String response) throws IOException {
        liveTvContentModel = new ObjectMapper().readValue(response, LiveTvContentModel.class);
        listView.setAdapter(new MyPlayListItemsAdapter(activity, liveTvContentModel, type));
        return liveTvContentModel.getResult().size();
    }
}
