/*
 * A Jackson target for the reminder reply. result has no default, so it is null when the reply
 * lacks it; each Reminder holds programme, channel name and time as text.
 */
package com.lorrotec.d2h.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MyReminderResponseModel {

    public int error_code;
    public List<Reminder> result;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Reminder {
        public String programme;
        public String channel_name;
        public String time;
    }
}
