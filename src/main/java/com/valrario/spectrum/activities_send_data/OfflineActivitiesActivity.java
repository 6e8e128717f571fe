/*
 * Lets the user finish a stored offline clock-in. Whenever the application's offline live data
 * emits a batch, the screen fetches menu options for that batch's customer, client and employee,
 * and records on the application whether signature, miles or notes are required. It then does one
 * of three things: posts the departure at once, opens OfflineMilesActivity, or shows a list of
 * options to pick from. A successful departure post removes the matching batch from the
 * application's offline list and restarts the task at SelectActionActivity. Meanwhile a
 * GoogleApiClient, connected only between onStart and onStop, feeds fused location fixes into the
 * application.
 */
package com.valrario.spectrum.activities_send_data;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.valrario.spectrum.R;
import com.valrario.spectrum.activities.BaseActivity;
import com.valrario.spectrum.activities.MessagingActivity;
import com.valrario.spectrum.activities.SelectActionActivity;
import com.valrario.spectrum.adapters.OptionItemAdapter;
import com.valrario.spectrum.models.offline_actions.OfflineBatch;
import com.valrario.spectrum.models.offline_actions.PostDepartureTimeBody;
import com.valrario.spectrum.models.responses.ClientModel;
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
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the Play services connection and location callbacks itself, so the same instance is
 * registered with gac in onCreate and receives location updates in onLocationChanged.
 */
public class OfflineActivitiesActivity extends BaseActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        com.google.android.gms.location.LocationListener {

