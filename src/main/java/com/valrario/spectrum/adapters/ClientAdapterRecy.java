package com.valrario.spectrum.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.valrario.spectrum.R;
import com.valrario.spectrum.models.responses.ClientModel;
import com.valrario.spectrum.tools.OnItemClickListener;

import java.util.ArrayList;

/**
 * RecyclerView form of the client list; row taps go to the OnItemClickListener with that row's
 * ClientModel.
 */
public class ClientAdapterRecy extends RecyclerView.Adapter<ClientAdapterRecy.ViewHolder>  {
    String TAG = getClass().getSimpleName();
    Context mContext;
    private ArrayList<ClientModel> clients;
    private final OnItemClickListener listener;

    // Provide a suitable constructor (depends on the kind of dataset)
    public ClientAdapterRecy(ArrayList<ClientModel> clients, Context context,
                             OnItemClickListener listener) {
        this.clients = clients;
        this.mContext = context;
        this.listener = listener;
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // A null list shows as empty rather than throwing.
        return (clients != null) ? clients.size() : 0;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ClientAdapterRecy.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row_residentrecy, parent, false);

        mContext = parent.getContext();
        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ClientModel dataModel = clients.get(position);
        holder.btnClient.setText(dataModel.getFirstLastName());
        // The button is made non-focusable and non-clickable so touches on it fall through to
        // rowParent, whose listener below handles the tap.
        holder.btnClient.setFocusableInTouchMode(false);
        holder.btnClient.setClickable(false);
        holder.btnClient.setFocusable(false);

        // Set again on each bind because holders are recycled; dataModel is captured per bind, so
        // the click reports the client currently shown.
        holder.rowParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(dataModel);
            }
        });
    }

    // Provide a reference to the views for each data item
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout rowParent;
        Button btnClient;

        public ViewHolder(View v) {
            super(v);

            rowParent = v.findViewById(R.id.rowParent);
            btnClient = v.findViewById(R.id.btnResident);
        }
    }
}
