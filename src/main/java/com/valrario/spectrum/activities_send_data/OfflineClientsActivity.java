/*
 * Client picker for one queued offline batch. The batch arrives through the application's mOffline
 * LiveData, and each new batch starts a lookup of clients near that batch's stored coordinates.
 * Picking a client stamps its ID onto the batch and makes that client active. An arrival is then
 * posted from here and, on success, removed from the saved offline actions before the app restarts
 * at SelectActionActivity. A departure is written back to mOffline and continues in
 * OfflineActivitiesActivity.
 */
package com.valrario.spectrum.activities_send_data;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.valrario.spectrum.R;
import com.valrario.spectrum.activities.BaseActivity;
import com.valrario.spectrum.activities.SelectActionActivity;
import com.valrario.spectrum.adapters.ClientAdapterRecy;
import com.valrario.spectrum.models.offline_actions.OfflineBatch;
import com.valrario.spectrum.models.offline_actions.PostArrivalTimeBody;
import com.valrario.spectrum.models.responses.ClientModel;
import com.valrario.spectrum.models.responses.GetClientsResponse;
import com.valrario.spectrum.models.responses.PostArrivalResponse;
import com.valrario.spectrum.retrofit.ErrorUtils;
import com.valrario.spectrum.retrofit.ResponseCarrier;
import com.valrario.spectrum.tools.Constants;
import com.valrario.spectrum.tools.OnItemClickListener;
import com.valrario.spectrum.tools.SpectrumApplication;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the clients near where the offline batch from SendDataActivity was made. A picked client
 * completes the batch: an arrival is posted here, a departure goes on to OfflineActivitiesActivity.
 */
public class OfflineClientsActivity extends BaseActivity implements OnItemClickListener {

    private String TAG = getClass().getSimpleName();
    private Context mContext;
    private Gson gson;
    private SpectrumApplication mApplication;
    private RecyclerView rvClients;
    private TextView tvMessage;
    private OfflineBatch currentClockin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_clients);
        mContext = this;
        gson = new Gson();
        mApplication = (SpectrumApplication) getApplicationContext();

        tvMessage = findViewById(R.id.tvMessage);
        rvClients = findViewById(R.id.rvClients);
        rvClients.setLayoutManager(new LinearLayoutManager(this));

        // A departure picked here is handed back to mOffline; that same batch is not fetched again.
        mApplication.mOffline.observe(this, new Observer<OfflineBatch>() {
            @Override
            public void onChanged(OfflineBatch batch) {
                // The comparison is by reference, so only a different batch object starts a fetch.
                // A null value, meaning nothing has been posted yet, is ignored.
                if (batch != null && batch != currentClockin) {
                    currentClockin = batch;
                    getClients();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mApplication = (SpectrumApplication) getApplicationContext();
        setUpActionBar(getString(R.string.offline_clients_title), true);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private void getClients() {
        mApplication.startProgress(mContext);
        // The lookup uses the batch's own customer, employee and saved coordinates, not the
        // device's present position.
        mApplication.getRest().getClients(currentClockin.getCustomerID(), currentClockin.getEmployeeID(),
                currentClockin.getLatitude(), currentClockin.getLongitude()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    ResponseCarrier carrier = ErrorUtils.checkResponse(response);
                    if (carrier.isSuccess()) {
                        ClientModel[] clients = gson.fromJson(carrier.getResponse(), GetClientsResponse.class).getClients();
                        // An empty result still installs an adapter below, so any earlier list is
                        // replaced by an empty one.
                        if (clients.length == 0) {
                            tvMessage.setText(getString(R.string.offline_clients_empty));
                        } else {
                            // Exactly one client selects the singular message, and two or more
                            // select the plural.
                            tvMessage.setText(getString(clients.length == 1 ? R.string.single_client : R.string.multiple_clients));
                        }
                        // Arrays.asList gives a fixed-size view, so it is copied into an ArrayList
                        // before being handed to the adapter.
                        rvClients.setAdapter(new ClientAdapterRecy(new ArrayList<>(Arrays.asList(clients)), mContext, OfflineClientsActivity.this));
                    } else {
                        Log.d(TAG, "Error = " + carrier.getErrorMessage());
                        mApplication.showErrorMessage(mContext, carrier.getErrorMessage());
                    }
                } else {
                    mApplication.showErrorMessage(mContext, getString(R.string.api_error));
                }
                mApplication.stopProgress();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                mApplication.showErrorMessage(mContext, getString(R.string.api_error));
            }
        });
    }

    @Override
    public void onItemClick(ClientModel client) {
        // The client ID is written onto the batch object itself, so the same object carries it
        // into the arrival body or the departure hand-off.
        currentClockin.setClientID(client.getClientID());
        mApplication.setActiveClient(client);
        // Any type other than Constants.ArrivalOffline follows the departure path.
        if (currentClockin.getType() == Constants.ArrivalOffline) {
            postArrival();
        } else {
            mApplication.mOffline.setValue(currentClockin);
            startActivity(new Intent(mContext, OfflineActivitiesActivity.class));
        }
    }

    @Override
    public void onItemClick(OfflineBatch batch) {

    }

    private void postArrival() {
        mApplication.startProgress(mContext);
        // The body is built from currentClockin, which by now holds the picked client's ID.
        mApplication.getRest().postArrival(new PostArrivalTimeBody(currentClockin)).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    ResponseCarrier carrier = ErrorUtils.checkResponse(response);
                    if (carrier.isSuccess()) {
                        // The parsed arrival response is kept in the application before the queue
                        // is updated.
                        mApplication.setPostArrivalResponse(gson.fromJson(carrier.getResponse(), PostArrivalResponse.class));
                        handleSuccess();
                    } else {
                        Log.d(TAG, "Error = " + carrier.getErrorMessage());
                        mApplication.showErrorMessage(mContext, carrier.getErrorMessage());
                    }
                } else {
                    mApplication.showErrorMessage(mContext, getString(R.string.api_error));
                }
                mApplication.stopProgress();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                mApplication.showErrorMessage(mContext, getString(R.string.api_error));
            }
        });
    }

    /**
     * Removes the sent batch from the offline actions, matched as OfflineActivitiesActivity
     * matches it, and restarts at the action screen.
     */
    private void handleSuccess() {
        ArrayList<OfflineBatch> actions = mApplication.getOfflineActions();
        // The match uses the data ID and a case-insensitive formatted date, not object identity,
        // because the list returned by getOfflineActions need not hold the same object. The loop
        // breaks right after the removal, so the for-each never advances over the changed list.
        for (OfflineBatch b : actions) {
            if (b.getDataID() == currentClockin.getDataID() && b.getFormattedDate().equalsIgnoreCase(currentClockin.getFormattedDate())) {
                actions.remove(b);
                Toast.makeText(mContext, "Successfully completed your Arrival job!", Toast.LENGTH_LONG).show();
                break;
            }
        }
        // The list is written back even when no match was found.
        mApplication.setOfflineActions(actions);

        Intent in = new Intent(mContext, SelectActionActivity.class);
        // Clearing the task drops this screen and the offline screens beneath it, so the restart
        // begins from a fresh stack.
        in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(in);
    }
}
