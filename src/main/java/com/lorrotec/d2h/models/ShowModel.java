/*
 * A live TV programme or list item as Jackson fills it, with helpers that turn progtime and
 * duration into an end time, a progress percent and duration text. Each helper parses duration,
 * and all but getShowDuration also parse progtime, so a missing or non-numeric value throws.
 */
package com.lorrotec.d2h.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import com.lorrotec.d2h.utils.AppUtils;

import java.util.Calendar;
import java.util.Locale;

/**
 * A programme or item of a list. progtime is its start "HH:mm" and duration its length in minutes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ShowModel extends VodModel {

    public String title;
    public String type;
    public String channel_name;
    public String channel_logo;
    public String channel_logo_epg;
    public String logo;
    public String logo_epg;
    public String progtime;
    public String duration;

    public String getStartTime() {
        return progtime;
    }

    public String getEndTime() {
        // Wraps past midnight: a 23:30 start plus 90 minutes gives 1500 % 1440 = 60, shown as
        // "01:00".
        int end = (minutes(progtime) + Integer.parseInt(duration.trim())) % (24 * 60);
        return String.format(Locale.US, "%02d:%02d", end / 60, end % 60);
    }

    // Percent of the programme passed by now.
    public int getShowProgress() {
        Calendar now = Calendar.getInstance();
        // Uses the device's local clock, to the minute.
        int passed = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) - minutes(progtime);
        // Handles a show that began before midnight: at 00:10 with a 23:50 start, passed is 10 -
        // 1430 = -1420, plus 1440 = 20.
        if (passed < 0)
            passed += 24 * 60;
        int total = Integer.parseInt(duration.trim());
        // Uses integer division, so 20 of 60 minutes gives 33. The result is capped at 100 once
        // the show is over, and a zero or negative duration gives 0 instead of dividing by zero.
        return total <= 0 ? 0 : Math.min(100, passed * 100 / total);
    }

    public String getShowDuration() {
        int total = Integer.parseInt(duration.trim());
        // For example, 95 minutes becomes "1 hr 35 min" and 60 minutes becomes "1 hr".
        return AppUtils.getDuration(String.valueOf(total / 60), String.valueOf(total % 60));
    }

    /**
     * Reads only hours and minutes, and any seconds part is ignored. Text without a colon throws
     * ArrayIndexOutOfBoundsException.
     */
    private static int minutes(String time) {
        String[] parts = time.trim().split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }
}
