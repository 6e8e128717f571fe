/*
 * Does the same checkbox selection job as the ListView adapter, for a RecyclerView instead. The
 * caller's ArrayList of selected option numbers is kept, not copied. Ticks and unticks write
 * straight into it, and getSelectedOptionNumbers hands that same list back. onCreateViewHolder
 * inflates a row and records the parent's context. onBindViewHolder then uses that context to
 * colour the row, sets the checkbox text and restores the tick state from the list.
 */
package com.valrario.spectrum.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.valrario.spectrum.R;
import com.valrario.spectrum.models.responses.OptionModel;

import java.util.ArrayList;
import java.util.List;

public class OptionRecyclerAdapter extends RecyclerView.Adapter<OptionRecyclerAdapter.ViewHolder> {

    private String TAG = getClass().getSimpleName();
    private Context mContext;

    private ArrayList<OptionModel> activities;
    /**
     * Read on every bind to decide the tick state and written by every checkbox listener.
     */
    private List<Integer> selectedOptionNumbers;

    public OptionRecyclerAdapter(ArrayList<OptionModel> activities, ArrayList<Integer> selectedOptionNumbers, Context mContext) {
        this.activities = activities;
        this.selectedOptionNumbers = selectedOptionNumbers;
        this.mContext = mContext;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_activity, parent, false);
        // Replaces the constructor's context with the parent's, which onBindViewHolder then uses
        // for colour lookups.
        mContext = parent.getContext();

        return new OptionRecyclerAdapter.ViewHolder(view);
    }

    /**
     * Looks up the row's two views once per inflation; RecyclerView reuses the holder for later
     * positions.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout rowParent;
        CheckBox checkBox;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            rowParent = itemView.findViewById(R.id.rowParent);
            checkBox = itemView.findViewById(R.id.checkBox);
        }
    }

    /**
     * Binding can land on a holder last used for another position, so colour, text, tick state and
     * listener are all set again here.
     */
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final OptionModel item = activities.get(position);

        //CONFIGURE ROW
        //Highlight every other row
        if (position % 2 != 0)
            holder.rowParent.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));
        else
            holder.rowParent.setBackgroundColor(ContextCompat.getColor(mContext, R.color.login_bot_bg));

        final int optionNumber = item.getNumber();
        holder.checkBox.setText(item.getDescription());
        // Detaching the old listener keeps setChecked on a reused holder from changing the
        // selection list for the row it showed before.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(selectedOptionNumbers.contains(optionNumber));
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // An add happens only when the number is absent. The removal uses Integer.valueOf
                // so that it removes by value rather than by index.
                if (b) {
                    if (!selectedOptionNumbers.contains(optionNumber))
                        selectedOptionNumbers.add(optionNumber);
                } else
                    selectedOptionNumbers.remove(Integer.valueOf(optionNumber));
            }
        });
        //DONE CONFIGURING
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows instead of throwing.
        return activities == null ? 0 : activities.size();
    }

    public List<Integer> getSelectedOptionNumbers() {
        return selectedOptionNumbers;
    }
}
