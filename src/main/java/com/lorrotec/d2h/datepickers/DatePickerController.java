package com.lorrotec.d2h.datepickers;

import java.util.Calendar;

/**
 * What a MonthView asks of the picker that hosts it.
 */
public interface DatePickerController {

    /** Last day that may be chosen, or null when there is no limit. */
    Calendar getMaxDate();

    /** A day of the shown month was tapped; month is 0-based. */
    void onDayOfMonthSelected(int year, int month, int day);
}
