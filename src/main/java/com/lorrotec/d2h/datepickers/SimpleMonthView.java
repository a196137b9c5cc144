/*
 * Draws one day cell of a month grid. It first draws a circle behind the selected day, then draws
 * the day number. The number's weight and colour depend on range, selection, today and highlight
 * state, all kept in the fields of the MonthView base class.
 */
package com.lorrotec.d2h.datepickers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;

public class SimpleMonthView extends MonthView {

    public SimpleMonthView (Context context, AttributeSet attrs, DatePickerController controller) {
        super(context, attrs, controller);
    }

    @Override
    public void drawMonthDay(Canvas canvas, int year, int month, int day, int x, int y, int startX, int stopX, int startY, int stopY) {
        if (mSelectedDay == day) {
            // The circle's centre is raised by a third of the text size, so it surrounds the
            // glyphs instead of centring on the text baseline y.
            canvas.drawCircle(x, y - (MINI_DAY_NUMBER_TEXT_SIZE / 3), DAY_SELECTED_CIRCLE_SIZE, mSelectedCirclePaint);
        }

        // The typeface is reset on every call because mMonthNumPaint is shared by all cells.
        // Without the else branch, a bold face would carry over into the next day drawn.
        if (isHighlighted(year, month, day) == true) {
            mMonthNumPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        } else {
            mMonthNumPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        }
        // If we have a mindate or maxdate, give disabled numbers a different color.
        if (isOutOfRange(year, month, day)) {
            mMonthNumPaint.setColor(mDisabledDayTextColor);
        } else if (mSelectedDay == day) {
            mMonthNumPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            mMonthNumPaint.setColor(mSelectedDayTextColor);
        } else if (mHasToday && (mToday == day)) {
            mMonthNumPaint.setColor(mTodayNumberColor);
        } else {
            mMonthNumPaint.setColor(isHighlighted(year, month, day) ? mHighlightedDayTextColor : mDayTextColor);
        }

        canvas.drawText(String.format("%d", day), x, y, mMonthNumPaint);
    }
}
