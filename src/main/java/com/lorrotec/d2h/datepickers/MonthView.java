/*
 * setMonthParams stores the year, month and selected day, works out today's day when the month is
 * the current one, the column of day 1 and the month's length, then requests a new layout and a
 * redraw. onMeasure sizes the view to one header row plus as many week rows as needed. onDraw
 * places each day in its cell and passes the cell bounds to drawMonthDay. getDayFromLocation
 * reverses the same grid math for touches, and the controller supplies the max date and receives
 * taps.
 */
package com.lorrotec.d2h.datepickers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lorrotec.d2h.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * One month as a grid of day cells under a row of weekday initials. Subclasses draw each day in
 * drawMonthDay; a tap on a day inside the allowed range is passed to the controller.
 */
public abstract class MonthView extends View {
    private static final int NUM_COLUMNS = 7;
    /**
     * Static, yet every constructor rewrites both from the display density, so all month views
     * share the last value written.
     */
    protected static int MINI_DAY_NUMBER_TEXT_SIZE;
    protected static int DAY_SELECTED_CIRCLE_SIZE;

    protected final DatePickerController mController;
    protected Paint mMonthNumPaint, mSelectedCirclePaint, mDayOfWeekPaint;
    protected int mDayTextColor, mSelectedDayTextColor, mTodayNumberColor, mHighlightedDayTextColor, mDisabledDayTextColor;
    /**
     * -1 marks no selected day, or no today in the shown month.
     */
    protected int mYear, mMonth, mSelectedDay = -1, mToday = -1;
    protected boolean mHasToday;
    /**
     * mDayOffset is the column of day 1, counted from the locale's first weekday.
     */
    private int mRowHeight, mNumDays, mDayOffset;

    public MonthView(Context context, AttributeSet attrs, DatePickerController controller) {
        super(context, attrs);
        mController = controller;
        float density = context.getResources().getDisplayMetrics().density;
        MINI_DAY_NUMBER_TEXT_SIZE = (int) (16 * density);
        DAY_SELECTED_CIRCLE_SIZE = (int) (16 * density);
        // At density 2 the rows are 80 px high and the day numbers 32 px.
        mRowHeight = (int) (40 * density);
        int accent = context.getResources().getColor(R.color.tab_home);
        mDayTextColor = Color.DKGRAY;
        mHighlightedDayTextColor = Color.BLACK;
        mSelectedDayTextColor = Color.WHITE;
        mTodayNumberColor = accent;
        mDisabledDayTextColor = Color.LTGRAY;
        mMonthNumPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMonthNumPaint.setTextSize(MINI_DAY_NUMBER_TEXT_SIZE);
        mMonthNumPaint.setTextAlign(Paint.Align.CENTER);
        mSelectedCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSelectedCirclePaint.setColor(accent);
        mDayOfWeekPaint = new Paint(mMonthNumPaint);
        mDayOfWeekPaint.setColor(Color.GRAY);
        // Weekday initials are three quarters of the day number size, e.g. 24 px next to 32 px
        // numbers.
        mDayOfWeekPaint.setTextSize(MINI_DAY_NUMBER_TEXT_SIZE * 3 / 4);
    }

