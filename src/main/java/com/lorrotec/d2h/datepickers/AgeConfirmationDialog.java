/*
 * Keeps the chosen date in one Calendar that every path changes (month arrows, the year spinner,
 * and taps that the month view reports through onDayOfMonthSelected) before updateViews copies it
 * into the views. Moves between months go through moveTo, which clamps the day to the month's
 * length and the date to mMaxDate. newInstance and setMaxDate may run before onCreateView:
 * updateViews does nothing until the month view exists, and onCreateView builds the year list from
 * the calendar and the max date at that point.
 */
package com.lorrotec.d2h.datepickers;

import android.app.DialogFragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorrotec.d2h.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Date-of-birth picker: one SimpleMonthView inside an AccessibleDateAnimator, arrows for the month, a
 * year spinner, days after the max date greyed and not selectable. OK reports the date (month
 * 0-based) to the OnDateSetListener.
 */
public class AgeConfirmationDialog extends DialogFragment implements DatePickerController, View.OnClickListener {
    /**
     * Lowest year in the spinner and the lower bound for the previous-month arrow.
     */
    private static final int MIN_YEAR = 1900;
    private static final String FONT = "Roboto-Medium";

    public interface OnDateSetListener {
        void onDateSet(AgeConfirmationDialog view, int year, int monthOfYear, int dayOfMonth, int yearEnd, int monthOfYearEnd, int dayOfMonthEnd);
    }

    /**
     * May be null; OK then only dismisses.
     */
    private OnDateSetListener mCallBack;
    private final Calendar mCalendar = Calendar.getInstance();
    /**
     * Null means no upper limit: the spinner then starts at the later of the chosen year and
     * MIN_YEAR, and moveTo does no clamping.
     */
    private Calendar mMaxDate;
    /**
     * Years in descending order, so position 0 is the latest year; rebuilt on each onCreateView.
     */
    private final List<Integer> mYears = new ArrayList<>();
    private SimpleMonthView mMonthView;
    private AccessibleDateAnimator mAnimator;
    private TextView mSelectedDate, mMonthLabel;
    private Spinner mYearSpinner;

    public AgeConfirmationDialog() {
    }

    public static AgeConfirmationDialog newInstance(OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        AgeConfirmationDialog dialog = new AgeConfirmationDialog();
        dialog.mCallBack = callBack;
        // set changes only the date fields; the time of day stays as getInstance left it.
        dialog.mCalendar.set(year, monthOfYear, dayOfMonth);
        return dialog;
    }

