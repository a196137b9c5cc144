/*
 * A playlist entry with its id and name, read through plain getters.
 */
package com.lorrotec.d2h.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PlayListModel {

    public String playlistid;
    public String name;

    public String getPlaylistid() {
        return playlistid;
    }

    public String getName() {
        return name;
    }
}
