/*
 * Shows device state entries as name/value rows in a list, reusing row views through a ViewHolder
 * stored as the view tag. Each row shows the name followed by a colon and the value's string form.
 */
package com.lannomex.android.bormdm.app.management.log;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.iotiq.android.gbs.R;

import java.util.List;

/**
 * Adapter for collected device info view
 * */
public class InfoRowAdapter extends ArrayAdapter<DeviceStateEntry> {

    private final int layoutResId;
    private final Context context;
    private final List<DeviceStateEntry> items;

    public InfoRowAdapter(Context context, int resource, List<DeviceStateEntry> objects) {
        super(context, resource, objects);

        this.layoutResId = resource;
        this.context = context;
        this.items = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        DeviceStateEntry entry = this.items.get(position);
        ViewHolder holder;

        if (convertView == null) {
            // The adapter must be created with an Activity context; any other Context fails this
            // cast when a new row is inflated.
            Activity activity = (Activity) this.context;
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(this.layoutResId, parent, false);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.rowInfoName);
            holder.valueView = (TextView) convertView.findViewById(R.id.rowInfoValue);
            convertView.setTag(holder);
        } else {
            // Recycled rows already carry their holder, so findViewById runs only once per
            // inflated row.
            holder = (ViewHolder) convertView.getTag();
        }

        this.bindRow(holder, entry);

        return convertView;
    }

    /**
     * Bind data to view
     * */
    public void bindRow(ViewHolder holder, DeviceStateEntry entry) {

        holder.nameView.setText(entry.getName() + ": ");
        // A null value shows as an empty string.
        if (entry.getValue() != null) {
            holder.valueView.setText(entry.getValue().toString());
        } else {
            holder.valueView.setText("");
        }
    }

    static class ViewHolder {
        TextView nameView;
        TextView valueView;
    }
}
