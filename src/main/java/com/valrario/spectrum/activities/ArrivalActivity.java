/*
 * Lets a caregiver pick the client they have arrived at, from the client list held by the
 * application, and records that arrival with the server. Tapping a row stores it as the active
 * client and fetches arrival notes; an empty notes list, or result code 1 from the notes screen,
 * leads to handleArrivalClientSelected. That method posts the saved COVID answers first when the
 * login asks for them, and otherwise posts the arrival directly. A successful arrival post stores
 * the parsed response in the application and opens ArrivalFinalizedActivity. Meanwhile a Google
 * API client, connected in onStart and disconnected in onStop, feeds fused location fixes into
 * SpectrumApplication, which holds the shared state for all these steps.
 */
package com.valrario.spectrum.activities;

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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valrario.spectrum.R;
import com.valrario.spectrum.adapters.ClientAdapter;
import com.valrario.spectrum.models.requests.CovidAnswer;
import com.valrario.spectrum.models.requests.CovidRequest;
import com.valrario.spectrum.models.requests.PostArrivalBody;
import com.valrario.spectrum.models.requests.SendCaregiverMsgBody;
import com.valrario.spectrum.models.responses.ArrivalNoteModel;
import com.valrario.spectrum.models.responses.ClientModel;
import com.valrario.spectrum.models.responses.GetClientsResponse;
import com.valrario.spectrum.models.responses.PostArrivalResponse;
import com.valrario.spectrum.retrofit.ErrorUtils;
import com.valrario.spectrum.retrofit.ResponseCarrier;
import com.valrario.spectrum.tools.Constants;
import com.valrario.spectrum.tools.SpectrumApplication;
import com.valrario.spectrum.tools.UserTypeConstants;
import com.valrario.spectrum.tools.Utils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Collections;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity is itself the connection callback, failure listener and location listener
 * registered on gac, so every location client event arrives in the methods at the bottom of this
 * class.
 */
