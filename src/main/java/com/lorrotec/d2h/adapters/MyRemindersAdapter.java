/*
 * Adapts a list of MyReminderResponseModel.Reminder entries to rows. It reuses convertView when
 * one is given and fills programme, channel_name and time with findViewById on every bind.
 */
package com.lorrotec.d2h.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrotec.d2h.R;
import com.lorrotec.d2h.models.MyReminderResponseModel;

import java.util.List;

/** Rows of MyRemindersActivity: programme, channel and time of each reminder. */
public class MyRemindersAdapter extends BaseAdapter {

    private Activity activity;
    private List<MyReminderResponseModel.Reminder> reminders;

    public MyRemindersAdapter(Activity activity, List<MyReminderResponseModel.Reminder> reminders) {
        this.activity = activity;
        // The list is held by reference, so changes made to it by the caller show after
        // notifyDataSetChanged.
        this.reminders = reminders;
    }

    @Override
    public int getCount() {
        return reminders.size();
    }

    @Override
    public Object getItem(int position) {
        return reminders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when there is no recycled row. A recycled row has all three texts
        // overwritten below, so nothing from its old reminder remains.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.row_my_reminder, parent, false);
        }
        MyReminderResponseModel.Reminder reminder = reminders.get(position);
        ((TextView) convertView.findViewById(R.id.tv_reminder_programme)).setText(reminder.programme);
        ((TextView) convertView.findViewById(R.id.tv_reminder_channel)).setText(reminder.channel_name);
        ((TextView) convertView.findViewById(R.id.tv_reminder_time)).setText(reminder.time);
        return convertView;
    }
}
