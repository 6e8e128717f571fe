/*
 * Lists OfflineBatch entries in a RecyclerView, one row per batch showing its type string and
 * formatted date. A tap on a row hands that batch to the OnItemClickListener given at
 * construction. The list is held by reference, so the caller changes it and then notifies the
 * adapter for the rows to refresh.
 */
package com.valrario.spectrum.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.valrario.spectrum.R;
import com.valrario.spectrum.models.offline_actions.OfflineBatch;
import com.valrario.spectrum.tools.OnItemClickListener;

import java.util.ArrayList;

public class OfflineDataAdapter extends RecyclerView.Adapter<OfflineDataAdapter.ViewHolder> {

    private String TAG = getClass().getSimpleName();
    private Context mContext;
    private ArrayList<OfflineBatch> clockins;
    private final OnItemClickListener listener;

    /**
     * Stores the list and listener as given, with no copy. A null list is allowed and shows as
     * empty.
     */
    public OfflineDataAdapter(ArrayList<OfflineBatch> clockin, Context context, OnItemClickListener itemClickListener) {
        this.clockins = clockin;
        this.mContext = context;
        this.listener = itemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row_offline_data, parent, false);

        mContext = parent.getContext();
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Reads the batch by position from the shared list, so the list must not shrink between
        // the count being taken and this bind.
        final OfflineBatch model = clockins.get(position);
        holder.tvType.setText(model.getTypeString());

        holder.tvDate.setText(model.getFormattedDate());

        // A new listener is set on each bind and captures this row's batch, so a recycled row
        // reports the batch it currently shows.
        holder.rowParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(model);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Returns zero for a null list, so the RecyclerView shows nothing instead of failing.
        return (clockins != null) ? clockins.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout rowParent;
        TextView tvType;
        TextView tvDate;

        public ViewHolder(View v) {
            super(v);
            rowParent = v.findViewById(R.id.rowParent);
            tvType = v.findViewById(R.id.tvType);
            tvDate = v.findViewById(R.id.tvDate);
        }
    }
}
