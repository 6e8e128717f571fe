/*
 * Runs the main arrive/depart screen for a logged-in worker. It holds arrive and depart buttons,
 * an on-call availability switch, offline and portal buttons, and a toolbar messaging icon.
 * Location comes from a GoogleApiClient fused-location connection that is opened in onStart and
 * closed in onStop. Each fix is stored on the shared SpectrumApplication and copied into myLat and
 * myLng, which getClients and the availability and questionnaire posts send to the server. Arrival
 * may first run a chain of health-question dialogs. The arrival flag set by each button then
 * decides whether the client list opens ArrivalActivity or starts the warning timer and opens
 * DepartureActivity.
 */
package com.valrario.spectrum.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.Observer;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valrario.spectrum.R;
import com.valrario.spectrum.activities_offline.OfflineSelectActionActivity;
import com.valrario.spectrum.models.requests.AvailabilityAvailable;
import com.valrario.spectrum.models.requests.AvailabilityUnavailable;
import com.valrario.spectrum.models.requests.CovidAnswer;
import com.valrario.spectrum.models.requests.CovidRequest;
import com.valrario.spectrum.models.requests.SendCaregiverMsgBody;
import com.valrario.spectrum.models.responses.GetClientsResponse;
import com.valrario.spectrum.models.responses.messages.GetCountsResponse;
import com.valrario.spectrum.retrofit.ErrorUtils;
import com.valrario.spectrum.retrofit.ResponseCarrier;
import com.valrario.spectrum.tools.Constants;
import com.valrario.spectrum.tools.SpectrumApplication;
import com.valrario.spectrum.tools.UserTypeConstants;
import com.valrario.spectrum.tools.Utils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.joda.time.DateTime;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own connection, connection-failure and location listener, so gac and
 * requestLocationUpdates both get this activity as their callback target.
 */
