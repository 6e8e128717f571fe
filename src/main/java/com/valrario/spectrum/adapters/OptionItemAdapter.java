/*
 * Shows each OptionModel as a checkbox row in a ListView and keeps a shared list of selected
 * option numbers in step with the ticks. The list passed in decides which boxes start ticked, and
 * every tick or untick then edits that same list. getView reuses recycled rows through a
 * ViewHolder stored in the view's tag. Each time a row is bound, its old listener is removed
 * before its tick state is restored. Rows alternate background colour by position.
 */
package com.valrario.spectrum.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.valrario.spectrum.R;
import com.valrario.spectrum.models.responses.OptionModel;

import java.util.ArrayList;
import java.util.List;

public class OptionItemAdapter extends ArrayAdapter<OptionModel> {

    String TAG = getClass().getSimpleName();
    Context mContext;

    /**
     * Caches the row's views once, when the row is inflated, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        ConstraintLayout rowParent;
        CheckBox checkBox;
    }

    /**
     * The same list handed to the ArrayAdapter superclass; getCount and getItem read it directly.
     */
    private ArrayList<OptionModel> activities;
    /**
     * This is the caller's list, not a copy. Ticking boxes changes it directly, and
     * getSelectedOptionNumbers returns this same list.
     */
    private List<Integer> selectedOptionNumbers;

    public OptionItemAdapter(ArrayList<OptionModel> activities, ArrayList<Integer> selectedOptionNumbers, Context mContext) {
        super(mContext, R.layout.list_row_activity, activities);

        this.activities = activities;
        this.selectedOptionNumbers = selectedOptionNumbers;
        this.mContext = mContext;
    }

    @Override
    public int getCount() {
        return activities.size();
    }

    @Override
    public OptionModel getItem(int position) {
        return activities.get(position);
    }

    /**
     * Returns 0 for every position, so rows carry no distinct ids.
     */
    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Position 0 and every other even position get login_bot_bg; odd positions get white.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final OptionModel item = getItem(position);
        View rowView;
        ViewHolder holder;
        // A null convertView means no row can be recycled, so a new one is inflated and its holder
        // attached as the tag; otherwise the tag set here is read back.
        if (convertView == null) {
            holder = new ViewHolder();
            rowView = LayoutInflater.from(getContext()).inflate(R.layout.list_row_activity, parent, false);

            holder.rowParent = rowView.findViewById(R.id.rowParent);
            holder.checkBox = rowView.findViewById(R.id.checkBox);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            rowView = convertView;
        }

        //CONFIGURE ROW
        //Highlight every other row
        if (position % 2 != 0)
            holder.rowParent.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));
        else
            holder.rowParent.setBackgroundColor(ContextCompat.getColor(mContext, R.color.login_bot_bg));

        final int optionNumber = item.getNumber();
        holder.checkBox.setText(item.getDescription());
        // The listener must be cleared first: a recycled row still holds the previous row's
        // listener, and setChecked would fire it, adding or removing the wrong option number.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(selectedOptionNumbers.contains(optionNumber));
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Ticking adds the number only if it is absent, so no duplicates build up.
                // Unticking removes by value through Integer.valueOf; remove(int) would treat the
                // number as an index, so with [3, 7] unticking option 3 would try index 3 instead
                // of leaving [7].
                if (b) {
                    if (!selectedOptionNumbers.contains(optionNumber))
                        selectedOptionNumbers.add(optionNumber);
                } else
                    selectedOptionNumbers.remove(Integer.valueOf(optionNumber));
            }
        });

        //DONE CONFIGURING

        return rowView;
    }

    public List<Integer> getSelectedOptionNumbers() {
        return selectedOptionNumbers;
    }
}
