/*
 * Supplies rows for a list-style AdapterView from a list of options, showing each option's
 * description on a button from the same resident row layout the client list uses. The constructor
 * passes the list to ArrayAdapter and keeps its own reference, and getCount and getItem read that
 * reference, so the rows reflect the list's contents when the view redraws.
 */
package com.valrario.spectrum.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.valrario.spectrum.R;
import com.valrario.spectrum.models.responses.OptionModel;

import java.util.ArrayList;

public class MenuOptionSingleAdapter extends ArrayAdapter<OptionModel> {
    String TAG = getClass().getSimpleName();
    Context mContext;
    private ArrayList<OptionModel> options;

    public MenuOptionSingleAdapter(ArrayList<OptionModel> data, Context context) {
        super(context, R.layout.list_row_resident, data);
        this.options = data;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public OptionModel getItem(int position) {
        return options.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Each row returns id 0, so selection handling has to rely on the position or on getItem
        // rather than on the id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OptionModel dataModel = getItem(position);
        ViewHolder viewHolder;

        // Inflates and caches the row's views in its tag only when no recycled view is offered; a
        // recycled view skips findViewById and just gets new text.
        if (convertView == null) {
            viewHolder = new ViewHolder();

            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.list_row_resident, parent, false);
            viewHolder.rowParent = convertView.findViewById(R.id.rowParent);
            viewHolder.btnClient = convertView.findViewById(R.id.btnResident);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.btnClient.setText(dataModel.getDescription());
        // The button cannot take focus or clicks, so a touch reaches the list row and triggers the
        // host's item-click handling for this option.
        viewHolder.btnClient.setFocusableInTouchMode(false);
        viewHolder.btnClient.setClickable(false);
        viewHolder.btnClient.setFocusable(false);

        return convertView;
    }

    private static class ViewHolder {
        ConstraintLayout rowParent;
        Button btnClient;
    }


}
