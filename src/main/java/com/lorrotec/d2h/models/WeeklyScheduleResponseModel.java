/*
 * Jackson target for a weekly schedule reply: error code, message, update time and a list of shows
 * that starts empty.
 */
package com.lorrotec.d2h.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WeeklyScheduleResponseModel {

    public int error_code;
    public String last_updated_time;
    public String error_message;

    public List<ShowModel> result = new ArrayList<>();

}
