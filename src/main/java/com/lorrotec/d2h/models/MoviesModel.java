/*
 * One movie row, with a title and type added to VodModel, as Jackson fills it.
 */
package com.lorrotec.d2h.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MoviesModel extends VodModel {

    public String title;
    public String type;
}
