/*
 * A Jackson target for a movies reply, holding an error code and the MoviesModel rows. The list
 * starts empty, so a reply without result gives an empty list.
 */
package com.lorrotec.d2h.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MoviesContentModel {

    public int error_code;
    public List<MoviesModel> result = new ArrayList<>();

    public int getError_code() {
        return error_code;
    }

    public List<MoviesModel> getResult() {
        return result;
    }
}
