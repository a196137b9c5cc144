/*
 * A fast-scroller section bubble that shows any section object as its String.valueOf text in
 * white, so a null section reads "null". The three constructors forward to the library base class
 * for creation from code or from XML.
 */
package com.lorrotec.d2h.example;

import android.content.Context;
import android.util.AttributeSet;

import com.lorrotec.d2h.R;

import xyz.danoz.recyclerviewfastscroller.sectionindicator.title.SectionTitleIndicator;

public class ColorGroupSectionTitleIndicator extends SectionTitleIndicator<Object> {

    public ColorGroupSectionTitleIndicator(Context context) {
        super(context);
    }

    public ColorGroupSectionTitleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorGroupSectionTitleIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setSection(Object o) {
        // The text colour is applied again on every section change, together with the title.
        setTitleText(String.valueOf(o));
        setIndicatorTextColor(getResources().getColor(R.color.white));
    }
}
