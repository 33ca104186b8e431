/*
 * Shows network usage in a list where each even position is a header naming the network type and
 * each odd position holds sent and received amounts. getView inflates the row layout only for new
 * views, keeps child views in a ViewHolder, and rebinds the holder to the current row kind.
 * updateRow then fills those views and hides the ones of the other kind, because one layout
 * carries both. A mobile data header also shows an info button that opens an explanatory dialog.
 */
package com.lannomex.android.bormdm.app.management.networkusage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import de.iotiq.android.gbs.R;

import java.util.List;

public class NetworkDataAdapter extends ArrayAdapter<NetworkUsageRow> {

    private final Activity activity;
    private final int rowLayout;
    private final List<NetworkUsageRow> rows;

    public NetworkDataAdapter(Activity activity, int rowLayout, List<NetworkUsageRow> rows) {
        super(activity, rowLayout, rows);
        this.rowLayout = rowLayout;
        this.activity = activity;
        this.rows = rows;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(this.rowLayout, parent, false);
            viewHolder = new ViewHolder();
            bindViews(position, convertView, viewHolder);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            // Rebound on reuse because the recycled view may last have shown the other row kind,
            // whose holder lacks the views this row needs.
            bindViews(position, convertView, viewHolder);
        }
        updateRow(viewHolder, convertView, position);
        return convertView;
    }

    private void showInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(R.string.info);

        builder.setMessage(R.string.network_data_usage_info);

        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK button pressed
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        // The dialog is skipped while the activity is finishing.
        if (!this.activity.isFinishing()) {
            dialog.show();
        }
    }

    private void bindViews(final int position, View convertView, ViewHolder viewHolder) {
        // Header rows keep the type label and info button; data rows clear the type label and keep
        // the four amount views.
        if (getItemViewType(position) == 1) {
            viewHolder.networkType = (TextView) convertView.findViewById(R.id.networkType);
            viewHolder.infoButton = ((ImageButton) convertView.findViewById(R.id.infoButton));
            viewHolder.infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showInfoDialog();
                }

            });
        } else {
            viewHolder.networkType = null;
            viewHolder.sendLabelView = (TextView) convertView.findViewById(R.id.sendLabel);
            viewHolder.sendDataView = (TextView) convertView.findViewById(R.id.sendData);
            viewHolder.receivedLabelView = (TextView) convertView.findViewById(R.id.receivedLabel);
            viewHolder.receivedDataView = (TextView) convertView.findViewById(R.id.receivedData);
        }
    }

    public void updateRow(ViewHolder viewHolder, View convertView, int position) {
        if (getItemViewType(position) == 1) {
            viewHolder.networkType.setVisibility(View.VISIBLE);
            viewHolder.networkType.setText(rows.get(position).getNetworkType());
            // The button appears only when the header text equals the mobile data label string,
            // which is the text the usage fragment gives its mobile header.
            if (viewHolder.networkType.getText()
                    .equals(getContext().getString(R.string.mobile_data_label))) {
                viewHolder.infoButton.setVisibility(View.VISIBLE);
            } else {
                viewHolder.infoButton.setVisibility(View.GONE);
            }
            // Looked up directly because a header's holder does not keep the amount views.
            convertView.findViewById(R.id.sendLabel).setVisibility(View.GONE);
            convertView.findViewById(R.id.sendData).setVisibility(View.GONE);
            convertView.findViewById(R.id.receivedLabel).setVisibility(View.GONE);
            convertView.findViewById(R.id.receivedData).setVisibility(View.GONE);
        } else {
            // A data row's holder has no type label or info button reference, so both are hidden
            // by lookup.
            convertView.findViewById(R.id.networkType).setVisibility(View.GONE);
            convertView.findViewById(R.id.infoButton).setVisibility(View.GONE);
            viewHolder.sendLabelView.setVisibility(View.VISIBLE);
            viewHolder.sendLabelView.setText(activity.getString(R.string.data_sent_label));
            viewHolder.sendDataView.setVisibility(View.VISIBLE);
            viewHolder.sendDataView.setText(rows.get(position).getSentData());
            viewHolder.receivedLabelView.setVisibility(View.VISIBLE);
            viewHolder.receivedLabelView.setText(activity.getString(R.string.data_received_label));
            viewHolder.receivedDataView.setVisibility(View.VISIBLE);
            viewHolder.receivedDataView.setText(rows.get(position).getReceivedData());
        }
    }

    // Even rows show the network type header, odd rows its data
    @Override
    public int getItemViewType(int position) {
        // Positions 0 and 2 give 1 (header) and positions 1 and 3 give 0 (data), so rows must come
        // as header-then-data pairs.
        if (position % 2 == 0) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows are display only; returning false keeps each from being clicked or selected.
        return false;
    }

    static class ViewHolder {
        TextView networkType;
        ImageButton infoButton;
        TextView sendLabelView;
        TextView sendDataView;
        TextView receivedLabelView;
        TextView receivedDataView;
    }
}
