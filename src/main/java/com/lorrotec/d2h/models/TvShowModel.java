/*
 * A Serializable TV show entry with an id, a name and an image public id, all as text.
 */
package com.lorrotec.d2h.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TvShowModel implements Serializable {

    public String _id;
    public String name;
    public String image_public_id;
}
