/*
 * Lists SavedLogin entries in a ListView, one button per row labelled with the entry's user name.
 * Rows are recycled through a ViewHolder kept in the view's tag. The button is made unfocusable
 * and unclickable, so it acts as a label and the list row handles the touch.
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
import com.valrario.spectrum.models.SavedLogin;

import java.util.ArrayList;

public class SavedLoginAdapter extends ArrayAdapter<SavedLogin> {

    String TAG = getClass().getSimpleName();
    Context mContext;

    /**
     * Also passed to the ArrayAdapter superclass; getCount and getItem read this field directly.
     */
    private ArrayList<SavedLogin> logins;

    public SavedLoginAdapter(ArrayList<SavedLogin> logins, Context mContext) {
        super(mContext, R.layout.list_row_resident, logins);

        this.logins = logins;
        this.mContext = mContext;
    }

    @Override
    public int getCount() {
        return logins.size();
    }

    @Override
    public SavedLogin getItem(int position) {
        return logins.get(position);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final SavedLogin item = getItem(position);
        View rowView;
        ViewHolder holder;
        // Inflates a row and caches its views only when no recycled view is offered; otherwise the
        // cached holder is reused.
        if (convertView == null) {
            holder = new ViewHolder();
            rowView = LayoutInflater.from(getContext()).inflate(R.layout.list_row_resident, parent, false);

            holder.rowParent = rowView.findViewById(R.id.rowParent);
            holder.btnClient = rowView.findViewById(R.id.btnResident);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            rowView = convertView;
        }

        //CONFIGURE ROW

        holder.btnClient.setText(item.getUser());
        // A focusable or clickable button inside a ListView row takes the touch or focus, which
        // stops the list's item clicks. Turning all three off lets taps reach the row.
        holder.btnClient.setFocusableInTouchMode(false);
        holder.btnClient.setClickable(false);
        holder.btnClient.setFocusable(false);

        //DONE CONFIGURING

        return rowView;
    }

    private static class ViewHolder {
        ConstraintLayout rowParent;
        Button btnClient;
    }
}
