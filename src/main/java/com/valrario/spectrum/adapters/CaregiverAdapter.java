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
import com.valrario.spectrum.models.responses.messages.CaregiverModel;

/**
 * Lists caregivers by name; tapping a row hands that caregiver to the host context, which must
 * implement SelectedCaregiver.
 */
public class CaregiverAdapter extends RecyclerView.Adapter<CaregiverAdapter.ViewHolder> {
    CaregiverModel[] mDataset;
    SelectedCaregiver mListener;
    private Context context;

    // Provide a suitable constructor (depends on the kind of dataset)
    public CaregiverAdapter(Context context, CaregiverModel[] myDataset) {
        this.context = context;

        try {
            // The constructor context doubles as the listener, so a context without
            // SelectedCaregiver fails here, at construction, not on the first tap.
            mListener = (SelectedCaregiver) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(this.context.toString()
                    + " must implement SelectedCaregiver");
        }

        mDataset = myDataset;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public CaregiverAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.caregiver_row, parent, false);

        // From here on, bind resolves colors against the RecyclerView's own context rather than
        // the one passed to the constructor.
        context = parent.getContext();
        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final CaregiverModel thisCaregiver = mDataset[position];
        holder.tvName.setText(thisCaregiver.getFirstLastName());

        holder.tvName.setTextColor(ContextCompat.getColor(context, R.color.black));

        // Set again on every bind because holders are recycled; it captures this position's
        // caregiver, so a tap always reports the row currently shown.
        holder.clParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.selectedCaregiver(thisCaregiver);
            }
        });
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // A null dataset shows as an empty list.
        if (mDataset == null)
            return 0;
        else
            return mDataset.length;
    }

    // Provide a reference to the views for each data item
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ConstraintLayout clParent;
        public TextView tvName;

        public ViewHolder(View v) {
            super(v);
            clParent = v.findViewById(R.id.clParent);
            tvName = v.findViewById(R.id.tvName);
        }
    }

    public interface SelectedCaregiver {
        public void selectedCaregiver (CaregiverModel caregiver);
    }


}