public class SelectActionActivity extends BaseActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    // Used when checking permission at runtime
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    /**
     * The arrive button sets this to true and the depart button sets it to false before any lookup
     * starts. getClients reads it only when its response arrives, so it must be set before
     * getClients is called.
     */
    private boolean arrival;
    private Button arrive;
    private Button depart;
    private SwitchCompat availableSwitch;
    private Button offlineAction;
    private Button portal;
    private TextView tvNoLocation;
    private TextView tvCompany;
    private TextView tvSelectMessage;
    private TextView availableText;
    private ConstraintLayout clOncallExpire;
    private TextView tvOncallExpire;
    /**
     * The same object as this, set in onCreate. Anonymous listeners and network callbacks use it
     * as the Context for intents, toasts, dialogs and progress.
     */
    private Context mContext;
    private String TAG = getClass().getSimpleName();
    private SpectrumApplication mApplication;
    /**
     * getClients sends this and employeeID, both read once in onCreate. postAvailableHours,
     * postUnavailableHours and postCovidAnswers read fresh IDs from the application instead.
     */
    private int customerID;
    private int employeeID;
    /**
     * Refreshed from the application after every fix and before each availability or questionnaire
     * post. getClients treats both this and myLng equal to Constants.NO_LOCATION as having no
     * location.
     */
    private double myLat;
    private double myLng;

    /**
     * Built once in onCreate and passed to requestLocationUpdates each time onConnected runs with
     * the permission granted.
     */
    private LocationRequest locationRequest;
    /**
     * Connects in onStart and disconnects in onStop, so onConnected and the permission check run
     * again on every start of this activity.
     */
    private GoogleApiClient gac;

    /**
     * One parser shared by every response callback here. It is created in onCreate, before any
     * request can be sent.
     */
    private Gson gson;


    /**
     * Sets the content view first, because every findViewById here and in onResume depends on it.
     * It then wires the buttons, restarts a pending availability timer and builds, but does not
     * connect, the location client.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selectaction);
        mContext = this;
        gson = new Gson();

        //items from app globals
        mApplication = (SpectrumApplication) getApplicationContext();
        customerID = mApplication.getCustomerID();
        employeeID = mApplication.getEmployeeID();
        // Seeds the coordinates from whatever fix the application already holds, so a tap before
        // onConnected still has coordinates to send.
        myLat = mApplication.getMyLatDouble();
        myLng = mApplication.getMyLongDouble();


        tvNoLocation = findViewById(R.id.tvNoLocation);

        tvSelectMessage = findViewById(R.id.tvSelectMessage);


        arrive = findViewById(R.id.btnArrive);
        // arrival is set before either branch because getClients reads it later in its callback.
        // When the login response asks questions, the client lookup runs only after all of the
        // first three questions are answered no and the temperature step is confirmed.
        arrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                arrival = true;

                if (mApplication.getLoginResponse().shouldAskQuestions()) {
                    covidQuestionnaire();
                } else {
                    proceedToArrival();
                }
            }
        });

        depart = findViewById(R.id.btnDepart);
        // Departure skips the questionnaire. Online it calls getClients directly, and offline it
        // offers an offline clock-in through offlineAlert.
        depart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                arrival = false;
                if (mApplication.getConnectionState()) {
                    getClients();
                } else {
                    offlineAlert();
                }

            }
        });

        availableSwitch = findViewById(R.id.btnAvailable);
        availableText = findViewById(R.id.availableText);
        clOncallExpire = findViewById(R.id.clOncallExpire);
        tvOncallExpire = findViewById(R.id.tvOncallExpire);

        // Restarts the expiry timer from a stored end time, and only while the switch is unchecked
        // at this point. For example, an end of 14:30 read at 14:00 passes 1,800,000 ms. A past
        // time, or a stored string that yields a null Date, starts nothing.
        if (!availableSwitch.isChecked() && !mApplication.getNextUnavailableTime().isEmpty()) {
            Date nextUnavailableTime = mApplication.getNextUnavailableTimeDate();
            if (nextUnavailableTime != null) {
                Date currentDate = new Date();

                if ((nextUnavailableTime.compareTo(currentDate) > 0)) {
                    availabilityTimer((nextUnavailableTime.getTime() - currentDate.getTime()));
                }
            }
        }

        // When onClick runs, the switch already shows the state the user tapped to. Offline, the
        // change is undone at once and a notice is shown. Online, the dialog that follows either
        // posts the change or toggles the switch back on Cancel.
        availableSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (availableSwitch.isChecked()) {
                    if (mApplication.getConnectionState()) {
                        availableHoursQuestion();
                    } else {
                        offlineAvailabilityNotice();
                        availableSwitch.setChecked(false);
                    }
                } else {
                    if (mApplication.getConnectionState()) {
                        unavailableQuestion();
                    } else {
                        offlineAvailabilityNotice();
                        availableSwitch.setChecked(true);
                    }
                }
            }
        });

        offlineAction = findViewById(R.id.btnOfflineAction);
        offlineAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the offline screen with hide set to false. offlineAlert passes true for
                // the same key.
                Intent intent = new Intent(mContext, OfflineSelectActionActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("hide", false);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        portal = findViewById(R.id.btnPortal);
        portal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The portal needs a connection. Offline, only a toast appears and nothing else
                // starts.
                if (mApplication.getConnectionState()) {
                    startActivity(new Intent(mContext, PortalActivity.class));
                } else {
                    Toast.makeText(mContext, getString(R.string.offline_toast), Toast.LENGTH_SHORT).show();
                }
            }
        });


        locationRequest = new LocationRequest();
        // Set the update interval
        locationRequest.setInterval(Constants.LOC_UPDATE);
        // Fastest update interval of 15 seconds
        locationRequest.setFastestInterval(Constants.LOC_UPDATE_FAST);
        // Set the priority of the request for High Accuracy
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // This activity is registered for both connection results and failures. The client is only
        // built here, and connect waits for onStart.
        gac = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();


    }

    /**
     * Connecting here leads to onConnected, which checks the permission and then starts location
     * updates.
     */
    @Override
    protected void onStart() {
        gac.connect();
        super.onStart();
    }

    /**
     * Ends the connection opened in onStart. The next start connects again and repeats the
     * permission check in onConnected.
     */
    @Override
    protected void onStop() {
        gac.disconnect();
        super.onStop();
    }

    /**
     * Reapplies the toolbar, button visibility and availability display from the application on
     * every resume. It also clears the active client, service and warning timer, and refreshes
     * message counts when online.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mApplication = (SpectrumApplication) getApplicationContext();
        // Expects the action bar to have a custom view whose parent is a Toolbar. Zero content
        // insets let that view span the full bar width.
        View view = getSupportActionBar().getCustomView();
        Toolbar parent = (Toolbar) view.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        ImageView ivSettings;
        // The back icon gets a finish listener but is made invisible further down, so this screen
        // shows no back icon.
        final ImageView ivBack = view.findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvCompany = findViewById(R.id.tvCompany);
        tvCompany.setText(mApplication.getLoginResponse().getCompanyName());

        TextView tvABTitle = view.findViewById(R.id.tvABTitle);

        ivSettings = view.findViewById(R.id.ivSettings);
        // The toolbar icon looked up as ivSettings opens MessagingActivity. Its visibility depends
        // on the messaging type checked below.
        ivSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(mContext, MessagingActivity.class));
            }
        });

        ivBack.setVisibility(View.INVISIBLE);
        tvABTitle.setVisibility(View.VISIBLE);

        // Hidden first, then shown again at the end of onResume only while the fine-location
        // permission is missing. Tapping it opens this app's system details page so the user can
        // grant the permission there.
        tvNoLocation.setVisibility(View.GONE);
        tvNoLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A package URI built from getPackageName targets this app's own details page.
                    // Any exception while starting it falls back to a long toast.
                    Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getPackageName(), null));
                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(settingsIntent);
                } catch (Exception e) {
                    Toast.makeText(mContext, "Cannot open phone settings. Please do so manually.", Toast.LENGTH_LONG).show();
                }

            }
        });


        // Both HIDE and CAREGIVER_NO_MESSAGE hide the messaging icon. Only HIDE also removes the
        // portal button further down.
        if (mApplication.getLoginResponse().getMessaging() == UserTypeConstants.HIDE || mApplication.getLoginResponse().getMessaging() == UserTypeConstants.CAREGIVER_NO_MESSAGE) {
            ivSettings.setVisibility(View.INVISIBLE);
        } else {
            ivSettings.setVisibility(View.VISIBLE);
        }

        // A status of 0 or 1 shows the switch, checked only for 1. Any other value hides both the
        // switch and its label, which also keeps the expiry banner hidden in the next check.
        if (mApplication.getAvailableStatus() == 0 || mApplication.getAvailableStatus() == 1) {
            availableSwitch.setVisibility(View.VISIBLE);
            availableText.setVisibility(View.VISIBLE);
            availableSwitch.setChecked((mApplication.getAvailableStatus() == 1));
        } else {
            availableSwitch.setVisibility(View.INVISIBLE);
            availableText.setVisibility(View.INVISIBLE);
        }

        clOncallExpire.setVisibility(View.INVISIBLE);
        // The banner shows the stored available date parsed with Constants.DATE_FORMAT and shown
        // as M/d/yy, followed by its time string.
        if (availableSwitch.getVisibility() == View.VISIBLE && availableSwitch.isChecked()) {
            clOncallExpire.setVisibility(View.VISIBLE);
            String availableDate = mApplication.getAvailableDate();
            String dateString = Utils.getFormattedDate(availableDate, Constants.DATE_FORMAT, "M/d/yy");
            String timeString = Utils.getTimeString(availableDate);
            tvOncallExpire.setText(getString(R.string.available_until, dateString, timeString));
        }


        // The offline-action button is shown only when the login response allows offline mode, and
        // it takes no space otherwise.
        offlineAction.setVisibility(mApplication.getLoginResponse().hasOfflineMode() ? View.VISIBLE : View.GONE);

        if (mApplication.getLoginResponse().getMessaging() == UserTypeConstants.HIDE) {
            portal.setVisibility(View.GONE);
        } else {
            portal.setVisibility(View.VISIBLE);
        }

        tvABTitle.setText(getString(R.string.arrivedepart_title));


        //clear all other client data
        mApplication.setActiveClient(null);
        mApplication.setServiceID(null);
        // Cancels a warning timer left from an earlier departure. The null check covers a session
        // where initWarningTimer has never run.
        if (mApplication.warningTimer != null) {
            mApplication.warningTimer.cancel();
        }

        // When the application reports that availability has expired, the switch is turned off and
        // the expiry banner is hidden. A false value changes nothing. The observer from an earlier
        // resume is removed first, so only one is registered.
        mApplication.availabilityTimeout.removeObservers(this);
        mApplication.availabilityTimeout.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean expired) {
                if (expired) {
                    availableSwitch.setChecked(false);
                    clOncallExpire.setVisibility(View.INVISIBLE);
                }
            }
        });


        //GET COUNTS API
        if (mApplication.getConnectionState()) {
            // Counts are requested on every online resume, so the new-message count reflects
            // returns from messaging or other screens.
            getMessageCounts();
        }

        // Checked on every resume, so granting the permission in system settings and coming back
        // hides the hint again.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            tvNoLocation.setVisibility(View.VISIBLE);
        }


    }

    @Override
    protected void onPause() {
        super.onPause();


    }

    /**
     * Wraps the base context with ViewPump so its interceptors apply to every view this activity
     * inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Back always opens LoginActivity in a new task. FLAG_ACTIVITY_CLEAR_TASK finishes this
     * activity and the rest of the task, so back never returns here.
     */
    @Override
    public void onBackPressed() {
        Intent loginIntent = new Intent(mContext, LoginActivity.class);
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(loginIntent);
    }

    /**
     * Sends the IDs and current coordinates, then forks on the result. With clients found, arrival
     * opens ArrivalActivity, while departure shows a notice, starts the warning timer and opens
     * DepartureActivity. With none found, arrival offers to send the coordinates and departure
     * shows an error.
     */
    private void getClients() {
        // Blocks only when both coordinates equal the sentinel. A fix where just one of them
        // matches still goes ahead.
        if ((myLat == Constants.NO_LOCATION) && (myLng == Constants.NO_LOCATION)) {
            mApplication.showErrorMessage(mContext, "Unable to get your location. Check your settings and try again soon.");
        } else {
            mApplication.startProgress(mContext);
            //save starting location
            mApplication.setStartingLat(myLat);
            mApplication.setStartingLng(myLng);
            mApplication.getRest().getClients(customerID, employeeID, myLat, myLng)
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            if (response.isSuccessful()) {
                                // An HTTP success can still carry an application-level error, so
                                // ErrorUtils checks the body before it is parsed into clients.
                                ResponseCarrier rc = ErrorUtils.checkResponse(response);
                                if (rc.isSuccess()) {
                                    GetClientsResponse clientsResponse = gson.fromJson(rc.getResponse(), GetClientsResponse.class);

                                    Log.d(TAG, "Client length: " + clientsResponse.getClients().length);
                                    // The response is stored on the application before the fork,
                                    // so it is saved even when the list is empty.
                                    mApplication.setGetClientsResponse(clientsResponse);

                                    //GetClients was successful and a list of clients was returned
                                    //Arrival and Departure process forks here. Arrival will go to a list of clients
                                    //Departure starts the warning timer and opens the departure screen
                                    if (clientsResponse.getClients().length > 0) {
                                        if (arrival) {
                                            Intent arrivalIntent = new Intent(mContext, ArrivalActivity.class);
                                            startActivity(arrivalIntent);

                                        } else {
                                            Toast.makeText(mContext, R.string.notif_ten_minute_notice, Toast.LENGTH_LONG).show();

                                            mApplication.initWarningTimer(mContext);

                                            // Saves the departure start as Joda's ISO-8601 string
                                            // of the current time. This happens between creating
                                            // the warning timer and starting it.
                                            mApplication.setStartTime(DateTime.now().toString());

                                            mApplication.warningTimer.start();

                                            Intent departureIntent = new Intent(mContext, DepartureActivity.class);
                                            startActivity(departureIntent);
                                        }
                                    } else {
                                        //no clients were returned. For Arrive process, give option to send "no clients at this location" message
                                        if (arrival) {
                                            noClientSendMessage();
                                        } else {
                                            mApplication.showErrorMessage(mContext, "No Clients Found.");
                                        }
                                    }
                                } else {
                                    Log.d(TAG, "Error = " + rc.getErrorMessage());
                                    mApplication.showErrorMessage(mContext, rc.getErrorMessage());
                                }
                            } else {
                                mApplication.showErrorMessage(mContext, getString(R.string.api_error));
                            }
                            // Ends the progress started before the request, on every path through
                            // onResponse.
                            mApplication.stopProgress();
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            mApplication.showErrorMessage(mContext, getString(R.string.api_error));
                        }
                    });
        }
    }

    /**
     * Without the permission it requests it and returns before reading any location;
     * onRequestPermissionsResult reconnects on a grant so this runs again. With the permission, it
     * stores the last known fix, which may be null, and starts periodic updates into
     * onLocationChanged.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // check permission first

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            return;
        }

        Log.d(TAG, "onConnected");
        Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(gac);
        Log.d(TAG, "LastLocation: " + ((lastLocation == null) ? "NO LastLocation" : lastLocation.toString()));
        // A null last location is passed on as is, and the application's getters decide what myLat
        // and myLng become.
        mApplication.setMyLocation(lastLocation);
        myLat = mApplication.getMyLatDouble();
        myLng = mApplication.getMyLongDouble();

        LocationServices.FusedLocationApi.requestLocationUpdates(gac, locationRequest, this);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // On a denial nothing else happens here. The next onStart connects again, and onConnected
        // asks once more.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Granted in the prompt from onConnected: connect again, so onConnected reads the location now.
        if (requestCode == MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) gac.reconnect();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed " + connectionResult.toString());

    }

    /**
     * Each update replaces the application's location and reloads myLat and myLng from it, so the
     * next lookup or post sends the newest fix.
     */
    @Override
    public void onLocationChanged(Location location) {

        if (location != null) {
            mApplication.setMyLocation(location);
            myLat = mApplication.getMyLatDouble();
            myLng = mApplication.getMyLongDouble();
        } else {
            mApplication.setMyLocation(null);
            myLat = mApplication.getMyLatDouble();
            myLng = mApplication.getMyLongDouble();
        }

    }

    /**
     * Requests message counts for the last dayCount days, taken from an integer resource. The
     * login password is sent as the session key. On success the computed new-message count goes to
     * mNewMessageCount through postValue, which hands it to observers on the main thread.
     */
    private void getMessageCounts() {
        int customerID = mApplication.getLoginResponse().getCustomerID();
        String sessionKey = mApplication.getLoginResponse().getPassword();
        int dayCount = getResources().getInteger(R.integer.day_count);
        String myName = mApplication.getLoginResponse().getMyName();
        Call<ResponseBody> getCall;
        // Only CAREGIVER uses the caregiver endpoint. Every other messaging type, HIDE included,
        // requests supervisor counts.
        if (mApplication.getLoginResponse().getMessaging() == UserTypeConstants.CAREGIVER) {
            //get caregiver counts
            getCall = mApplication.getRest().getCaregiverCounts(customerID, sessionKey, dayCount, myName);
        } else {
            //get supervisor counts
            getCall = mApplication.getRest().getSupervisorCounts(customerID, sessionKey, dayCount, myName);
        }

        getCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    ResponseCarrier rc = ErrorUtils.checkResponse(response);
                    if (rc.isSuccess()) {
                        GetCountsResponse countsResponse = gson.fromJson(rc.getResponse(), GetCountsResponse.class);
                        mApplication.setMessageCounts(countsResponse);

                        // A success response with no message counts is reported using the
                        // carrier's error message.
                        if (countsResponse.getMessageCounts() != null) {
                            int newMessages = Utils.calculateNewMessages(countsResponse);
                            mApplication.mNewMessageCount.postValue(newMessages);
                            mApplication.stopProgress();
                        } else {
                            Log.d(TAG, "Error = " + rc.getErrorMessage());
                            mApplication.showErrorMessage(mContext, rc.getErrorMessage());
                        }
                    } else {
                        Log.d(TAG, "Error = " + rc.getErrorMessage());
                        mApplication.showErrorMessage(mContext, rc.getErrorMessage());
                    }
                } else {
                    mApplication.showErrorMessage(mContext, getString(R.string.api_error));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                mApplication.showErrorMessage(mContext, getString(R.string.api_error));
            }
        });
    }

    /**
     * Shown when an arrival or departure lookup finds no connection. Yes opens the offline screen
     * with hide set to true, and No only closes the dialog.
     */
    private void offlineAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("No Connection")
                .setMessage("Would you like to do an offline clock-in?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Intent intent = new Intent(mContext, OfflineSelectActionActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("hide", true);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.show();

    }

    /**
     * Shown when the availability switch is tapped offline. The caller has already undone the
     * switch change.
     */
    private void offlineAvailabilityNotice() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("No Connection")
                .setMessage("You are offline. Please try again when you have connectivity.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        builder.show();
    }

    /**
     * Asks how many hours from now the worker is available, with choices from
     * R.array.availableHours. Every entry must parse as an int, or confirming throws. The dialog
     * is not cancelable, so only its buttons close it.
     */
    private void availableHoursQuestion() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater = getLayoutInflater();
        final View v = layoutInflater.inflate(R.layout.available_hours_dialog, null);
        builder.setView(v);

        final Spinner spinner = v.findViewById(R.id.hoursSpinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.availableHours, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        builder.setTitle("Available Hours")
                .setMessage("How many hours are you available to work from now?")
                .setPositiveButton(getString(R.string.covid_answer_positive), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //post Available Hours call to API
                        mApplication.saveAvailableHours(Integer.parseInt(spinner.getSelectedItem().toString()));
                        postAvailableHours();

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // toggle() undoes the user's tap and returns the switch to unchecked,
                        // since no request was sent.
                        availableSwitch.toggle();
                    }
                }).setCancelable(false);
        builder.show();

    }

    /**
     * Has a title but no message. Confirming posts unavailability, and Cancel toggles the switch
     * back to checked.
     */
    private void unavailableQuestion() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Unavailable")
                .setPositiveButton(getString(R.string.covid_answer_temp_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //post Unavailable call to API
                        postUnavailableHours();

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        availableSwitch.toggle();
                    }
                }).setCancelable(false);
        builder.show();
    }

    /**
     * Starts a chain of four dialogs that cannot be cancelled. Each yes records its answer and
     * ends in covidStop. Each no records it and opens the next question. Only the fourth step
     * continues to proceedToArrival. For example, no, no, no, then 98.6 saves that temperature and
     * runs getClients if online.
     */
    private void covidQuestionnaire() {


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.covid_title, "Question 1"))
                .setMessage(getString(R.string.covid_question_one))
                .setPositiveButton(getString(R.string.covid_answer_positive), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Answers are keyed by the strings "1" to "3" and collected on the
                        // application until postCovidAnswers clears them.
                        mApplication.addCovidAnswer(new CovidAnswer("1", true));
                        covidStop(getString(R.string.covid_response_one));

                    }
                })
                .setNegativeButton(getString(R.string.covid_answer_negative), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mApplication.addCovidAnswer(new CovidAnswer("1", false));
                        covidTwo();
                    }
                }).setCancelable(false);
        builder.show();
    }

    /**
     * The same pattern as question one: yes stops with the second response text, and no moves on
     * to question three.
     */
    private void covidTwo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.covid_title, "Question 2"))
                .setMessage(getString(R.string.covid_question_two))
                .setPositiveButton(getString(R.string.covid_answer_positive), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mApplication.addCovidAnswer(new CovidAnswer("2", true));
                        covidStop(getString(R.string.covid_response_two));

                    }
                })
                .setNegativeButton(getString(R.string.covid_answer_negative), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mApplication.addCovidAnswer(new CovidAnswer("2", false));
                        covidThree();
                    }
                }).setCancelable(false);
        builder.show();

    }

    /**
     * The same pattern again: yes stops with the third response text, and no opens the temperature
     * step.
     */
    private void covidThree() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.covid_title, "Question 3"))
                .setMessage(getString(R.string.covid_question_three))
                .setPositiveButton(getString(R.string.covid_answer_positive), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mApplication.addCovidAnswer(new CovidAnswer("3", true));
                        covidStop(getString(R.string.covid_response_three));

                    }
                })
                .setNegativeButton(getString(R.string.covid_answer_negative), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mApplication.addCovidAnswer(new CovidAnswer("3", false));
                        covidFour();
                    }
                }).setCancelable(false);
        builder.show();
    }

    /**
     * Has only a confirm button and cannot be cancelled, so the user must enter a temperature or
     * leave the field blank to continue.
     */
    private void covidFour() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater = getLayoutInflater();
        final View v = layoutInflater.inflate(R.layout.covid_temperature_dialog, null);
        builder.setView(v);

        builder.setTitle(getString(R.string.covid_title, "Question 4"))
                .setMessage(getString(R.string.covid_temperature))
                .setPositiveButton(getString(R.string.covid_answer_temp_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        EditText editText = v.findViewById(R.id.etTemperature);
                        String tempValue = editText.getText().toString();
                        if (tempValue.isEmpty()) {
                            // An empty field becomes 0.0 so parseDouble does not throw on empty
                            // input.
                            tempValue = "0.0";
                        }
                        // Text that is no number, such as a lone ".", counts as no temperature,
                        // as an empty field does.
                        double temperature = 0.0;
                        try {
                            temperature = Double.parseDouble(tempValue);
                        } catch (NumberFormatException e) {
                            Log.d(TAG, "Temperature is not a number: " + tempValue);
                        }
                        // For example, input "98.6" saves 98.6 before proceedToArrival starts the
                        // client lookup.
                        mApplication.saveCovidTemperature(temperature);
                        proceedToArrival();
                    }
                }).setCancelable(false);
        builder.show();
    }

    /**
     * Shown after any yes answer. OK posts the answers collected so far and does not continue to
     * the arrival lookup.
     */
    private void covidStop(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.covid_title, ""))
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        postCovidAnswers(true);

                    }
                }).setCancelable(false);
        builder.show();

    }

    /**
     * Offers to report the current coordinates to the office, for example "No clients found at
     * coordinates: 40.1, -75.2". The message is sent with the login customer and employee IDs and
     * the stored password, and the last body argument is null.
     */
    private void noClientSendMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SelectActionActivity.this);
        builder.setTitle("No Clients Found")
                .setMessage("Do you want to send your coordinates to the office?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Progress starts here and is stopped at the end of onResponse, after the
                        // result message is shown.
                        mApplication.startProgress(mContext);
                        //post Caregiver Message
                        String myMessage = "No clients found at coordinates: " + mApplication.getMyLatDouble() + ", " + mApplication.getMyLongDouble();
                        SendCaregiverMsgBody caregiverMsgBody = new SendCaregiverMsgBody(
                                mApplication.getLoginResponse().getCustomerID(),
                                mApplication.getLoginResponse().getEmployeeID(),
                                mApplication.getLoginResponse().getPassword(),
                                myMessage, null);
                        mApplication.getRest().sendCaregiverMessage(caregiverMsgBody)
                                .enqueue(new Callback<ResponseBody>() {
                                    @Override
                                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                        if (response.isSuccessful()) {
                                            ResponseCarrier rc = ErrorUtils.checkResponse(response);
                                            if (rc.isSuccess()) {
                                                mApplication.showErrorMessage(mContext, "Coordinates Sent To Office");
                                            } else {
                                                Log.d(TAG, "Error = " + rc.getErrorMessage());
                                                mApplication.showErrorMessage(mContext, rc.getErrorMessage());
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
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                    }
                });
        builder.show();
    }

    /**
     * Applies the same connection test as the depart button. Online it runs getClients, and
     * offline it offers the offline clock-in.
     */
    private void proceedToArrival() {
        if (mApplication.getConnectionState()) {
            getClients();
        } else {
            offlineAlert();
        }
    }

    /**
     * Passes the duration in milliseconds to the application. For example, 8 hours arrives as
     * 28,800,000.
     */
    private void availabilityTimer(long availableMilliseconds) {
        mApplication.initAvailabilityTimer(availableMilliseconds);
    }


    /**
     * Posts the saved hours with fresh IDs and coordinates. On success it keeps the switch on,
     * starts the expiry timer, stores the end time and shows the banner. On any failure it shows
     * an error and turns the switch back off.
     */
    private void postAvailableHours() {
        mApplication.startProgress(mContext);

        int employeeId = mApplication.getEmployeeID();
        int customerId = mApplication.getCustomerID();
        myLat = mApplication.getMyLatDouble();
        myLng = mApplication.getMyLongDouble();
        int availableHours = mApplication.getAvailableHours();
        String hoursKey = getString(R.string.hoursKey);

        AvailabilityAvailable availabilityAvailable = new AvailabilityAvailable(customerId, employeeId,
                myLat, myLng, availableHours, hoursKey);

        mApplication.getRest().postAvailability(availabilityAvailable)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            ResponseCarrier rc = ErrorUtils.checkResponse(response);
                            if (rc.isSuccess()) {
                                // A missing, null or literal "null" AvailableToDateTime falls back
                                // to the locally computed end time below.
                                String json = rc.getResponse();
                                JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
                                JsonElement expiry = jsonObject.get("AvailableToDateTime");
                                String dateString = expiry == null || expiry.isJsonNull() ? null : expiry.getAsString();

                                // Reads the saved hours again here, so this callback uses the
                                // value stored when the dialog was confirmed.
                                int availableHours = mApplication.getAvailableHours();
                                availableSwitch.setChecked(true);

                                //create timer for UI until when availability expires
                                availabilityTimer(TimeUnit.HOURS.toMillis(availableHours));

                                //create Time String
                                Calendar endTime = Calendar.getInstance();
                                // endTime is now plus the chosen hours, so 14:00 plus 8 gives
                                // 22:00. It is saved as the next unavailable time, which onCreate
                                // uses to restart the timer later.
                                endTime.setTime(new Date());
                                endTime.add(Calendar.HOUR, availableHours);
                                mApplication.setNextUnavailableTime(Utils.getStringFromCalendar(endTime));


                                String finalExpire;
                                // A server end time takes priority. It is converted from UTC to
                                // local time, saved, and read back through getAvailableDate, the
                                // same value onResume shows on later visits.
                                if (dateString != null && !dateString.equalsIgnoreCase("null")) {
                                    String dateLocal = Utils.getLocalFromUTC(dateString);
                                    mApplication.saveAvailableDate(dateLocal);
                                    finalExpire = mApplication.getAvailableDate();
                                } else {

                                    finalExpire = Utils.getStringFromCalendar(endTime);
                                }

                                clOncallExpire.setVisibility(View.VISIBLE);
                                tvOncallExpire.setVisibility(View.VISIBLE);
                                // The chosen end string is parsed with Constants.DATE_FORMAT, so
                                // both the server value and the local fallback must follow that
                                // format.
                                String expiryDate = Utils.getFormattedDate(finalExpire, Constants.DATE_FORMAT, "M/d/yy");
                                String timeString = Utils.getTimeString(finalExpire);
                                tvOncallExpire.setText(getString(R.string.available_until, expiryDate, timeString));
                            } else {
                                mApplication.showErrorMessage(mContext, "Turning on availability failed, please try again.");
                                availableSwitch.setChecked(false);
                            }
                        } else {
                            mApplication.showErrorMessage(mContext, "Turning on availability failed, please try again.");
                            availableSwitch.setChecked(false);
                        }
                        mApplication.stopProgress();
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        mApplication.showErrorMessage(mContext, "Turning on availability failed, please try again.");
                        availableSwitch.setChecked(false);
                    }
                });
    }

    /**
     * Posts unavailability with fresh IDs. Success hides the expiry banner, and every failure path
     * sets the switch back to checked, the reverse of postAvailableHours.
     */
    private void postUnavailableHours() {
        mApplication.startProgress(mContext);

        int employeeId = mApplication.getEmployeeID();
        int customerId = mApplication.getCustomerID();
        String hoursKey = getString(R.string.hoursKey);

        AvailabilityUnavailable availabilityUnavailable = new
                AvailabilityUnavailable(customerId, employeeId, hoursKey);

        mApplication.getRest().postUnavailability(availabilityUnavailable)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            ResponseCarrier rc = ErrorUtils.checkResponse(response);
                            if (rc.isSuccess()) {
                                clOncallExpire.setVisibility(View.INVISIBLE);
                            } else {
                                mApplication.showErrorMessage(mContext, "Turning off availability failed, please try again.");
                                availableSwitch.setChecked(true);
                            }
                        } else {
                            mApplication.showErrorMessage(mContext, "Turning off availability failed, please try again.");
                            availableSwitch.setChecked(true);
                        }
                        mApplication.stopProgress();
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        mApplication.showErrorMessage(mContext, "Turning off availability failed, please try again.");
                        availableSwitch.setChecked(true);
                    }
                });

    }

    /**
     * Sends the collected answers with coordinates, a response date and the login name. Whatever
     * the outcome, it then clears the stored answers and resets the temperature to 0.0 on the
     * application, so the next questionnaire starts empty.
     */
    private void postCovidAnswers(final boolean allow) {
        mApplication.startProgress(mContext);
        int customerId = mApplication.getCustomerID();
        int employeeId = mApplication.getEmployeeID();
        String sessionKey = mApplication.getPassword();
        myLat = mApplication.getMyLatDouble();
        myLng = mApplication.getMyLongDouble();
        String responseDate = Utils.getCovidResponseDate();
        ArrayList<CovidAnswer> answerList = mApplication.getCovidAnswers();
        String name = mApplication.getLoginResponse().getMyName();
        // The request carries 0.00 as its temperature field.
        double temperature = 0.00;

        CovidRequest covidRequest = new CovidRequest(customerId, employeeId, sessionKey, myLat,
                myLng, responseDate, answerList, name, temperature);

        mApplication.getRest().postCovidQuestions(covidRequest)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            ResponseCarrier rc = ErrorUtils.checkResponse(response);
                            if (rc.isSuccess()) {
                                //done
                                mApplication.saveCovidAnswers(null);
                                mApplication.saveCovidTemperature(0.0);

                            } else {
                                mApplication.saveCovidAnswers(null);
                                mApplication.saveCovidTemperature(0.0);
                                Log.d(TAG, "Error = " + rc.getErrorMessage());
                                mApplication.showErrorMessage(mContext, rc.getErrorMessage());
                            }
                        } else {
                            mApplication.saveCovidAnswers(null);
                            mApplication.saveCovidTemperature(0.0);
                            mApplication.showErrorMessage(mContext, getString(R.string.api_error));
                        }
                        mApplication.stopProgress();
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // Unlike onFailure in the other requests here, this one also stops the
                        // progress that was started before the post.
                        mApplication.saveCovidAnswers(null);
                        mApplication.saveCovidTemperature(0.0);
                        mApplication.stopProgress();
                        mApplication.showErrorMessage(mContext, getString(R.string.api_error));
                    }
                });

    }


}