    /** Shows the given month (0-based) with selectedDay marked (-1 for none). */
    public void setMonthParams(int year, int month, int selectedDay) {
        mYear = year;
        mMonth = month;
        mSelectedDay = selectedDay;
        Calendar calendar = Calendar.getInstance();
        // Compared with the real current date, so the today mark appears only in the current
        // month.
        mHasToday = calendar.get(Calendar.YEAR) == year && calendar.get(Calendar.MONTH) == month;
        mToday = mHasToday ? calendar.get(Calendar.DAY_OF_MONTH) : -1;
        // Clearing resets the time fields before the weekday of day 1 is read.
        calendar.clear();
        calendar.set(year, month, 1);
        // Adding NUM_COLUMNS keeps the value non-negative; with weeks starting Monday (2) and day
        // 1 on a Sunday (1), (1 - 2 + 7) % 7 = 6, the last column.
        mDayOffset = (calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + NUM_COLUMNS) % NUM_COLUMNS;
        mNumDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // A new month can need a different number of rows, so the height has to be measured again.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ceiling of cells over 7: offset 6 with 31 days gives (6 + 31 + 6) / 7 = 6 rows; the
        // extra row in the height is the weekday header.
        int rows = (mDayOffset + mNumDays + NUM_COLUMNS - 1) / NUM_COLUMNS;
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mRowHeight * (rows + 1));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int cellWidth = getWidth() / NUM_COLUMNS;
        String[] weekdays = new DateFormatSymbols().getShortWeekdays();
        int firstDay = Calendar.getInstance().getFirstDayOfWeek();
        for (int i = 0; i < NUM_COLUMNS; i++) {
            // Weekday constants run 1 to 7 and getShortWeekdays uses the same indexes; with Monday
            // (2) first, i = 0 gives (1 + 0) % 7 + 1 = 2, Monday, and i = 6 gives (1 + 6) % 7 + 1
            // = 1, Sunday.
            String name = weekdays[(firstDay - 1 + i) % NUM_COLUMNS + 1];
            canvas.drawText(name.substring(0, 1), cellWidth * i + cellWidth / 2, mRowHeight * 2 / 3, mDayOfWeekPaint);
        }
        for (int day = 1; day <= mNumDays; day++) {
            int cell = mDayOffset + day - 1;
            int startX = (cell % NUM_COLUMNS) * cellWidth;
            // The +1 skips the header row.
            int startY = (cell / NUM_COLUMNS + 1) * mRowHeight;
            // The baseline sits a third of the text size below the cell centre, so the number
            // appears centred vertically.
            drawMonthDay(canvas, mYear, mMonth, day, startX + cellWidth / 2, startY + mRowHeight / 2 + MINI_DAY_NUMBER_TEXT_SIZE / 3,
                    startX, startX + cellWidth, startY, startY + mRowHeight);
        }
    }

    /** The day under (x, y), or -1 outside the days of the month. */
    public int getDayFromLocation(float x, float y) {
        // Subtracting 1 makes header touches negative. With 80 px rows, y = 170 gives row 1, and
        // the third column (2) with offset 6 gives 1 * 7 + 2 - 6 + 1 = 4.
        int row = (int) (y / mRowHeight) - 1;
        int column = (int) (x * NUM_COLUMNS / getWidth());
        int day = row * NUM_COLUMNS + column - mDayOffset + 1;
        return row < 0 || column < 0 || column >= NUM_COLUMNS || day < 1 || day > mNumDays ? -1 : day;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only lifting the finger selects; returning true for every event keeps the gesture coming
        // to this view until ACTION_UP.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int day = getDayFromLocation(event.getX(), event.getY());
            if (day > 0 && !isOutOfRange(mYear, mMonth, day)) {
                mController.onDayOfMonthSelected(mYear, mMonth, day);
            }
        }
        return true;
    }

    /** True for days after the controller's max date. */
    protected boolean isOutOfRange(int year, int month, int day) {
        Calendar max = mController.getMaxDate();
        if (max == null) {
            return false;
        }
        int maxYear = max.get(Calendar.YEAR), maxMonth = max.get(Calendar.MONTH);
        // Compares year first, then month, then day, so any later year or month is out of range
        // whatever its day.
        return year > maxYear || (year == maxYear && (month > maxMonth || (month == maxMonth && day > max.get(Calendar.DAY_OF_MONTH))));
    }

    /** This picker marks no days apart from today and the selection. */
    protected boolean isHighlighted(int year, int month, int day) {
        return false;
    }

    public abstract void drawMonthDay(Canvas canvas, int year, int month, int day, int x, int y, int startX, int stopX, int startY, int stopY);
}
