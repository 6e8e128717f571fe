/*
 * Shows the clients held in the application's stored clients response as a list. Tapping one makes
 * it the active client and asks the server for that client's menu options. The reply sets four
 * requirement flags on the application (caregiver signature, signature, miles, notes) and stores
 * the remaining options as the regular list. Control then goes to the secondary menu screen, the
 * mileage and notes screen, the activity list screen, or a direct departure post. A "client not
 * listed" button can send the stored coordinates to the office as a caregiver message. A Google
 * API client, connected only between onStart and onStop, keeps the application's location up to
 * date once fine-location permission is held.
 */
package com.valrario.spectrum.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.valrario.spectrum.R;
import com.valrario.spectrum.adapters.ClientAdapter;
import com.valrario.spectrum.models.requests.PostDepartureBody;
import com.valrario.spectrum.models.requests.SendCaregiverMsgBody;
import com.valrario.spectrum.models.responses.ClientModel;
import com.valrario.spectrum.models.responses.GetClientsResponse;
import com.valrario.spectrum.models.responses.GetMenuOptionsResponse;
import com.valrario.spectrum.models.responses.OptionModel;
import com.valrario.spectrum.models.responses.PostDepartureResponse;
import com.valrario.spectrum.retrofit.ErrorUtils;
import com.valrario.spectrum.retrofit.ResponseCarrier;
import com.valrario.spectrum.tools.Constants;
import com.valrario.spectrum.tools.SpectrumApplication;
import com.valrario.spectrum.tools.UserTypeConstants;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Collections;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registers itself as the connection, connection-failure and location listener of the
 * GoogleApiClient built in onCreate.
 */