public class ArrivalActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
  private String TAG = this.getClass().getSimpleName();

  /**
   * Request code for ArrivalNotesActivity; onActivityResult acts only on results carrying this
   * code.
   */
  private final int GET_ARRIVAL_NOTES = 5;

  // LOCATION REQUEST CODES
  private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;

  /**
   * Shared state lives in the application object: credentials, active client, location, saved
   * COVID answers and the progress indicator.
   */
  private SpectrumApplication mApplication;
  private Context mContext;
  /**
   * Built once in onCreate, then connected and disconnected with each start and stop cycle.
   */
  private GoogleApiClient gac;
  private LocationRequest locationRequest;
  /**
   * Local copies of the application's last known coordinates, refreshed after every fix and before
   * a COVID post.
   */
  private double myLat, myLng;

  /**
   * Rebuilt from the application on every onResume, so the list always reflects the application's
   * current GetClientsResponse.
   */
  private GetClientsResponse clients;
  private ArrayList<ClientModel> data;
  /**
   * The row last tapped, also handed to the application as the active client.
   */
  private ClientModel clickedClient;
  private ClientAdapter adapter;

  private ListView lvResidents;
  private TextView tvMessage;
  private Button btnClientNotListed;

  /**
   * Parses the arrival notes array and the arrival response.
   */
  private Gson gson;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_arrival);
    mContext = ArrivalActivity.this;
    gson = new Gson();
    // GET APPLICATION
    mApplication = (SpectrumApplication)getApplicationContext();
    // Seeds the coordinates with whatever the application already holds, before this activity's
    // location client reports anything.
    myLat = mApplication.getMyLatDouble();
    myLng = mApplication.getMyLongDouble();

    // STORE REFERENCES
    tvMessage = findViewById(R.id.tvMessage);
    lvResidents = findViewById(R.id.lvResidents);
    btnClientNotListed = findViewById(R.id.btnClientNotListed);
    // Opens a confirmation dialog; nothing is sent unless the user answers Yes.
    btnClientNotListed.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        askToSendCoordinatesToOffice();
      }
    });

    // INITIALIZE LOCATION SERVICES
    locationRequest = new LocationRequest();
    // The fastest interval caps how often onLocationChanged can fire, even when other requests on
    // the device deliver fixes sooner.
    locationRequest.setInterval(Constants.LOC_UPDATE);
    locationRequest.setFastestInterval(Constants.LOC_UPDATE_FAST); // TIME TO UPDATE
    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    // BEGIN Google API Client... register Google API service
    gac = new GoogleApiClient.Builder(this)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .addApi(LocationServices.API)
        .build();
  }

  @Override
  protected void onStart() {
    // BEGIN GOOGLE API CLIENT
    gac.connect();
    // Connecting here leads to onConnected or onConnectionFailed; pairing it with the disconnect
    // in onStop keeps the client connected only while the activity is started.
    super.onStart();
  }

  @Override
  protected void onStop() {
    // END GOOGLE API CLIENT
    gac.disconnect();
    super.onStop();
  }

  /**
   * Everything below is redone each time the activity comes to the foreground, including the list
   * and its click handler.
   */
  @Override
  protected void onResume() {
    super.onResume();
    mApplication = (SpectrumApplication)getApplicationContext();

    // CUSTOM ACTION BAR
    View customView = getSupportActionBar().getCustomView();
    // The custom action bar view sits inside a Toolbar; zero insets let it span the full width.
    Toolbar parent = (Toolbar)customView.getParent();
    parent.setContentInsetsAbsolute(0, 0);

    ImageView ivBack = customView.findViewById(R.id.ivBack);
    ivBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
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

    // HIDE MESSAGING WHEN IT IS NOT ENABLED
    if(mApplication.getLoginResponse().getMessaging() == UserTypeConstants.HIDE || mApplication.getLoginResponse().getMessaging() == UserTypeConstants.CAREGIVER_NO_MESSAGE) {
      // INVISIBLE rather than GONE keeps the icon's space, so the title does not shift when
      // messaging is off.
      ivSettings.setVisibility(View.INVISIBLE);
    } else {
      ivSettings.setVisibility(View.VISIBLE);
    }
    tvTitle.setText(getString(R.string.arrival_title));

    // A fresh list gets a copy of the array's elements, so the adapter works on a List while the
    // application keeps its own array.
    data = new ArrayList<>();
    clients = mApplication.getGetClientsResponse();
    Collections.addAll(data, clients.getClients());
    Log.d(TAG, "Arrival clients: " + new Gson().toJson(data));
    // The adapter is recreated around the new list on each resume rather than updated in place.
    adapter = new ClientAdapter(data, mContext);
    lvResidents.setAdapter(adapter);
    adapter.notifyDataSetChanged();

    // The position indexes data, the same list the adapter displays.
    lvResidents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "Clicked resident: "+ data.get(position).getFirstName());
        clickedClient = data.get(position);
        // Must happen before getArrivalNotes, because it and postArrival read the client ID from
        // the application's active client, not from clickedClient.
        mApplication.setActiveClient(clickedClient);
        // CHECK FOR ARRIVAL NOTES
        getArrivalNotes();
      }
    });

    // Exactly one client shows the single message; any other count, zero included, shows the
    // multiple clients message.
    if(clients.getClients().length == 1) {
      tvMessage.setText(getString(R.string.single_client));
    } else {
      tvMessage.setText(getString(R.string.multiple_clients));
    }
  }

  /**
   * Single entry point for continuing an arrival, reached from an empty notes list or from the
   * notes screen's result.
   */
  private void handleArrivalClientSelected() {
    // POST COVID QUESTIONS IF NECESSARY
    if(mApplication.getLoginResponse().shouldAskQuestions()) {
      postCovidAnswers();
    } else {
      postArrival();
    }
  }

  @Override
  protected void attachBaseContext(Context newBase) {
    // Wrapping the base context lets ViewPump intercept view inflation for this activity.
    super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
  }

  /**
   * Only the Yes button sends anything; No just closes the dialog.
   */
  private void askToSendCoordinatesToOffice() {
    AlertDialog.Builder builder = new AlertDialog.Builder(ArrivalActivity.this);
    builder.setTitle("Client Not Listed").setMessage("Do you want to send your coordinates to the office?")
        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
            mApplication.startProgress(mContext);

            // Uses the application's coordinates at the moment Yes is tapped, e.g. "No clients
            // found at coordinates: 40.1, -74.2".
            String msg = "No clients found at coordinates: "+mApplication.getMyLatDouble()+", "+mApplication.getMyLongDouble();
            // The last constructor argument is passed as null for this message.
            SendCaregiverMsgBody body = new SendCaregiverMsgBody(mApplication.getLoginResponse().getCustomerID(), mApplication.getLoginResponse().getEmployeeID(), mApplication.getLoginResponse().getPassword(), msg, null);

            Call<ResponseBody> call = mApplication.getRest().sendCaregiverMessage(body);
            call.enqueue(new Callback<ResponseBody>() {
              @Override
              public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Success needs two checks: the HTTP status, then the carrier parsed by
                // ErrorUtils; either failure shows a message.
                if(response.isSuccessful()) {
                  ResponseCarrier carrier = ErrorUtils.checkResponse(response);
                  if(carrier.isSuccess()) {
                    // The confirmation is shown through the same helper used for errors.
                    mApplication.showErrorMessage(mContext, "Coordinates Sent To Office");
                  } else {
                    Log.d(TAG, "Error = " + carrier.getErrorMessage());
                    mApplication.showErrorMessage(mContext, carrier.getErrorMessage());
                  }
                } else {
                  mApplication.showErrorMessage(mContext, getString(R.string.api_error));
                }
                // Runs after every response branch, and onFailure stops the indicator too, so it
                // never stays up.
                mApplication.stopProgress();
              }

              @Override
              public void onFailure(Call<ResponseBody> call, Throwable t) {
                mApplication.showErrorMessage(mContext, getString(R.string.api_error));
                mApplication.stopProgress();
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
   * Builds a CovidRequest from the credentials, current coordinates, a date string from Utils, the
   * answers and temperature saved in the application, and the caregiver's name.
   */
  private void postCovidAnswers() {
    mApplication.startProgress(mContext);
    int customerID = mApplication.getCustomerID();
    int employeeID = mApplication.getEmployeeID();
    String password = mApplication.getPassword();
    // Re-read just before the request so it carries the latest fix rather than the one read in
    // onCreate.
    myLat = mApplication.getMyLatDouble();
    myLng = mApplication.getMyLongDouble();
    String clientResponseDate = Utils.getCovidResponseDate();
    ArrayList<CovidAnswer> answers = mApplication.getCovidAnswers();
    String myName = mApplication.getLoginResponse().getMyName();
    double temperature = mApplication.getCovidTemperature();

    CovidRequest body = new CovidRequest(customerID, employeeID, password, myLat, myLng, clientResponseDate, answers, myName, temperature);

    Call<ResponseBody> call = mApplication.getRest().postCovidQuestions(body);
    call.enqueue(new Callback<ResponseBody>() {
      @Override
      public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if(response.isSuccessful()) {
          ResponseCarrier carrier = ErrorUtils.checkResponse(response);
          if(carrier.isSuccess()) {
            // The saved answers and temperature are cleared on every outcome here, success, API
            // error, HTTP error or network failure, and only success goes on to post the arrival.
            // That post has started its own progress, so it is left running.
            mApplication.saveCovidAnswers(null);
            mApplication.saveCovidTemperature(0.0);
            postArrival();
            return;
          } else {
            mApplication.saveCovidAnswers(null);
            mApplication.saveCovidTemperature(0.0);
            Log.d(TAG, "Error = " + carrier.getErrorMessage());
            mApplication.showErrorMessage(mContext, carrier.getErrorMessage());
          }
        } else {
          mApplication.saveCovidAnswers(null);
          mApplication.saveCovidTemperature(0.0);
          mApplication.showErrorMessage(mContext, getString(R.string.api_error));
        }
        // The progress indicator is stopped after every other response branch, and onFailure stops
        // it as well.
        mApplication.stopProgress();
      }

      @Override
      public void onFailure(Call<ResponseBody> call, Throwable t) {
        mApplication.saveCovidAnswers(null);
        mApplication.saveCovidTemperature(0.0);
        mApplication.showErrorMessage(mContext, getString(R.string.api_error));
        mApplication.stopProgress();
      }
    });
  }

  /**
   * Customer and employee IDs come from the login response, the client ID from the row just
   * tapped.
   */
  private void getArrivalNotes() {
    mApplication.startProgress(mContext);

    int customerID = mApplication.getLoginResponse().getCustomerID();
    int clientID = mApplication.getActiveClient().getClientID();
    int employeeID = mApplication.getLoginResponse().getEmployeeID();

    Call<ResponseBody> call = mApplication.getRest().getArrivalNotes(customerID, clientID, employeeID);
    call.enqueue(new Callback<ResponseBody>() {
      @Override
      public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        Log.d(TAG, "ARRIVAL NOTES RESPONSE");
        if(response.isSuccessful()) {
          Log.d(TAG, "ARRIVAL NOTES RESPONSE SUCCESS");
          ResponseCarrier carrier = ErrorUtils.checkResponse(response);
          if(carrier.isSuccess()) {
            Log.d(TAG, carrier.toString());
            // The notes arrive as a JSON array. An empty list skips the notes screen and goes
            // straight to the arrival flow, whose post keeps its own progress running, while any
            // notes open ArrivalNotesActivity with the raw JSON as the "notes" extra.
            ArrayList<ArrivalNoteModel> listNotes = gson.fromJson(carrier.getResponse(), new TypeToken<ArrayList<ArrivalNoteModel>>() {
            }.getType());
            // A non-empty list is not parsed further here; ArrivalNotesActivity receives the raw
            // JSON text instead of the parsed models.
            Log.d(TAG, "ARRIVAL NOTES: "+listNotes.size());
            if(listNotes.isEmpty()) {
              handleArrivalClientSelected();
              return;
            } else {
              Intent i = new Intent(mContext, ArrivalNotesActivity.class);
              i.putExtra("notes", carrier.getResponse());
              // The progress indicator is stopped below right after launching, so it does not stay
              // over the notes screen.
              startActivityForResult(i, GET_ARRIVAL_NOTES);
            }
          } else {
            Log.d(TAG, "Error = " + carrier.getErrorMessage());
            mApplication.showErrorMessage(mContext, carrier.getErrorMessage());
          }
        } else {
          Log.d(TAG, "ARRIVAL NOTES ERROR");
          mApplication.showErrorMessage(mContext, getString(R.string.api_error));
        }
        // Also reached after a carrier or HTTP error, so every path except the empty notes branch
        // stops the indicator here.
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
   * Unlike the COVID post, the arrival sends the application's starting latitude and longitude,
   * not the myLat and myLng fields.
   */
  private void postArrival() {
    mApplication.startProgress(mContext);

    // BUILD ARRIVAL REQUEST
    int customerID = mApplication.getCustomerID();
    int clientID = mApplication.getActiveClient().getClientID();
    int employeeID = mApplication.getEmployeeID();
    String password = mApplication.getPassword();
    double lat = mApplication.getStartingLat();
    double lng = mApplication.getStartingLng();

    PostArrivalBody body = new PostArrivalBody(customerID, clientID, employeeID, password, lat, lng);

    Call<ResponseBody> call = mApplication.getRest().postArrival(body);
    call.enqueue(new Callback<ResponseBody>() {
      @Override
      public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if(response.isSuccessful()) {
          ResponseCarrier carrier = ErrorUtils.checkResponse(response);
          if(carrier.isSuccess()) {
            // The parsed response is stored in the application before the next screen is started.
            PostArrivalResponse res = gson.fromJson(carrier.getResponse(), PostArrivalResponse.class);
            mApplication.setPostArrivalResponse(res);
            startActivity(new Intent(mContext, ArrivalFinalizedActivity.class));
          } else {
            Log.d(TAG, "Error = " + carrier.getErrorMessage());
            mApplication.showErrorMessage(mContext, carrier.getErrorMessage());
          }
        } else {
          mApplication.showErrorMessage(mContext, getString(R.string.api_error));
        }
        // Stops the indicator on every response branch, including after ArrivalFinalizedActivity
        // has been started.
        mApplication.stopProgress();
      }

      @Override
      public void onFailure(Call<ResponseBody> call, Throwable t) {
        mApplication.showErrorMessage(mContext, getString(R.string.api_error));
        mApplication.stopProgress();
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Any other result code, such as a cancelled notes screen, leaves the user on the client list
    // without posting.
    if(requestCode == GET_ARRIVAL_NOTES) {
      // Result code 1 from the notes screen continues the arrival
      if(resultCode == 1) {
        handleArrivalClientSelected();
      }
    }
  }

  /******************************************************************************************
   * GOOGLE API CONNECTION CALLBACKS
   ******************************************************************************************/
  @Override
  public void onConnected(Bundle bundle) {
    // Without fine location permission, nothing is read here; the request prompt's answer arrives
    // in onRequestPermissionsResult.
    if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
    } else {
      // IF WE HAVE PERMISSION, BEGIN LOCATION SERVICES
      Log.d(TAG, "onConnected");
      // The last location can be null, as the log line allows; the null is passed on to the
      // application unchanged.
      Location loc = LocationServices.FusedLocationApi.getLastLocation(gac);
      String msg = "LastLocation: " + (loc == null ? "NO LastLocation" : loc.toString());
      Log.d(TAG, msg);
      mApplication.setMyLocation(loc);
      myLat = mApplication.getMyLatDouble();
      myLng = mApplication.getMyLongDouble();
      // Later fixes go to onLocationChanged at the intervals set in onCreate.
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

  @Override
  public void onConnectionSuspended(int i) { }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {
    // Failure is only logged, so the coordinates stay at whatever the application already held.
    Log.d(TAG, "onConnectionFailed "+connectionResult.toString());
  }

  @Override
  public void onLocationChanged(Location location) {
    // Both branches make the same calls; a null location still reaches the application, and the
    // coordinates it then returns depend on SpectrumApplication.
    if(location != null) {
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
