/*
 * Shows the message counts for the signed-in user and fills the list from three places. The first
 * is the application's cached counts when the view is built. The second is a server request made
 * on every view creation. The third is the application's counts LiveData. The messaging type in
 * the login response picks the server endpoint and decides whether the floating button shows:
 * caregivers get the caregiver counts and no button. The button loads on-call caregivers and, when
 * at least one exists, asks the hosting MessagingActivity to open the recipient screen.
 */
package com.valrario.spectrum.activities;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.valrario.spectrum.R;
import com.valrario.spectrum.adapters.MessageCountsAdapter;
import com.valrario.spectrum.customviews.RecyclerViewDivider;
import com.valrario.spectrum.models.responses.messages.GetCaregiversResponse;
import com.valrario.spectrum.models.responses.messages.GetCountsResponse;
import com.valrario.spectrum.models.responses.messages.MessageCountModel;
import com.valrario.spectrum.retrofit.ErrorUtils;
import com.valrario.spectrum.retrofit.ResponseCarrier;
import com.valrario.spectrum.tools.SpectrumApplication;
import com.valrario.spectrum.tools.UserTypeConstants;
import com.valrario.spectrum.tools.Utils;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MessagingCountsFragment extends Fragment {

    /**
     * The counts array handed to the adapter. It stays null until the cache or a response provides
     * one.
     */
    private SpectrumApplication mApplication;
    private Context mContext;
    private RecyclerView rvCounts;
    private MessageCountModel[] mData;
    private RecyclerView.Adapter mAdapter;
    private FloatingActionButton fab;
    private Gson gson;
    private String TAG = this.getClass().getSimpleName();

    public MessagingCountsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Taken through the activity, so the fragment must be attached here. The application
        // object holds the login data, the REST client, the caches and the progress indicator.
        mApplication = (SpectrumApplication) getActivity().getApplicationContext();
        mContext = getContext();
        gson = new Gson();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_counts, container, false);

        rvCounts = view.findViewById(R.id.rvCounts);
        fab = view.findViewById(R.id.fab);
        // The button leads to the on-call caregiver list, and it is hidden when the messaging type
        // is CAREGIVER.
        if(mApplication.getLoginResponse().getMessaging() == UserTypeConstants.CAREGIVER) {
            fab.hide();
        }
        else {
            fab.show();
        }

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getOnCallCaregivers();
            }
        });

        rvCounts.setHasFixedSize(true);
        // use a linear layout manager
        rvCounts.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Removes any existing decorations before adding the divider, so only one white 16dp
        // divider applies between rows.
        while(rvCounts.getItemDecorationCount()>0){
            rvCounts.removeItemDecorationAt(0);
        }
        rvCounts.addItemDecoration(new RecyclerViewDivider(Color.WHITE, Utils.dpToPx(mContext, 16)));

        // With no cache, mData keeps its current value, which is null on first creation, and the
        // adapter is built with that value.
        if(mApplication.getMessageCounts() != null) {
            mData = mApplication.getMessageCounts().getMessageCounts();
        }
        mAdapter = new MessageCountsAdapter(mContext, mData);
        rvCounts.setAdapter(mAdapter);

        // Observed with the fragment's view as owner, so the observer goes with this view. The
        // posted value is ignored; the application cache is re-read, so the list shows whatever
        // setMessageCounts stored last.
        mApplication.mLiveDataCounts.observe(getViewLifecycleOwner(), new Observer<GetCountsResponse>() {
            @Override
            public void onChanged(GetCountsResponse getCountsResponse) {
                Log.d(TAG, "count live data post/observe");
                if(mApplication.getMessageCounts() != null) {
                    mData = mApplication.getMessageCounts().getMessageCounts();
                }
                mAdapter = new MessageCountsAdapter(mContext, mData);
                rvCounts.setAdapter(mAdapter);
            }
        });

        // A server refresh starts on every view creation, even when cached counts were just shown.
        getMessageCounts();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        mApplication = (SpectrumApplication) getActivity().getApplicationContext();
    }

    /**
     * Every successful parse replaces the application's on-call caregiver cache, even with an
     * empty list, before the code decides whether to navigate.
     */
    private void getOnCallCaregivers() {
        mApplication.startProgress(mContext);

        int customerId = mApplication.getLoginResponse().getCustomerID();
        String password = mApplication.getLoginResponse().getPassword();

        // The credentials come from the stored login response. Retrofit runs the call off the main
        // thread and delivers the callbacks on the main thread.
        final Call<ResponseBody> call = mApplication.getRest().getOnCallCaregivers(customerId, password);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {

                // No context means the fragment is detached. In that case only the progress
                // indicator is stopped, and no UI is touched.
                if (getContext() == null) {
                    mApplication.stopProgress();
                    return;
                }

                // isSuccessful covers HTTP 2xx only. ErrorUtils.checkResponse then yields a
                // carrier whose isSuccess decides between parsing the payload and showing its
                // error message.
                if (response.isSuccessful()) {
                    ResponseCarrier responseCarrier = ErrorUtils.checkResponse(response);
                    if(responseCarrier.isSuccess()) {

                        // Parsed from the carrier's payload. A null caregiver array falls to the
                        // error branch below, which shows the carrier's message.
                        GetCaregiversResponse caregiversResponse = gson.fromJson(responseCarrier.getResponse(), GetCaregiversResponse.class);
                        mApplication.setOnCallCaregivers(caregiversResponse);
                        if(caregiversResponse.getCaregivers() != null) {
                            if(caregiversResponse.getCaregivers().length > 0) {

                                ((MessagingActivity) getActivity()).showRecipientFragment();

                                mApplication.stopProgress();
                            }
                            else {
                                mApplication.stopProgress();
                                Toast.makeText(mContext, "No on-call caregivers.", Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            Log.d(TAG, "Error = " + responseCarrier.getErrorMessage());
                            mApplication.showErrorMessage(mContext, responseCarrier.getErrorMessage());
                        }

                    } else {
                        Log.d(TAG, "Error = " + responseCarrier.getErrorMessage());
                        mApplication.showErrorMessage(mContext, responseCarrier.getErrorMessage());
                    }
                } else {
                    mApplication.showErrorMessage(mContext, getString(R.string.api_error));
                }

                // Reached on every path through onResponse, so progress ends even after an error
                // message.
                mApplication.stopProgress();
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {

                if (getContext() == null) {
                    mApplication.stopProgress();
                    return;
                }

                // A failed call shows the generic API error text.
                mApplication.showErrorMessage(mContext, getString(R.string.api_error));
            }
        });
    }

    /**
     * Caregivers query the caregiver counts endpoint, and every other messaging type queries the
     * supervisor one. Both calls take the customer ID, the password, the day_count integer
     * resource and the user's name.
     */
    private void getMessageCounts() {
        mApplication.startProgress(mContext);

        int customerId = mApplication.getLoginResponse().getCustomerID();
        String password = mApplication.getLoginResponse().getPassword();
        int dayCount = getResources().getInteger(R.integer.day_count);
        String myName = mApplication.getLoginResponse().getMyName();
        Call<ResponseBody> call;

        if(mApplication.getLoginResponse().getMessaging() == UserTypeConstants.CAREGIVER) {
            call = mApplication.getRest().getCaregiverCounts(customerId, password, dayCount, myName);
        }
        else {
            call = mApplication.getRest().getSupervisorCounts(customerId, password, dayCount, myName);
        }

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {

                if (getContext() == null) {
                    mApplication.stopProgress();
                    return;
                }

                if (response.isSuccessful()) {
                    ResponseCarrier responseCarrier = ErrorUtils.checkResponse(response);
                    if(responseCarrier.isSuccess()) {

                        // The parsed counts replace the application cache before anything else.
                        // The activity's onResume routing and the LiveData observer read from that
                        // cache.
                        GetCountsResponse countsResponse = gson.fromJson(responseCarrier.getResponse(), GetCountsResponse.class);
                        mApplication.setMessageCounts(countsResponse);
                        if(countsResponse.getMessageCounts() != null) {
                            // Utils.calculateNewMessages takes the whole response and returns the
                            // total that is posted below.
                            int newMessages = Utils.calculateNewMessages(countsResponse);
                            // postValue delivers the total of new messages on the main thread to
                            // whoever observes mNewMessageCount.
                            mApplication.mNewMessageCount.postValue(newMessages);

                            mApplication.stopProgress();

                            // Re-read from the application so the list shows exactly what was
                            // cached. A new adapter is then set with the refreshed array.
                            if(mApplication.getMessageCounts() != null) {
                                mData = mApplication.getMessageCounts().getMessageCounts();
                            }
                            mAdapter = new MessageCountsAdapter(mContext, mData);
                            rvCounts.setAdapter(mAdapter);
                        } else {
                            Log.d(TAG, "Error = " + responseCarrier.getErrorMessage());
                            mApplication.showErrorMessage(mContext, responseCarrier.getErrorMessage());
                        }

                    } else {
                        Log.d(TAG, "Error = " + responseCarrier.getErrorMessage());
                        mApplication.showErrorMessage(mContext, responseCarrier.getErrorMessage());
                    }
                } else {
                    mApplication.showErrorMessage(mContext, getString(R.string.api_error));
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {

                if (getContext() == null) {
                    mApplication.stopProgress();
                    return;
                }

                // A failed call shows the generic API error text.
                mApplication.showErrorMessage(mContext, getString(R.string.api_error));
            }
        });
    }
}