public class DepartureActivity extends BaseActivity
    implements GoogleApiClient.ConnectionCallbacks,
               GoogleApiClient.OnConnectionFailedListener,
               LocationListener {
    private String TAG = this.getClass().getSimpleName();
    private Context mContext;
    private SpectrumApplication mApplication;
    private ClientAdapter adapter;
    private ListView lvResidents;
    private TextView tvMessage;
    private Button btnClientNotListed;
    /**
     * A copy of the clients array, rebuilt on each onResume; list click positions index into this
     * list, which is also the adapter's list.
     */
    private ArrayList<ClientModel> data;

    private GetClientsResponse clients;

    private ClientModel clickedClient;
    private Gson gson;

    private GoogleApiClient gac;
    /**
     * Request code for the prompt raised in onConnected, matched again in
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    private LocationRequest locationRequest;
    /**
     * Mirrors of the application's stored coordinates, refreshed on each location event; the
     * office message reads the application values directly, not these fields.
     */
    private double myLat, myLng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_depart_people);
        mContext = this;
        gson = new Gson();
        mApplication = (SpectrumApplication) getApplicationContext();

        lvResidents = findViewById(R.id.lvResidents);
        tvMessage = findViewById(R.id.tvMessage);

        btnClientNotListed = findViewById(R.id.btnClientNotListed);
        btnClientNotListed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                askToSendCoordinatesToOffice();
            }
        });

        // Seeded from the stored values so the fields hold something before the first location fix
        // arrives.
        myLat = mApplication.getMyLatDouble();
        myLng = mApplication.getMyLongDouble();

        // Interval values come from Constants; updates start only in onConnected, and only once
        // fine-location permission is granted.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(Constants.LOC_UPDATE);
        locationRequest.setFastestInterval(Constants.LOC_UPDATE_FAST);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Built here but not connected; onStart connects it and onStop disconnects it, so it is
        // connected only while the activity is visible.
        gac = new GoogleApiClient.Builder(this)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build();
    }

    @Override
    protected void onStart() {
        gac.connect();
        super.onStart();
    }

    @Override
    protected void onStop() {
        gac.disconnect();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mApplication = (SpectrumApplication) getApplicationContext();

        // Clears state left by the option screens each time this screen comes back to the front,
        // so a new client choice starts with no selected options and the listToMiles flag off.
        mApplication.setListToMiles(false);
        mApplication.setSelectedOptions(null, null);

        // The action bar's custom view must already be set, or getCustomView returns null and the
        // next line throws; the Toolbar insets are zeroed so the view spans the full width.
        View customView = getSupportActionBar().getCustomView();
        Toolbar parent = (Toolbar)customView.getParent();
        parent.setContentInsetsAbsolute(0, 0);

        ImageView ivBack = customView.findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The application's warning timer is cancelled, if one exists, before leaving this
                // screen with back.
                if (mApplication.warningTimer != null) {
                    mApplication.warningTimer.cancel();
                }
                finish();
            }
        });
        TextView tvTitle = customView.findViewById(R.id.tvABTitle);
        ImageView ivSettings = customView.findViewById(R.id.ivSettings);
        ivSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(mContext, MessagingActivity.class));
            }
        });
        ivBack.setVisibility(View.VISIBLE);
        tvTitle.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the icon's space in the bar, so the title does not shift when messaging
        // is off.
        if (mApplication.getLoginResponse().getMessaging() == UserTypeConstants.HIDE || mApplication.getLoginResponse().getMessaging() == UserTypeConstants.CAREGIVER_NO_MESSAGE) ivSettings.setVisibility(View.INVISIBLE);
        else ivSettings.setVisibility(View.VISIBLE);
        tvTitle.setText(getString(R.string.departure_title));

        data = new ArrayList<>();
        // getClients must not return null, since Collections.addAll would throw on a null array.
        clients = mApplication.getGetClientsResponse();
        Collections.addAll(data, clients.getClients());
        Log.d(TAG, "Departure residents: " + new Gson().toJson(data));
        adapter = new ClientAdapter(data, mContext);
        lvResidents.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        lvResidents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Log.d(TAG, "Clicked resident: " + data.get(i).getFirstName());
                clickedClient = data.get(i);
                mApplication.setActiveClient(clickedClient);
                getMenuOptions();
            }
        });

        // Only exactly one client picks the singular text; an empty array (length 0) falls to the
        // multiple-clients text.
        if (clients.getClients().length == 1) tvMessage.setText(getString(R.string.single_client));
        else tvMessage.setText(getString(R.string.multiple_clients));
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(context));
    }

    /**
     * Asks for confirmation first; "No" only dismisses the dialog, and "Yes" sends the office a
     * message built from the login credentials and the current coordinates.
     */
    private void askToSendCoordinatesToOffice() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Client Not Listed")
                .setMessage("Do you want to send your coordinates to the office?")

                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialoginterface, int i) {
                        dialoginterface.dismiss();
                        mApplication.startProgress(mContext);

                        // Coordinates are read from the application when "Yes" is pressed.
                        // Example: stored 40.5 and -74.25 give "No clients found at coordinates:
                        // 40.5, -74.25".
                        String msg = "No clients found at coordinates: " + mApplication.getMyLatDouble() +
                                ", " + mApplication.getMyLongDouble();
                        SendCaregiverMsgBody body = new SendCaregiverMsgBody(
                                mApplication.getLoginResponse().getCustomerID(),
                                mApplication.getLoginResponse().getEmployeeID(),
                                mApplication.getLoginResponse().getPassword(),
                                msg,
                                null);
                        mApplication.getRest().sendCaregiverMessage(body).enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                // There are two failure levels: a non-2xx HTTP reply shows the
                                // generic API error, while a 2xx reply whose carrier reports
                                // failure shows the server's own message. The success notice also
                                // goes through showErrorMessage.
                                if (response.isSuccessful()) {
                                    ResponseCarrier carrier = ErrorUtils.checkResponse(response);
                                    if (carrier.isSuccess()) {
                                        mApplication.showErrorMessage(mContext, "Coordinates Sent To Office");
                                    }
                                    else {
                                        Log.d(TAG, "Error = " + carrier.getErrorMessage());
                                        mApplication.showErrorMessage(mContext, carrier.getErrorMessage());
                                    }
                                }
                                else {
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

                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialoginterface, int i) {
                        dialoginterface.dismiss();
                    }
                });
        dialog.show();
    }

    /**
     * Uses the customer and employee IDs from the login response and the client ID of the active
     * client set by the list click.
     */
    private void getMenuOptions() {
        mApplication.startProgress(mContext);
        int customerID = mApplication.getLoginResponse().getCustomerID();
        int clientID = mApplication.getActiveClient().getClientID();
        int employeeID = mApplication.getLoginResponse().getEmployeeID();
        mApplication.getRest().getMenuOptions(customerID, clientID, employeeID).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The flags are cleared before parsing, and also in onFailure, so requirements
                // left from a previously chosen client never carry over.
                resetRequirements();
                if (response.isSuccessful()) {
                    ResponseCarrier carrier = ErrorUtils.checkResponse(response);
                    if (carrier.isSuccess()) {
                        GetMenuOptionsResponse getMenuOptions = gson.fromJson(carrier.getResponse(), GetMenuOptionsResponse.class);

                        boolean requireSecondaryMenuOption = false;

                        ArrayList<OptionModel> regularOptionsList = new ArrayList<>();

                        // Example trace: options Miles, Notes and one ordinary option X give
                        // requireMiles and requireNotes true, and regularOptionsList [X]. The four
                        // requirement numbers are never added to the regular list.
                        for (OptionModel option : getMenuOptions.getOptions()) {
                            if (option.getNumber() == Constants.CaregiverSignature) {
                                mApplication.setRequiredCaregiverSignature(true);
                            }

                            if (option.getNumber() == Constants.Signature) {
                                mApplication.setRequiredSignature(true);
                            }

                            if (option.getNumber() == Constants.Miles) {
                                mApplication.setRequireMiles(true);
                            }

                            if (option.getNumber() == Constants.Notes) {
                                mApplication.setRequireNotes(true);
                            }

                            if (option.getNumber() != Constants.Miles && option.getNumber() != Constants.Notes && option.getNumber() != Constants.Signature && option.getNumber() != Constants.CaregiverSignature) {
                                regularOptionsList.add(option);
                            }

                            // A single option with a non-empty service type is enough to route to
                            // the secondary menu, whatever the other options are.
                            if (option.getServiceType() != null && option.getServiceType().isEmpty() == false) {
                                requireSecondaryMenuOption = true;
                            }
                        }

                        // DepartureActivityListActivity reads this list back when it is started
                        // with useMenu true.
                        mApplication.setGetMenuOptionsResponse(regularOptionsList);

                        if (requireSecondaryMenuOption) {
                            mApplication.setSelectedOptions(null, "");
                            startActivity(new Intent(mContext, SecondaryMenuOptionsActivity.class));
                        }
                        else {
                            boolean skipStandardActivities = false;
                            boolean requireMileAndNotes = false;

                            // The departure is posted directly only when the server returned no
                            // options at all; an options array of only requirement numbers still
                            // counts as non-empty.
                            if (getMenuOptions.getOptions().length == 0) {
                                skipStandardActivities = true;
                            }

                            // Example: options Miles and Notes only give an empty regular list
                            // with requireMiles true, so the mileage and notes screen opens.
                            // Options of only Signature give an empty regular list with no miles
                            // or notes, so the activity list opens; it then finds no items and
                            // moves on to the mileage screen itself.
                            if (regularOptionsList.size() == 0 &&
                                    (mApplication.isRequireMiles() || mApplication.isRequireNotes())) {
                                requireMileAndNotes = true;
                            }

                            mApplication.setSelectedOptions(null, "");

                            if (skipStandardActivities) {
                                // These values are read through the application's own getters, not
                                // the login response; the comma-delimited IDs are read right after
                                // the selection was cleared above.
                                int customerID = mApplication.getCustomerID();
                                int clientID = mApplication.getActiveClient().getClientID();
                                int employeeID = mApplication.getEmployeeID();
                                String password = mApplication.getPassword();
                                String selectedOptionsCSV = mApplication.getCommaDelimitedIds();
                                double startingLat = mApplication.getStartingLat();
                                double startingLng = mApplication.getStartingLng();
                                Integer serviceType = mApplication.getServiceID();

                                PostDepartureBody body = new PostDepartureBody(customerID, clientID, employeeID, password,
                                        "0", selectedOptionsCSV, "", startingLat, startingLng, "", "", serviceType);
                                postDeparture(body);
                            }
                            else if (requireMileAndNotes) {
                                startActivity(new Intent(mContext, DepartureMileageNotesActivity.class));
                            }
                            else {
                                // useMenu true makes the list screen show the menu options stored
                                // above, not the service types.
                                Intent intent = new Intent(mContext, DepartureActivityListActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("useMenu", true);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        }
                    }
                    else {
                        Log.d(TAG, "Error = " + carrier.getErrorMessage());
                        mApplication.showErrorMessage(mContext, carrier.getErrorMessage());
                    }
                }
                else {
                    mApplication.showErrorMessage(mContext, getString(R.string.api_error));
                }
                mApplication.stopProgress();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                resetRequirements();
                mApplication.showErrorMessage(mContext, getString(R.string.api_error));
            }
        });
    }

    /**
     * On success the parsed departure response is stored on the application before
     * DepartureFinalizedActivity starts, so that screen can read it.
     */
    private void postDeparture(PostDepartureBody body) {
        mApplication.getRest().postDeparture(body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    ResponseCarrier carrier = ErrorUtils.checkResponse(response);
                    if (carrier.isSuccess()) {
                        PostDepartureResponse pdr = gson.fromJson(carrier.getResponse(), PostDepartureResponse.class);
                        mApplication.setPostDepartureResponse(pdr);
                        startActivity(new Intent(mContext, DepartureFinalizedActivity.class));
                    }
                    else {
                        Log.d(TAG, "Error = " + carrier.getErrorMessage());
                        mApplication.showErrorMessage(mContext, carrier.getErrorMessage());
                    }
                }
                else {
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
     * Clears all four requirement flags that the menu-options loop sets.
     */
    private void resetRequirements() {
        mApplication.setRequireMiles(false);
        mApplication.setRequireNotes(false);

        mApplication.setRequiredSignature(false);
        mApplication.setRequiredCaregiverSignature(false);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Without permission nothing is read yet; onRequestPermissionsResult reconnects on a
        // grant, which calls this method again.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            // MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION is an
            // app-defined int constant. The callback method gets the
            // result of the request.
        }
        else {
            Log.d(TAG, "onConnected");
            // Get last known recent location.
            Location userLocation = LocationServices.FusedLocationApi.getLastLocation(gac);
            Log.d(TAG, "LastLocation: " + (userLocation == null ? "NO LastLocation" : userLocation.toString()));
            mApplication.setMyLocation(userLocation);
            myLat = mApplication.getMyLatDouble();
            myLng = mApplication.getMyLongDouble();
            // Updates go to onLocationChanged at the intervals set on locationRequest.
            LocationServices.FusedLocationApi.requestLocationUpdates(gac, locationRequest, this);
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // A failed connection is only logged; the coordinates keep their stored values.
        Log.d(TAG, "onConnectionFailed " + connectionResult.toString());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Granted in the prompt from onConnected: connect again, so onConnected reads the location now.
        if (requestCode == MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) gac.reconnect();
    }

    /**
     * A suspension is ignored; no reconnect is attempted here.
     */
    @Override
    public void onConnectionSuspended(int i) {}

    @Override
    public void onLocationChanged(Location location) {
        // Both branches pass the event's value through, so a null location is stored as null; the
        // fields then take whatever the application derives from that.
        if (location != null) {
            mApplication.setMyLocation(location);
            myLat = mApplication.getMyLatDouble();
            myLng = mApplication.getMyLongDouble();
        }
        else {
            mApplication.setMyLocation(null);
            myLat = mApplication.getMyLatDouble();
            myLng = mApplication.getMyLongDouble();
        }
    }
}
