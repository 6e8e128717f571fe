/*
 * Shows one message thread between the logged-in user and another party, lets the user reply, and
 * keeps the thread current by polling a REST service through the application's Retrofit interface.
 * The login's messaging type picks the caregiver or supervisor path for fetching and sending, both
 * on the first load and on every poll. Fetched batches go to getMessagesSuccess, which appends
 * only unseen messages for the current party to mData and sends one mark-read call per unread
 * incoming message. Once every mark-read reply in a batch has succeeded, postUpdatedReadCount
 * lowers the app-wide unread count. setCaregiver or setFromModel must be called before
 * onCreateView, because the fetch and send paths read those fields.
 */
package com.valrario.spectrum.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.valrario.spectrum.R;
import com.valrario.spectrum.adapters.MessagingAdapter;
import com.valrario.spectrum.customviews.RecyclerViewDivider;
import com.valrario.spectrum.models.requests.MarkReadBody;
import com.valrario.spectrum.models.requests.SendCaregiverMsgBody;
import com.valrario.spectrum.models.requests.SendSupervisorMsgBody;
import com.valrario.spectrum.models.responses.messages.CaregiverModel;
import com.valrario.spectrum.models.responses.messages.GetMessagesResponse;
import com.valrario.spectrum.models.responses.messages.MarkReadResponse;
import com.valrario.spectrum.models.responses.messages.MessageCountModel;
import com.valrario.spectrum.models.responses.messages.MessageModel;
import com.valrario.spectrum.models.responses.messages.SendMessageResponse;
import com.valrario.spectrum.retrofit.ErrorUtils;
import com.valrario.spectrum.retrofit.ResponseCarrier;
import com.valrario.spectrum.tools.SpectrumApplication;
import com.valrario.spectrum.tools.UserTypeConstants;
import com.valrario.spectrum.tools.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MessagingMessageFragment extends Fragment {

    private String TAG = this.getClass().getSimpleName();
    private SpectrumApplication mApplication;
    private Context mContext;
    private Gson gson;

    /**
     * When non-null, its employee ID names the other party and takes precedence over fromModel in
     * every ID lookup below.
     */
    private CaregiverModel caregiver;

    /**
     * Fallback other party when caregiver is null; in caregiver mode its messageFrom is also sent
     * as the fetch's fromWho, so it must be set there.
     */
    private MessageCountModel fromModel;

    private RecyclerView rvMessageThread;
    private TextInputLayout textInputLayout;
    private TextInputEditText etMessageInput;
    private Button btnSend;

    private Handler mHandler;
    private Runnable mRunnable;
    /**
     * 5000 ms between polls.
     */
    private final int delay = 1000 * 5; //milliseconds

    /**
     * The same list object is handed to the adapter, so appending here and notifying the adapter
     * updates the screen; the last element is the newest shown.
     */
    private ArrayList<MessageModel> mData;
    private MessagingAdapter mAdapter;

    /**
     * IDs already appended to mData; every poll re-fetches up to msg_count messages, and this list
     * keeps repeats from being added twice.
     */
    private List<Integer> existingMessageIds;
    /**
     * Number of mark-read calls sent for the latest batch; compared with messagesMarked in
     * markMessageRead to detect when the batch is done.
     */
    private int messagesToMark = 0;
    private int messagesMarked = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the application context to be a SpectrumApplication, or the cast throws.
        this.mApplication = (SpectrumApplication) getActivity().getApplicationContext();
        this.mContext = getContext();
        this.gson = new Gson();
        // Created here rather than in onCreateView so fetched messages and their IDs survive view
        // recreation without being added again.
        this.existingMessageIds = new ArrayList<>();
        this.mData = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_messages, container, false);

        rvMessageThread = view.findViewById(R.id.rvMessageThread);
        textInputLayout = view.findViewById(R.id.textInputLayout);
        etMessageInput = view.findViewById(R.id.etMessageInput);
        btnSend = view.findViewById(R.id.btnSend);

        // The adapter is built on mData itself, not a copy, so addMessage's appends are what it
        // renders.
        mAdapter = new MessagingAdapter(mData, mContext, getActivity());
        rvMessageThread.setAdapter(mAdapter);

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a zero-length input is rejected; text made only of spaces passes and is
                // sent.
                if (etMessageInput.getText().toString().length() > 0) {
                    String message = etMessageInput.getText().toString();
                    // If the messaging type matches neither constant, the tap sends nothing.
                    if (mApplication.getLoginResponse().getMessaging() == UserTypeConstants.CAREGIVER) {
                        postCaregiverMessage(message);
                    } else if (mApplication.getLoginResponse().getMessaging() == UserTypeConstants.SUPERVISOR) {
                        postSupervisorMessage(message);
                    }
                } else {
                    Toast.makeText(mContext, "Please enter a message.", Toast.LENGTH_SHORT).show();
                }

            }
        });

        rvMessageThread.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Fires only when the list's bottom edge moves up, i.e. its visible height shrank;
                // after 100 ms it scrolls to the newest message so that message stays in view.
                if (bottom < oldBottom) {
                    rvMessageThread.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mData != null) {
                                rvMessageThread.scrollToPosition(mData.size() - 1);
                            }
                        }
                    }, 100);
                }
            }
        });

        rvMessageThread.setHasFixedSize(true);
        rvMessageThread.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Leaves exactly one divider decoration on the list.
        while (rvMessageThread.getItemDecorationCount() > 0) {
            rvMessageThread.removeItemDecorationAt(0);
        }

        rvMessageThread.addItemDecoration(new RecyclerViewDivider(Color.WHITE, Utils.dpToPx(mContext, 16)));

        //retrieve messages
        if (mApplication.getLoginResponse().getMessaging() == UserTypeConstants.CAREGIVER) {
            // Immediate first load; the polling chain below waits one full delay before its first
            // fetch.
            getCaregiverMessages();
        } else if (mApplication.getLoginResponse().getMessaging() == UserTypeConstants.SUPERVISOR) {
            getSupervisorMessages();
        }

        //poll for new messages
        mHandler = new Handler();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                if (mApplication.getLoginResponse().getMessaging() == UserTypeConstants.CAREGIVER) {
                    getCaregiverMessages();
                } else if (mApplication.getLoginResponse().getMessaging() == UserTypeConstants.SUPERVISOR) {
                    getSupervisorMessages();
                }
                // The runnable re-posts itself after each fetch, forming a chain that repeats
                // every 5 seconds until removeCallbacksAndMessages clears it.
                mHandler.postDelayed(this, delay);
            }
        };

        mHandler.postDelayed(mRunnable, delay);

        //clear existing floating notifications
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, not only those for this
        // thread.
        notificationManager.cancelAll();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.mApplication = (SpectrumApplication) getActivity().getApplicationContext();
        // Clearing pending callbacks first stops a second chain from being stacked on the one
        // posted in onCreateView, which would double the poll rate.
        mHandler.removeCallbacksAndMessages( null );
        mHandler.postDelayed(mRunnable, delay);
    }

    @Override
    public void onPause(){
        super.onPause();
        //stop polling while paused
        mHandler.removeCallbacksAndMessages( null );
    }

    /**
     * Must be called before the view is created, since the first fetch runs in onCreateView.
     */
    public void setCaregiver(CaregiverModel caregiver) {
        this.caregiver = caregiver;
    }

    public CaregiverModel getCaregiver() {
        return this.caregiver;
    }

    public void setFromModel(MessageCountModel model) {
        this.fromModel = model;
    }

    public MessageCountModel getFromModel() {
        return this.fromModel;
    }

    private void getCaregiverMessages() {
        int customerId = mApplication.getLoginResponse().getCustomerID();
        double employeeId = mApplication.getLoginResponse().getEmployeeID();
        String password = mApplication.getLoginResponse().getPassword();
        String fromWho = mApplication.getLoginResponse().getMyName();
        // In caregiver mode fromWho is replaced by the party from fromModel; otherwise it stays
        // the user's own name.
        if (mApplication.getLoginResponse().getMessaging() == UserTypeConstants.CAREGIVER) {
            fromWho = fromModel.getMessageFrom();
        }
        // The message count limit comes from the msg_count integer resource.
        Call<ResponseBody> call = mApplication.getRest().getCaregiverMessages(
                customerId,
                employeeId,
                password,
                getResources().getInteger(R.integer.msg_count),
                fromWho
        );
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A null context means the fragment is detached, so all UI work is skipped, but
                // the spinner is still stopped below.
                if (getContext() != null) {
                    if (response.isSuccessful()) {
                        ResponseCarrier carrier = ErrorUtils.checkResponse(response);
                        if (carrier.isSuccess()) {
                            GetMessagesResponse messages = gson.fromJson(carrier.getResponse(), GetMessagesResponse.class);
                            // A null messages array is treated as an error and shows the carrier's
                            // message; an empty array only stops the spinner.
                            if (messages.getMessages() != null) {
                                if (messages.getMessages().length > 0) {
                                    getMessagesSuccess(messages);
                                } else {
                                    mApplication.stopProgress();    //stop spinner if we don't have messages
                                }
                            } else {
                                getMessagesErrorMessage(carrier);
                            }
                        } else {
                            getMessagesErrorMessage(carrier);
                        }
                    } else {
                        getMessagesErrorGeneric();
                    }
                }
                mApplication.stopProgress();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network or conversion failure shows the generic API error; the spinner is not
                // stopped on this path.
                getMessagesErrorGeneric();
            }
        });
    }

    private void getSupervisorMessages() {
        int customerId = mApplication.getLoginResponse().getCustomerID();
        int employeeId;
        // The other party's ID comes from caregiver when it is set (cast to int), otherwise from
        // fromModel.
        if (this.caregiver != null) {
            employeeId = (int) this.caregiver.getEmployeeID();
        } else {
            employeeId = this.fromModel.getEmployeeID();
        }
        String password = mApplication.getLoginResponse().getPassword();
        // The supervisor fetch always sends the user's own name as fromWho.
        String fromWho = mApplication.getLoginResponse().getMyName();

        Call<ResponseBody> call = mApplication.getRest().getSupervisorMessages(
                customerId,
                employeeId,
                password,
                getResources().getInteger(R.integer.msg_count),
                fromWho
        );
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (getContext() != null) {
                    if (response.isSuccessful()) {
                        ResponseCarrier carrier = ErrorUtils.checkResponse(response);
                        if (carrier.isSuccess()) {
                            GetMessagesResponse messages = gson.fromJson(carrier.getResponse(), GetMessagesResponse.class);
                            if (messages.getMessages() != null) {
                                if (messages.getMessages().length > 0) {
                                    getMessagesSuccess(messages);
                                } else {
                                    mApplication.stopProgress();    //stop spinner if we don't have messages
                                }
                            } else {
                                getMessagesErrorMessage(carrier);
                            }
                        } else {
                            getMessagesErrorMessage(carrier);
                        }
                    } else {
                        getMessagesErrorGeneric();
                    }
                }
                mApplication.stopProgress();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                getMessagesErrorGeneric();
            }
        });
    }

    private void getMessagesSuccess(GetMessagesResponse messages) {
        // Arrays.asList returns a list backed by the array, so Collections.reverse reorders
        // messages.getMessages() in place; a response [m3, m2, m1] is walked and appended as m1,
        // m2, m3.
        Collections.reverse(Arrays.asList(messages.getMessages()));
        // Counters restart for each batch, so only this batch's mark-read calls are counted
        // against each other.
        messagesMarked = 0;
        messagesToMark = 0;
        boolean updateRecyclerView = false;
        for (MessageModel msg : messages.getMessages()) {
            // Employee ID of the other party in this conversation -- caregiver or supervisor
            int senderId;
            // senderId is the same on every pass, since caregiver and fromModel do not change
            // inside the loop.
            if (this.caregiver != null) {
                senderId = (int) this.caregiver.getEmployeeID();
            } else {
                senderId = this.fromModel.getEmployeeID();
            }
            // Skip messages already shown and messages
            // belonging to other conversations.
            if (!existingMessageIds.contains(msg.getMessageID())) {
                // Only messages whose employee ID equals the other party's ID are shown; others
                // are not recorded in existingMessageIds and are checked again on every poll.
                if (msg.getEmployeeID() == senderId) {
                    addMessage(msg);
                    existingMessageIds.add(msg.getMessageID());

                    // Only new messages not sent by the current user (name compared ignoring case)
                    // are marked read.
                    if (msg.isTextMsgRcvdNew()) {
                        if (!msg.getMessageFrom().equalsIgnoreCase(mApplication.getLoginResponse().getMyName())) {
                            // Counted before the call is sent; Retrofit delivers callbacks on the
                            // Android main thread, so no reply can compare counts before this loop
                            // has counted the whole batch.
                            messagesToMark++;
                            markMessageRead(msg.getMessageID());
                        }
                    }

                    updateRecyclerView = true;
                }
            }
        }
        // Scrolls only when something was appended, so a poll with nothing new leaves the user's
        // scroll position alone.
        if (updateRecyclerView) {
            rvMessageThread.getLayoutManager().scrollToPosition(mData.size() - 1);
        }

        // Stop the progress indicator
        mApplication.stopProgress();
    }

    private void getMessagesErrorMessage(ResponseCarrier carrier) {
        Log.d(TAG, "Error = " + carrier.getErrorMessage());
        mApplication.showErrorMessage(mContext, carrier.getErrorMessage());
    }

    /**
     * getString needs an attached fragment, so the error is skipped once detached.
     */
    private void getMessagesErrorGeneric() {
        if (getContext() != null) {
            mApplication.showErrorMessage(mContext, getString(R.string.api_error));
        }
    }

    private void postCaregiverMessage(String message) {
        mApplication.startProgress(mContext);
        int customerID = mApplication.getLoginResponse().getCustomerID();
        double employeeID = mApplication.getLoginResponse().getEmployeeID();
        String password = mApplication.getLoginResponse().getPassword();
        // memo is the ID of the newest message from someone else; with IDs [10 from other, 11 from
        // me, 12 from me] the loop passes 12 and 11 and picks 10. It falls back to the newest
        // message if all are the user's own, and is 0 for an empty thread.
        double memo;
        if (mData.size() > 0) {
            //get newest message that isn't from you
            memo = this.mData.get(this.mData.size() - 1).getMessageID();    //default -- fallback if all messages are from you
            for (int i = this.mData.size() - 1; i >= 0; i--) {
                if (!this.mData.get(i).getMessageFrom().equalsIgnoreCase(mApplication.getLoginResponse().getMyName())) {
                    memo = this.mData.get(i).getMessageID();
                    break;
                }
            }
        } else {
            memo = 0;
        }
        SendCaregiverMsgBody body = new SendCaregiverMsgBody(
                customerID,
                employeeID,
                password,
                message,
                memo
        );
        Call<ResponseBody> call = mApplication.getRest().sendCaregiverMessage(body);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (getContext() != null) {
                    if (response.isSuccessful()) {
                        ResponseCarrier carrier = ErrorUtils.checkResponse(response);
                        if (carrier.isSuccess()) {
                            SendMessageResponse resp = gson.fromJson(carrier.getResponse(), SendMessageResponse.class);
                            //reset message body
                            etMessageInput.setText("");
                            //reload messages
                            getCaregiverMessages();
                        } else {
                            getMessagesErrorMessage(carrier);
                        }
                    } else {
                        getMessagesErrorGeneric();
                    }
                }
                mApplication.stopProgress();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                getMessagesErrorGeneric();
            }
        });
    }

    private void postSupervisorMessage(String message) {
        mApplication.startProgress(mContext);
        int customerID = mApplication.getLoginResponse().getCustomerID();
        int employeeID;
        if (this.caregiver != null) {
            employeeID = (int) this.caregiver.getEmployeeID();
        } else {
            employeeID = this.fromModel.getEmployeeID();
        }
        String password = mApplication.getLoginResponse().getPassword();
        // The supervisor send carries the user's own name as sender, and no memo.
        String sender = mApplication.getLoginResponse().getMyName();
        SendSupervisorMsgBody body = new SendSupervisorMsgBody(
                customerID,
                employeeID,
                password,
                message,
                sender
        );
        Call<ResponseBody> call = mApplication.getRest().sendSupervisorMessage(body);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (getContext() != null) {
                    if (response.isSuccessful()) {
                        ResponseCarrier carrier = ErrorUtils.checkResponse(response);
                        if (carrier.isSuccess()) {
                            SendMessageResponse resp = gson.fromJson(carrier.getResponse(), SendMessageResponse.class);
                            //reset message body
                            etMessageInput.setText("");
                            //reload messages
                            getSupervisorMessages();
                        } else {
                            getMessagesErrorMessage(carrier);
                        }
                    } else {
                        getMessagesErrorGeneric();
                    }
                }
                mApplication.stopProgress();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                getMessagesErrorGeneric();
            }
        });
    }

    /**
     * Each message is marked with its own call; replies arrive in any order and only bump the
     * shared counter.
     */
    private void markMessageRead(int messageId) {
        int customerId = mApplication.getLoginResponse().getCustomerID();
        String password = mApplication.getLoginResponse().getPassword();
        MarkReadBody body = new MarkReadBody(
                customerId,
                messageId,
                password
        );
        Call<ResponseBody> call = mApplication.getRest().markMessageRead(body);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (getContext() != null) {
                    if (response.isSuccessful()) {
                        ResponseCarrier carrier = ErrorUtils.checkResponse(response);
                        if (carrier.isSuccess()) {
                            MarkReadResponse resp = gson.fromJson(carrier.getResponse(), MarkReadResponse.class);

                            // Only confirmed marks count; if any mark in a batch fails,
                            // messagesMarked never reaches messagesToMark and no count is posted
                            // for that batch.
                            if (resp.isSuccess()) {
                                messagesMarked++;
                            }

                            // With 3 unread incoming messages, messagesToMark is 3 and the third
                            // successful reply triggers the count update.
                            if (messagesToMark == messagesMarked) {
                                postUpdatedReadCount();
                            }
                        }
                    }
                }
                mApplication.stopProgress();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                getMessagesErrorGeneric();
            }
        });
    }

    private void postUpdatedReadCount() {
        int currentUnread;
        // A LiveData with no value yet is treated as 0 unread.
        if (this.mApplication.mNewMessageCount.getValue() != null) {
            currentUnread = this.mApplication.mNewMessageCount.getValue();
        } else {
            currentUnread = 0;
        }
        // With 5 unread and 3 marked the count becomes 2; with 2 unread and 3 marked the result -1
        // is clamped to 0.
        int newTotal = currentUnread - this.messagesMarked;
        if (newTotal <= 0) {
            newTotal = 0;
        }
        // postValue sets the LiveData asynchronously on the main thread, updating any observers of
        // the unread count.
        this.mApplication.mNewMessageCount.postValue(newTotal);
        // Counters are reset so later replies from this batch cannot trigger a second decrement.
        this.messagesMarked = 0;
        this.messagesToMark = 0;
        mApplication.stopProgress();
    }

    private void addMessage(MessageModel msg) {
        mData.add(msg);
        // The same list is passed back each time, and notifyDataSetChanged redraws the whole list
        // for every appended message.
        mAdapter.setMessageData(mData);
        mAdapter.notifyDataSetChanged();
    }

}
