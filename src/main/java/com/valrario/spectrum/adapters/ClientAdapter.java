/*
 * Supplies rows for a list-style AdapterView from a list of clients, showing each client's
 * first-and-last name on a button inflated from the resident row layout. The constructor hands the
 * same list to ArrayAdapter and also keeps its own reference, which getCount and getItem read, so
 * the rows follow whatever that list holds at the next redraw.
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
import com.valrario.spectrum.models.responses.ClientModel;

import java.util.ArrayList;

public class ClientAdapter extends ArrayAdapter<ClientModel> {
    String TAG = getClass().getSimpleName();
    Context mContext;
    private ArrayList<ClientModel> clients;

    public ClientAdapter(ArrayList<ClientModel> data, Context context) {
        super(context, R.layout.list_row_resident, data);
        this.clients = data;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return clients.size();
    }

    @Override
    public ClientModel getItem(int position) {
        return clients.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so callers cannot tell rows apart by id and have to use the
        // position or getItem instead.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ClientModel dataModel = getItem(position);
        ViewHolder viewHolder;

        // A null convertView means no recycled row is available: the layout is inflated once and
        // its views are cached in the tag. A recycled row reuses the tag and only has its text
        // rebound.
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

        viewHolder.btnClient.setText(dataModel.getFirstLastName());
        // With focus and clicks turned off on the button, a tap passes through to the list row, so
        // the host's item-click listener fires for this position.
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
