/*
 * Jackson target for one batch of video-on-demand items: a count, status fields and a list of
 * VodModel entries, with unmatched properties collected into additionalProperties. addDataToList
 * appends more items to the same result list, so several fetched batches can be merged into one
 * model.
 */
package com.lorrotec.d2h.models;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VodContentModel {

    public int count;
    private int error_code;
    private String last_updated_time;
    private String error_message;
    private List<VodModel> result = new ArrayList<VodModel>();

    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    public int getError_code() {
        return error_code;
    }


    public String getLast_updated_time() {
        return last_updated_time;
    }


    public String getError_message() {
        return error_message;
    }


    public List<VodModel> getResult() {
        return result;
    }


    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    public void addDataToList(List<VodModel> tempList) {

        // Appends in place to the list that getResult returns; a null tempList throws
        // NullPointerException.
        result.addAll(tempList);

    }

}
