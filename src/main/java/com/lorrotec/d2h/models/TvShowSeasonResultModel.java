/*
 * Jackson target for one season entry: code, id, season number, episode and image, all kept as
 * strings.
 */
package com.lorrotec.d2h.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TvShowSeasonResultModel {

    public String code;

    public String _id;
    public String season_number;
    public String season_episode;
    public String season_image;

}
