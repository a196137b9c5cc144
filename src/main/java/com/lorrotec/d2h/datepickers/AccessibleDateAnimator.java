/*
 * A ViewAnimator that answers accessibility window-state events with the stored date, read out
 * with weekday, date and year. All other events get the default handling. Callers set the date
 * with setDateMillis before the event fires.
 */
package com.lorrotec.d2h.datepickers;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ViewAnimator;

public class AccessibleDateAnimator extends ViewAnimator {

    private long mDateMillis;

    public AccessibleDateAnimator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDateMillis(long dateMillis) {
        mDateMillis = dateMillis;
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            // Clearing first makes the formatted date the only utterance. Returning true marks the
            // event as populated, so the default child text is not added.
            event.getText().clear();
            String selectedDateUtterance = DateUtils.formatDateTime(getContext(), mDateMillis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
            event.getText().add(selectedDateUtterance);
            return true;
        }
        return super.dispatchPopulateAccessibilityEvent(event);
    }
}
