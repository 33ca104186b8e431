/*
 * RecyclerView adapter that shows one row per Customer with its location name, distance text and a
 * completion marker, highlighting one selected row.
 */
package com.lannomex.android.bormdm.app.basicmdm;

import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.iotiq.android.gbs.R;

import java.util.List;

public class CustomerListAdapter extends RecyclerView.Adapter<CustomerListAdapter.CustomerViewHolder> {
    private List<Customer> customers;
    /**
     * -1 means no row is selected, because adapter positions start at 0.
     */
    private int selectedPosition = -1;
    /**
     * When false, onBindViewHolder never touches the row's enabled flag, so the row keeps whatever
     * enabled state it already has.
     */
    private boolean enabled;

    public CustomerListAdapter(List<Customer> customers, boolean enabled) {
        this.customers = customers;
        this.enabled = enabled;
    }

    /**
     * Only stores the index. The highlight changes when rows are rebound, so callers must notify
     * the adapter for the change to show.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public CustomerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches rows itself. The cast requires the
        // layout's root to be a ConstraintLayout.
        ConstraintLayout rowLayout = (ConstraintLayout) LayoutInflater.from(viewGroup.getContext()).
                inflate(R.layout.customer_list_row, viewGroup, false);
        return new CustomerViewHolder(rowLayout);
    }

    @Override
    public void onBindViewHolder(CustomerViewHolder customerViewHolder, int i) {
        Customer customer = customers.get(i);
        if(enabled) customerViewHolder.rowLayout.setEnabled(true);
        // Exactly one row can match selectedPosition; every other bound row is cleared, which also
        // resets recycled rows.
        customerViewHolder.rowLayout.setSelected((i == selectedPosition));
        customerViewHolder.locationName.setText(customer.getLocationName());
        // GONE hides the marker for unfinished customers without keeping its space.
        customerViewHolder.statusView.setVisibility(customer.isCompleted()? View.VISIBLE:View.GONE);
        customerViewHolder.distanceStr.setText(customer.getDistanceStr());
    }

    @Override
    public int getItemCount() {
        return customers.size();
    }

    /**
     * Looks up the row's child views once at creation so that binding does not repeat
     * findViewById.
     */
    public static class CustomerViewHolder extends RecyclerView.ViewHolder {
        public ConstraintLayout rowLayout;
        public TextView locationName;
        public TextView distanceStr;
        public TextView statusView;

        public CustomerViewHolder(View v) {
            super(v);
            rowLayout = v.findViewById(R.id.customerListRow);
            locationName = v.findViewById(R.id.locationName);
            distanceStr = v.findViewById(R.id.distanceStr);
            statusView = v.findViewById(R.id.customerStatus);
        }
    }

}
