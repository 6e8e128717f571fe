package com.valrario.spectrum.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.valrario.spectrum.R;
import com.valrario.spectrum.adapters.MenuOptionSingleAdapter;
import com.valrario.spectrum.models.requests.PostDepartureBody;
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

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the menu options. Picking one fetches its service types and routes to a departure post,
 * the mileage/notes screen, or the activity list. Also tracks location through the fused location
 * API.
 */
public class SecondaryMenuOptionsActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Identifies this request when the permission result comes back.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    private String TAG = getClass().getSimpleName();
    private Context mContext;
    private SpectrumApplication mApplication;
    private Gson gson;
    private ArrayList<OptionModel> data;

    private ListView lvServiceTypes;
    private TextView topText;
    private MenuOptionSingleAdapter adapter;

    //Fused location
    private LocationRequest locationRequest;
    private GoogleApiClient gac;
    /**
     * Seeded from the application's stored location, then refreshed on connect and on every
     * update.
     */
    private double myLat;
    private double myLng;
    /**
     * The requirement flags that the client's menu options set before this screen opened. Each
     * service type's options start again from these.
     */
    private boolean menuRequiresMiles, menuRequiresNotes, menuRequiresSignature, menuRequiresCaregiverSignature;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secondary_menu);

        mContext = this;

        gson = new Gson();
        mApplication = (SpectrumApplication) getApplicationContext();

        myLat = mApplication.getMyLatDouble();
        myLng = mApplication.getMyLongDouble();
        menuRequiresMiles = mApplication.isRequireMiles();
        menuRequiresNotes = mApplication.isRequireNotes();
        menuRequiresSignature = mApplication.isRequiredSignature();
        menuRequiresCaregiverSignature = mApplication.isRequiredCaregiverSignature();

        lvServiceTypes = findViewById(R.id.lvServiceTypes);
        topText = findViewById(R.id.tvDesc);

        //Create the fused location objects
        locationRequest = new LocationRequest();
        // Sets the desired interval for active location updates. This interval is
        // inexact. You may not receive updates at all if no location sources are available, or
        // you may receive them slower than requested. You may also receive updates faster than
        // requested if other applications are requesting location at a faster interval.
        locationRequest.setInterval(Constants.LOC_UPDATE);
        // Sets the fastest rate for active location updates. This interval is exact, and your
        // application will never receive updates faster than this value.
        locationRequest.setFastestInterval(Constants.LOC_UPDATE_FAST);
        // High accuracy asks for the most precise fix available at the intervals above.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY );

        // Create the GoogleApi client  that has the FusedLocation Services api and the callbacks and failed methods
        gac = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    protected void onStart() {
        // Connecting in onStart and disconnecting in onStop keeps the client connected only while
        // the activity is visible.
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

        View cv = getSupportActionBar().getCustomView();
        Toolbar parent = (Toolbar) cv.getParent();
        parent.setContentInsetsAbsolute(0,0);
        ImageView ivBack = cv.findViewById(R.id.ivBack);
        TextView tvTitle = cv.findViewById(R.id.tvABTitle);
        ImageView ivSettings = cv.findViewById(R.id.ivSettings);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ivSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, MessagingActivity.class));
            }
        });

        ivBack.setVisibility(View.VISIBLE);
        tvTitle.setVisibility(View.VISIBLE);
        // Messaging values 0 and 3 hide the messaging icon. Any other value shows it.
        if(mApplication.getLoginResponse().getMessaging() == UserTypeConstants.HIDE || mApplication.getLoginResponse().getMessaging() == UserTypeConstants.CAREGIVER_NO_MESSAGE){
            ivSettings.setVisibility(View.INVISIBLE);
        } else {
            ivSettings.setVisibility(View.VISIBLE);
        }

        tvTitle.setText(getString(R.string.departure_activities_title));
        topText.setText(getString(R.string.service_menu_select));
        // The list is rebuilt from the application's menu options on every resume.
        data = mApplication.getGetMenuOptionsResponse();

        //Set the adapter here
        adapter = new MenuOptionSingleAdapter(data, mContext);
        lvServiceTypes.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        lvServiceTypes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The index refers to the same data list the adapter was built from.
                Log.d(TAG, "Clicked option: "+data.get(i).getDescription());
                // The option number stored here is later sent as activityNum when a departure is
                // posted.
                mApplication.setServiceID(data.get(i).getNumber());
                getServiceTypes(data.get(i).getNumber());
            }
        });

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /*
     * GET SERVICE TYPES
     *
     * CHECK FOR REQUIRE SIGNATURES and REQUIRE MILES AND NOTES
     */
    private void getServiceTypes (int optionNum){
        //Create the rest call
        int customerID = mApplication.getLoginResponse().getCustomerID();
        // Requires an active client to be set on the application.
        int clientID = mApplication.getActiveClient().getClientID();

        Call<ResponseBody> call = mApplication.getRest().getServiceTypeOptions(customerID, clientID, optionNum);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful()){
                    //Success

                    //Get the string response from the ResponseCarrier
                    ResponseCarrier responseCarrier = ErrorUtils.checkResponse(response);
                    if(responseCarrier.isSuccess()){
                        //Get response here
                        GetMenuOptionsResponse getMenuOptionsResponse = gson.fromJson(responseCarrier.getResponse(), GetMenuOptionsResponse.class);

                        // Adjust this ArrayList
                        ArrayList<OptionModel> newMenu = new ArrayList<>();
                        // Numbers 996 to 999 are requirement flags, not menu entries. They set
                        // flags on the application and are left out of the list. The flags start
                        // from the menu's, so none carries over from a service type picked before.
                        mApplication.setRequireMiles(menuRequiresMiles);
                        mApplication.setRequireNotes(menuRequiresNotes);
                        mApplication.setRequiredSignature(menuRequiresSignature);
                        mApplication.setRequiredCaregiverSignature(menuRequiresCaregiverSignature);
                        for(OptionModel om : getMenuOptionsResponse.getOptions()){
                            if(om.getNumber() == Constants.CaregiverSignature){
                                //Caregiver signature required
                                mApplication.setRequiredCaregiverSignature(true);
                            }

                            if(om.getNumber() == Constants.Signature){
                                //Signature required
                                mApplication.setRequiredSignature(true);
                            }

                            if(om.getNumber() == Constants.Miles){
                                mApplication.setRequireMiles(true);
                            }

                            if(om.getNumber() == Constants.Notes){
                                mApplication.setRequireNotes(true);
                            }

                            if(om.getNumber() != Constants.Notes && om.getNumber() != Constants.Miles && om.getNumber() != Constants.Signature && om.getNumber() != Constants.CaregiverSignature){
                                newMenu.add(om);
                            }
                        }

                        mApplication.setServiceTypesResponse(newMenu);
                        boolean noServiceTypes;
                        // This tests the raw option count before filtering. For example, options
                        // [998] leave newMenu empty but noServiceTypes false, and
                        // showRequirements becomes true because miles are required.
                        if(getMenuOptionsResponse.getOptions().length == 0){
                            noServiceTypes = true;
                        } else {
                            noServiceTypes = false;
                        }

                        boolean showRequirements = false;
                        //If we have no service types we should check the requirements here
                        if(newMenu.size() == 0 && (mApplication.isRequireMiles() || mApplication.isRequireNotes())){
                            showRequirements = true;
                        }


                        //Clear the previously selected menu options and notes text
                        mApplication.setSelectedOptions(null, "");

                        // With no options at all, the departure is posted directly without a
                        // service type.
                        if(noServiceTypes){
                            //Add the activity and post
                            int customerID = mApplication.getCustomerID();
                            int clientID = mApplication.getActiveClient().getClientID();
                            int employeeID = mApplication.getEmployeeID();
                            String password = mApplication.getPassword();

                            // Sent as "0" to mean no service type was chosen.
                            int serviceID = 0;
                            String descriptor = mApplication.getCommaDelimitedIds();
                            String notes = "";

                            // The starting coordinates are sent, not the current fix.
                            double latitude = mApplication.getStartingLat();
                            double longitude = mApplication.getStartingLng();

                            String startTime = "";
                            String endTime = "";

                            int activityNum = mApplication.getServiceID();
                            PostDepartureBody body = new PostDepartureBody(customerID, clientID, employeeID, password, String.valueOf(serviceID), descriptor, notes, latitude, longitude, startTime, endTime, activityNum);
                            postDeparture(body);
                        } else {
                            if(showRequirements){
                                //Allows the user to add miles and notes if required else take us to the final screen
                                Intent i = new Intent(mContext, DepartureMileageNotesActivity.class);
                                startActivity(i);
                            } else {
                                //List of Activities Without Service Type Options
                                Intent i = new Intent(mContext, DepartureActivityListActivity.class);
                                Bundle extras = new Bundle();
                                extras.putBoolean("useMenu", false);
                                i.putExtras(extras);
                                startActivity(i);
                            }
                        }
                    } else {
                        //Error response
                        Log.d(TAG, "Error = "+responseCarrier.getErrorMessage());
                        mApplication.showErrorMessage(mContext, responseCarrier.getErrorMessage());
                    }
                } else {
                   mApplication.showErrorMessage(mContext, getString(R.string.api_error));
                }
                // Runs after every response, whether successful or an error.
                mApplication.stopProgress();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                //Failure
                mApplication.showErrorMessage(mContext, getString(R.string.api_error));
            }
        });
    }

    /**
     * Posts the departure. On success the response is stored on the application before the
     * finalized screen opens.
     */
    private void postDeparture(PostDepartureBody body) {
        Call<ResponseBody> call = mApplication.getRest().postDeparture(body);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful()){
                    //Success

                    //Get the string response from the ResponseCarrier
                    ResponseCarrier responseCarrier = ErrorUtils.checkResponse(response);
                    if(responseCarrier.isSuccess()){
                        //Get response here
                        PostDepartureResponse postDepartureResponse = gson.fromJson(responseCarrier.getResponse(), PostDepartureResponse.class);
                        mApplication.setPostDepartureResponse(postDepartureResponse);
                        startActivity(new Intent(mContext, DepartureFinalizedActivity.class));
                    } else {
                        //Error response
                        Log.d(TAG, "Error = "+responseCarrier.getErrorMessage());
                        mApplication.showErrorMessage(mContext, responseCarrier.getErrorMessage());
                    }
                } else {
                    //Failed request
                    mApplication.showErrorMessage(mContext, getString(R.string.api_error));
                }
                mApplication.stopProgress();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                //Failure
                mApplication.showErrorMessage(mContext, getString(R.string.api_error));
            }
        });
    }

    /*
     *
     * GET THEIR LOCATION
     */
    public void onConnected(Bundle connectionHint) {
        // Without permission this only requests it and returns. No location is read and no updates
        // are requested on this connect.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        } else {
            //Connected without issue
            //store the location object in a variable here
            Log.d(TAG, "onConnected");
            // Obtain the location service
            Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(gac);
            String msg;
            // getLastLocation may return null, and null is still passed to setMyLocation.
            if(lastLocation == null){
                msg = "NO LastLocation";
            } else {
                msg = lastLocation.toString();
            }
            Log.d(TAG, "LastLocation: " + msg);

            mApplication.setMyLocation(lastLocation);
            myLat = mApplication.getMyLatDouble();
            myLng = mApplication.getMyLongDouble();

            // Registers this activity for updates using the interval and priority set in onCreate.
            LocationServices.FusedLocationApi.requestLocationUpdates(gac, locationRequest, this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Granted in the prompt from onConnected: connect again, so onConnected reads the location now.
        if (requestCode == MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) gac.reconnect();
    }

    public void onConnectionSuspended(int cause) {

    }

    public void onConnectionFailed(ConnectionResult result) {
        Log.d(TAG, "onConnectionFailed "+result.toString());
    }

    /**
     * A null location is forwarded too, and the fields are then re-read from the application.
     */
    public void onLocationChanged(Location location) {
        if(location != null){
            mApplication.setMyLocation(location);
            myLat = mApplication.getMyLatDouble();
            myLng = mApplication.getMyLongDouble();
        } else {
            mApplication.setMyLocation(null);
            myLat = mApplication.getMyLatDouble();
            myLng = mApplication.getMyLongDouble();
        }
    }
}
