/*
 * Shows the on-call caregivers held by the application object as a list through CaregiverAdapter,
 * with white dividers between rows. The list is read once when the view is created, so it reflects
 * whatever the application held at that moment.
 */
package com.valrario.spectrum.activities;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.valrario.spectrum.R;
import com.valrario.spectrum.adapters.CaregiverAdapter;
import com.valrario.spectrum.customviews.RecyclerViewDivider;
import com.valrario.spectrum.models.responses.messages.CaregiverModel;
import com.valrario.spectrum.tools.SpectrumApplication;
import com.valrario.spectrum.tools.Utils;

public class MessagingRecipientFragment extends Fragment {

    private String TAG = this.getClass().getSimpleName();
    private SpectrumApplication mApplication;
    private Context mContext;
    private Gson gson;

    private RecyclerView rvRecipients;
    private RecyclerView.Adapter mAdapter;
    /**
     * Stays null when the application has no on-call caregiver data, and the adapter is then built
     * with null.
     */
    private CaregiverModel[] mData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mApplication = (SpectrumApplication) getActivity().getApplicationContext();
        this.mContext = getContext();
        this.gson = new Gson();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recipients, container, false);

        rvRecipients = view.findViewById(R.id.rvRecipients);
        rvRecipients.setHasFixedSize(true);
        rvRecipients.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Leaves exactly one divider decoration on the list.
        while (rvRecipients.getItemDecorationCount() > 0) {
            rvRecipients.removeItemDecorationAt(0);
        }

        rvRecipients.addItemDecoration(new RecyclerViewDivider(Color.WHITE, Utils.dpToPx(mContext, 16)));

        // Caregivers are not fetched here; only data already stored on the application is shown.
        if (mApplication.getOnCallCaregivers() != null) {
            mData = mApplication.getOnCallCaregivers().getCaregivers();
        }

        mAdapter = new CaregiverAdapter(mContext, mData);
        rvRecipients.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches the application object again on resume; the list itself is not reloaded.
        this.mApplication = (SpectrumApplication) getActivity().getApplicationContext();    //re-init app
    }
}
