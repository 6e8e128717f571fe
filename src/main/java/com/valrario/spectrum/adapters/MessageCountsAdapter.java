/*
 * Shows message senders together with their count of new messages in a RecyclerView and reports a
 * tapped row back to the host. The constructor casts the given Context to SelectedMessageFrom, so
 * the host has to implement that interface. onBindViewHolder later calls it with the row's
 * MessageCountModel. The array is held by reference and read by index in onBindViewHolder and by
 * length in getItemCount.
 */
package com.valrario.spectrum.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.valrario.spectrum.R;
import com.valrario.spectrum.models.responses.messages.MessageCountModel;

public class MessageCountsAdapter extends RecyclerView.Adapter<MessageCountsAdapter.ViewHolder> {
    MessageCountModel[] mDataset;
    private Context context;
    SelectedMessageFrom mListener;

    // Provide a suitable constructor (depends on the kind of dataset)
    public MessageCountsAdapter(Context context, MessageCountModel[] myDataset) {
        this.context = context;

        try {
            // A context that does not implement the interface fails here, and the rethrown
            // exception names that context in its message.
            mListener = (SelectedMessageFrom) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(this.context.toString()
                    + " must implement SelectedMessageFrom");
        }

        mDataset = myDataset;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.count_row, parent, false);

        // Replaces the constructor's context with the parent's, and the ContextCompat color
        // lookups in onBindViewHolder use this one.
        context = parent.getContext();
        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final MessageCountModel thisMsg = mDataset[position];
        holder.tvName.setText(thisMsg.getMessageFrom());

        holder.tvName.setTextColor(ContextCompat.getColor(context, R.color.black));

        // Appending an empty string turns the count into a String, so setText shows it as text.
        holder.tvCount.setText(thisMsg.getNewCount() + "");

        holder.tvCount.setTextColor(ContextCompat.getColor(context, R.color.red));

        // Each bind installs a new listener that captures this row's model, so a recycled view
        // always reports the sender it currently shows.
        holder.clParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.selectedMessageFrom(thisMsg);
            }
        });
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // A null array yields an empty list instead of an exception.
        if (mDataset == null)
            return 0;
        else
            return mDataset.length;
    }

    // Provide a reference to the views for each data item
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ConstraintLayout clParent;
        public TextView tvName;
        public TextView tvCount;

        public ViewHolder(View v) {
            super(v);
            clParent = v.findViewById(R.id.clParent);
            tvName = v.findViewById(R.id.tvName);
            tvCount = v.findViewById(R.id.tvCount);
        }
    }

    /**
     * The host receives the tapped sender's count model through this single callback.
     */
    public interface SelectedMessageFrom {
        public void selectedMessageFrom (MessageCountModel messageFrom);
    }


}
