package com.lorrotec.d2h.payment.adapter;

import android.app.Activity;

import com.lorrotec.d2h.models.PackModel;
import com.lorrotec.d2h.payment.fragment.SelectPackFragment;

import java.util.List;

/**
 * Grid of one pack group; groupPosition is its index in SelectPackFragment's group adapters, so a
 * tap here clears the flat grid and every other group.
 */
public class GroupPackGridAdapter extends PackGridAdapter {
    public int mGroupSelected = -1;
    private int groupPosition;

    public GroupPackGridAdapter(Activity activity, SelectPackFragment fragment, List<PackModel> packList, int groupPosition) {
        super(activity, fragment, packList);
        this.groupPosition = groupPosition;
    }

    @Override
    int getSelected() {
        return mGroupSelected;
    }

    @Override
    void select(int position) {
        mGroupSelected = position;
        fragment.notifyPackGridAdapter(groupPosition);
    }
}
