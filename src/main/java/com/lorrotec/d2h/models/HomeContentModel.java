/*
 * A Jackson target for the home reply: an error code, news ticker text and time, a count, and the
 * HomeModel rows, which start as an empty list.
 */
package com.lorrotec.d2h.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HomeContentModel {

    public int error_code;
    public String news_ticker;
    public String news_ticker_time;
    public int count;
    public List<HomeModel> result = new ArrayList<>();

    public int getError_code() {
        return error_code;
    }

    public List<HomeModel> getResult() {
        return result;
    }

    /**
     * Appends in place, so rows from several replies can be gathered into one model. A null
     * argument throws NullPointerException from addAll.
     */
    public void addDataToList(List<HomeModel> tempList) {
        result.addAll(tempList);
    }
}