    /**
     * Call after newInstance: moveTo then pulls a stored date that lies after the limit back to
     * the max date. Before onCreateView only the calendar changes.
     */
    public void setMaxDate(Calendar calendar) {
        mMaxDate = calendar;
        moveTo(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH));
    }

    @Override
    public Calendar getMaxDate() {
        return mMaxDate;
    }

    @Override
    public void onDayOfMonthSelected(int year, int month, int day) {
        // The month view reports only days that are not out of range, so no clamping is done here.
        mCalendar.set(year, month, day);
        updateViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_age_confirmation, container, false);
        mSelectedDate = (TextView) view.findViewById(R.id.age_selected_date);
        mMonthLabel = (TextView) view.findViewById(R.id.age_month);
        Typeface font = TypefaceHelper.get(getActivity(), FONT);
        mSelectedDate.setTypeface(font);
        mMonthLabel.setTypeface(font);
        view.findViewById(R.id.age_prev_month).setOnClickListener(this);
        view.findViewById(R.id.age_next_month).setOnClickListener(this);
        view.findViewById(R.id.age_ok).setOnClickListener(this);
        view.findViewById(R.id.age_cancel).setOnClickListener(this);
        mYears.clear();
        // Example: a calendar in 1990 with a max date in 2007 gives 2007 down to 1900; with no max
        // date it gives 1990 down to 1900, and a year below 1900 still yields the single entry
        // 1900.
        int lastYear = Math.max(mCalendar.get(Calendar.YEAR), mMaxDate != null ? mMaxDate.get(Calendar.YEAR) : MIN_YEAR);
        for (int year = lastYear; year >= MIN_YEAR; year--) {
            mYears.add(year);
        }
        mYearSpinner = (Spinner) view.findViewById(R.id.age_year);
        mYearSpinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, mYears));
        mYearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // updateViews moves the spinner to the calendar's year, and this check makes the
                // listener do nothing when a selection only echoes the current year.
                if (mYears.get(position) != mCalendar.get(Calendar.YEAR)) {
                    moveTo(mYears.get(position), mCalendar.get(Calendar.MONTH));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mAnimator = (AccessibleDateAnimator) view.findViewById(R.id.age_animator);
        // Built in code with this dialog as its controller, so taps arrive in onDayOfMonthSelected
        // and the view's range checks read getMaxDate.
        mMonthView = new SimpleMonthView(getActivity(), null, this);
        mAnimator.addView(mMonthView);
        // First call that reaches the views, since mMonthView was null until the line above.
        updateViews();
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.age_prev_month || id == R.id.age_next_month) {
            // Works on a copy set to day 1, so only its year and month are taken; moveTo then
            // restores the original day, clamped to the new month's length.
            Calendar month = (Calendar) mCalendar.clone();
            month.set(Calendar.DAY_OF_MONTH, 1);
            month.add(Calendar.MONTH, id == R.id.age_next_month ? 1 : -1);
            // Stepping back from January 1900 would reach 1899, so the arrow does nothing there;
            // forward steps are left to moveTo's clamp to the max date.
            if (month.get(Calendar.YEAR) >= MIN_YEAR) {
                moveTo(month.get(Calendar.YEAR), month.get(Calendar.MONTH));
            }
        } else {
            if (id == R.id.age_ok && mCallBack != null) {
                // The same date fills both the start and the end parameters of the listener.
                int year = mCalendar.get(Calendar.YEAR), month = mCalendar.get(Calendar.MONTH), day = mCalendar.get(Calendar.DAY_OF_MONTH);
                mCallBack.onDateSet(this, year, month, day, year, month, day);
            }
            // OK and cancel both close the dialog.
            dismiss();
        }
    }

    /** Shows the given month, keeping the day where it exists and never passing the max date. */
    private void moveTo(int year, int month) {
        // Setting day 1 first stops the day from rolling over while the year and month change;
        // e.g. 31 March moved to February 2001 becomes 28 February, since min(31, 28) = 28.
        int day = mCalendar.get(Calendar.DAY_OF_MONTH);
        mCalendar.set(year, month, 1);
        mCalendar.set(Calendar.DAY_OF_MONTH, Math.min(day, mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        // A date after the limit is replaced by the max date itself, so stepping past it lands on
        // the last allowed day.
        if (mMaxDate != null && mCalendar.after(mMaxDate)) {
            mCalendar.set(mMaxDate.get(Calendar.YEAR), mMaxDate.get(Calendar.MONTH), mMaxDate.get(Calendar.DAY_OF_MONTH));
        }
        updateViews();
    }

    private void updateViews() {
        // Before onCreateView there are no views; the calendar still keeps the change.
        if (mMonthView == null) {
            return;
        }
        mMonthView.setMonthParams(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
        mSelectedDate.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(mCalendar.getTime()));
        mMonthLabel.setText(new SimpleDateFormat("MMMM", Locale.getDefault()).format(mCalendar.getTime()));
        // indexOf gives -1 for a year missing from the list, e.g. one after the latest year when
        // there is no max date; max with 0 then selects the latest year.
        mYearSpinner.setSelection(Math.max(mYears.indexOf(mCalendar.get(Calendar.YEAR)), 0));
        mAnimator.setDateMillis(mCalendar.getTimeInMillis());
    }
}