    private String TAG = getClass().getSimpleName();
    private TextView tvActivityName;
    private Button btnContinue;
    private ListView lvActivities;
    private OptionItemAdapter adapter;
    private SpectrumApplication mApplication;
    private Context mContext;
    private ClientModel currentClient;
    /**
     * Rebuilt from the adapter on every valid Continue click and handed to the application
     * together with the comma string.
     */
    private ArrayList<Integer> selectedOptions;
    /**
     * Built in onCreate, connected in onStart and disconnected in onStop, so location updates run
     * only while the screen is started.
     */
    private GoogleApiClient gac;
    private LocationRequest locationRequest;
    /**
     * Request code sent by onConnected and matched in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    /**
     * Set only by the live data observer; getActivityCodes, postDeparture and handleSuccess all
     * read it, so it stays null until a non-null batch has been emitted.
     */
    private OfflineBatch currentClockin;
    private Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_activities);

        mContext = this;
        gson = new Gson();
        mApplication = (SpectrumApplication) getApplicationContext();
        tvActivityName = findViewById(R.id.tvActivityName);
        lvActivities = findViewById(R.id.lvActivities);
        btnContinue = findViewById(R.id.btnContinue);
        currentClient = mApplication.getActiveClient();

        // High-accuracy fixes at the intervals from Constants; used by requestLocationUpdates in
        // onConnected.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(Constants.LOC_UPDATE);
        locationRequest.setFastestInterval(Constants.LOC_UPDATE_FAST);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        gac = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        // The observer is bound to this activity's lifecycle, so it fires once the screen is
        // started. Each non-null batch starts a new menu fetch, and the active client is re-read
        // so showActivitiesUI uses the current first name. A null emission is ignored and the
        // previous batch is kept.
        mApplication.mOffline.observe(this, new Observer<OfflineBatch>() {
            @Override
            public void onChanged(OfflineBatch offlineClockin) {
                if(offlineClockin != null) {
                    currentClockin = offlineClockin;
                    currentClient = mApplication.getActiveClient();
                    getActivityCodes();
                }
            }
        });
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

        // Re-read on every resume rather than trusting the reference cached in onCreate.
        mApplication = (SpectrumApplication) getApplicationContext();

        // Requires the action bar to have a custom view containing ivBack, tvABTitle and
        // ivSettings. Its content insets are zeroed so the view spans the toolbar's full width.
        View view = getSupportActionBar().getCustomView();
        Toolbar parent =(Toolbar) view.getParent();//first get parent toolbar of current action bar
        parent.setContentInsetsAbsolute(0,0);// set padding programmatically to 0dp

        ImageView back = view.findViewById(R.id.ivBack);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView title = view.findViewById(R.id.tvABTitle);
        final ImageView settings = view.findViewById(R.id.ivSettings);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in = new Intent(mContext, MessagingActivity.class);
                startActivity(in);
            }
        });

        back.setVisibility(View.VISIBLE);
        title.setVisibility(View.VISIBLE);

        // For these two messaging values the messaging icon is made INVISIBLE, not GONE, so the
        // title keeps its position.
        if(mApplication.getLoginResponse().getMessaging() == UserTypeConstants.CAREGIVER_NO_MESSAGE || mApplication.getLoginResponse().getMessaging() == UserTypeConstants.HIDE)
            settings.setVisibility(View.INVISIBLE);
        else
            settings.setVisibility(View.VISIBLE);

        title.setText(getString(R.string.offline_clockins_title));

        // Any pending warning timer on the application is cancelled each time this screen comes to
        // the front.
        if(mApplication.warningTimer != null)
            mApplication.warningTimer.cancel();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with ViewPump lets the library intercept view inflation for
        // this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Without fine-location permission the method asks for it and stops. If the user grants
        // it, onRequestPermissionsResult reconnects, and this method runs again. If the user
        // denies it, no location updates are requested.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            return;
        }

        Log.d(TAG, "onConnected");
        // The last known fix may be null; it is stored on the application as it is.
        Location location = LocationServices.FusedLocationApi.getLastLocation(gac);

        Log.d(TAG, "LastLocation: " + (location == null ? "NO LastLocation" : location.toString()));

        mApplication.setMyLocation(location);
        // Later fixes arrive in onLocationChanged until gac disconnects in onStop.
        LocationServices.FusedLocationApi.requestLocationUpdates(gac, locationRequest, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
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

    @Override
    public void onLocationChanged(Location location) {
        // Both branches store the received value, so a null fix clears the application's location.
        if (location != null) {
            mApplication.setMyLocation(location);
        }
        else {
            mApplication.setMyLocation(null);
        }
    }

    /**
     * Fetches the options for the current batch. Each option flagged as signature, miles or notes
     * sets the matching requirement and is dropped from the list; every other option is kept as
     * selectable. The fetch then chooses the next step.
     */
    private void getActivityCodes() {
        mApplication.startProgress(mContext);

        int customerID = currentClockin.getCustomerID();
        int clientID = currentClockin.getClientID();
        int employeeID = currentClockin.getEmployeeID();

        mApplication.getRest().getMenuOptions(customerID, clientID, employeeID).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful()) {
                    ResponseCarrier serverResponse = ErrorUtils.checkResponse(response);
                    if(serverResponse.isSuccess()) {
                        GetMenuOptionsResponse getMenuOptionsResponse = gson.fromJson(serverResponse.getResponse(), GetMenuOptionsResponse.class);
                        ArrayList<OptionModel> options = new ArrayList<>();

                        //check to see if sig, miles, or notes are required
                        // Cleared first, so no requirement carries over from an earlier clock-in.
                        mApplication.setRequiredSignature(false);
                        mApplication.setRequireMiles(false);
                        mApplication.setRequireNotes(false);
                        // Example: if the server returns Notes plus two ordinary options,
                        // requireNotes becomes true and the stored list holds the two ordinary
                        // options.
                        for (OptionModel model : getMenuOptionsResponse.getOptions()) {
                            if(model.getNumber() == Constants.Signature)
                                mApplication.setRequiredSignature(true);
                            if(model.getNumber() == Constants.Miles)
                                mApplication.setRequireMiles(true);
                            if(model.getNumber() == Constants.Notes)
                                mApplication.setRequireNotes(true);
                            if(model.getNumber() != Constants.Miles && model.getNumber() != Constants.Notes && model.getNumber() != Constants.Signature)
                                options.add(model);
                        }

                        mApplication.setGetMenuOptionsResponse(options);

                        // Tested on the raw server array, not the filtered list. A response
                        // holding only Notes is therefore not bypassed; it goes to the extras
                        // screen through showExtras. A response holding only Signature matches
                        // neither flag and falls through to an empty activities list.
                        boolean bypassActivities = (getMenuOptionsResponse.getOptions().length == 0);

                        boolean showExtras = (options.size() == 0 && (mApplication.isRequireMiles() || mApplication.isRequireNotes()));

                        // Clears any selection left from an earlier batch before choosing a path.
                        mApplication.setSelectedOptions(null, "");

                        if(bypassActivities){
                            // With no options at all, the batch is filled with zero mileage and an
                            // empty note and signature, then posted straight away, skipping both
                            // follow-up screens.
                            currentClockin.setMenuOptions(mApplication.getCommaDelimitedIds());
                            currentClockin.setMilage("0");
                            currentClockin.setNotes("");
                            currentClockin.setSignature("");
                            postDeparture();
                        }
                        else if(showExtras)
                            startActivity(new Intent(mContext, OfflineMilesActivity.class));
                        else
                            showActivitiesUI();
                    }
                    else {
                        // The server answered but flagged an error; its message is shown to the
                        // user.
                        Log.d(TAG, "Error = " + serverResponse.getErrorMessage());
                        mApplication.showErrorMessage(mContext, serverResponse.getErrorMessage());
                    }
                }
                else
                    mApplication.showErrorMessage(mContext, getString(R.string.api_error));

                mApplication.stopProgress();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network or conversion failure: shows the generic API error and ends the progress
                // indicator.
                mApplication.showErrorMessage(mContext, getString(R.string.api_error));
                mApplication.stopProgress();
            }
        });


    }

    private void showActivitiesUI() {

        // Colours the client's first name in green. The span starts at length minus (name length
        // plus one) and ends before the final character, so the string resource must end with the
        // name followed by exactly one character. Example: for the name Ann in a 30-character
        // string, the span covers indexes 26 to 28.
        String instructions = getString(R.string.activities_instructions, currentClient.getFirstName());
        SpannableString spannableString = new SpannableString(instructions);
        spannableString.setSpan(
                new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.main_green)),
                instructions.length() - (currentClient.getFirstName().length() + 1),
                instructions.length() - 1,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        tvActivityName.setText(spannableString);
        // Starts with no preselected options; the adapter tracks the user's taps.
        adapter = new OptionItemAdapter(mApplication.getGetMenuOptionsResponse(), new ArrayList<Integer>(), mContext);
        lvActivities.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(validateActivities()) {
                    selectedOptions = new ArrayList<>();
                    List<Integer> numbers = adapter.getSelectedOptionNumbers();
                    StringBuilder builder = new StringBuilder();
                    for (Integer number : numbers) {
                        selectedOptions.add(number);
                        builder.append(number).append(",");
                    }

                    // validateActivities guarantees at least one option, so there is always a
                    // trailing comma to drop. For example, options 12 and 14 give "12,14".
                    builder.deleteCharAt(builder.toString().length() - 1);

                    String menu = "";
                    // The stored menu string is cut to 150 characters, while selectedOptions still
                    // holds every chosen number.
                    if (builder.toString().length() > 150) {
                        menu = builder.toString().substring(0, 150);
                    } else
                        menu = builder.toString();

                    mApplication.setSelectedOptions(selectedOptions, menu);
                    // Miles, notes and signature are collected on the next screen, which reads
                    // these selections from the application.
                    startActivity(new Intent(mContext, OfflineMilesActivity.class));
                }
            }
        });
    }

    private void postDeparture() {

        mApplication.startProgress(mContext);
        // The request body is built from the whole batch, including the options, mileage, notes
        // and signature set earlier.
        PostDepartureTimeBody body = new PostDepartureTimeBody(currentClockin);
        mApplication.getRest().postDeparture(body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful()) {
                    ResponseCarrier serverResponse = ErrorUtils.checkResponse(response);
                    if(serverResponse.isSuccess()) {
                        PostDepartureResponse postDepartureResponse = gson.fromJson(serverResponse.getResponse(), PostDepartureResponse.class);
                        // Stored on the application before handleSuccess clears the task, so later
                        // screens can read it.
                        mApplication.setPostDepartureResponse(postDepartureResponse);
                        handleSuccess();
                    }
                    else {
                        Log.d(TAG, "Error = " + serverResponse.getErrorMessage());
                        mApplication.showErrorMessage(mContext, serverResponse.getErrorMessage());
                    }
                }
                else
                    mApplication.showErrorMessage(mContext, getString(R.string.api_error));

                mApplication.stopProgress();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                mApplication.showErrorMessage(mContext, getString(R.string.api_error));
                mApplication.stopProgress();
            }
        });
    }

    /**
     * Removes the first offline batch with the same data id and the same formatted date (compared
     * ignoring case), then saves the list back even if nothing matched. Leaving the loop right
     * after remove keeps the for-each from iterating over a modified list. The task is then
     * cleared so Back cannot return to this flow.
     */
    private void handleSuccess() {
        ArrayList<OfflineBatch> actions = mApplication.getOfflineActions();

        for(OfflineBatch b : actions) {
            if(b.getDataID() == currentClockin.getDataID() && b.getFormattedDate().equalsIgnoreCase(currentClockin.getFormattedDate())) {
                actions.remove(b);
                // The toast names the job Arrival only when the batch type is ArrivalOffline;
                // every other type is reported as Departure.
                String type = (currentClockin.getType() == Constants.ArrivalOffline) ? "Arrival" : "Departure";
                Toast.makeText(mContext, "Successfully completed your " + type + " job!", Toast.LENGTH_LONG).show();
                break;
            }
        }

        mApplication.setOfflineActions(actions);

        Intent in = new Intent(mContext, SelectActionActivity.class);
        in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(in);
    }

    /**
     * Passes when at least one option is ticked; otherwise shows the activities error toast and
     * the click does nothing further.
     */
    private boolean validateActivities() {
        if(adapter.getSelectedOptionNumbers().size() > 0)
            return true;
        else {
            Toast.makeText(mContext, getString(R.string.activities_error), Toast.LENGTH_SHORT).show();
            return false;
        }

    }


}
