/*
 * Lists the offline clock-in batches stored in the application and lets the user pick one to send.
 * The list is rebuilt from getOfflineActions on every resume. Tapping a row posts that batch to
 * the application's mOffline LiveData, where OfflineMilesActivity's observer reads it, and opens
 * OfflineClientsActivity. Like that activity, it holds a Google API location client, connected
 * between onStart and onStop, that keeps the application's stored location up to date.
 */
package com.valrario.spectrum.activities_send_data;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.valrario.spectrum.R;
import com.valrario.spectrum.activities.BaseActivity;
import com.valrario.spectrum.activities.MessagingActivity;
import com.valrario.spectrum.adapters.OfflineDataAdapter;
import com.valrario.spectrum.customviews.RecyclerViewDivider;
import com.valrario.spectrum.models.offline_actions.OfflineBatch;
import com.valrario.spectrum.models.responses.ClientModel;
import com.valrario.spectrum.tools.Constants;
import com.valrario.spectrum.tools.OnItemClickListener;
import com.valrario.spectrum.tools.SpectrumApplication;
import com.valrario.spectrum.tools.UserTypeConstants;
import com.valrario.spectrum.tools.Utils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class SendDataActivity extends BaseActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, OnItemClickListener {

    private String TAG = this.getClass().getSimpleName();

    /**
     * Request code for the location permission prompt; onRequestPermissionsResult matches on it
     * before reconnecting.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    private Context mContext;
    private Gson gson;

    private SpectrumApplication mApplication;

    private RecyclerView rvClockins;
    private OfflineDataAdapter mAdapter;

    private LocationRequest locationRequest;
    private GoogleApiClient gac;

    /**
     * Last batch tapped; the same object is posted to mOffline.
     */
    private OfflineBatch currentClockin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_data);
        mContext = this;
        gson = new Gson();

        mApplication = (SpectrumApplication) getApplicationContext();

        rvClockins = findViewById(R.id.rvClockins);

        //init location request
        locationRequest = new LocationRequest();
        // High-accuracy updates at the Constants intervals; they are only requested in
        // onConnected, once the permission is held.
        locationRequest.setInterval(Constants.LOC_UPDATE);
        locationRequest.setFastestInterval(Constants.LOC_UPDATE_FAST);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        gac = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();

    }

    @Override
    protected void onStart() {
        // Pairs with the disconnect in onStop, so the client is connected only between start and
        // stop.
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
        // The action bar's custom view must hold ivBack, tvABTitle and ivSettings, and its parent
        // must be a Toolbar, or the cast and lookups fail.
        View v = getSupportActionBar().getCustomView();
        final Toolbar parent =(Toolbar) v.getParent();
        parent.setContentInsetsAbsolute(0,0);

        ImageView back = v.findViewById(R.id.ivBack);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tvTitle =  v.findViewById(R.id.tvABTitle);
        final ImageView ivMessage = v.findViewById(R.id.ivSettings);
        ivMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, MessagingActivity.class));
            }
        });

        back.setVisibility(View.VISIBLE);
        tvTitle.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the icon's space in the layout when messaging is HIDE or
        // CAREGIVER_NO_MESSAGE.
        if(mApplication.getLoginResponse().getMessaging() == UserTypeConstants.HIDE||mApplication.getLoginResponse().getMessaging() == UserTypeConstants.CAREGIVER_NO_MESSAGE){
            ivMessage.setVisibility(View.INVISIBLE);
        }else {
            ivMessage.setVisibility((View.VISIBLE));
        }
        tvTitle.setText(getString(R.string.offline_clockins_title));

        // Clears any client chosen earlier, so a flow started from this list begins with no active
        // client.
        mApplication.setActiveClient(null);

        // Cancels the application's warning timer, if one exists, on each resume.
        if (mApplication.warningTimer != null) {
            mApplication.warningTimer.cancel();
        }


        // A new adapter over the application's current list is built on each resume, so batches
        // removed while away are gone when the user returns.
        mAdapter = new OfflineDataAdapter(mApplication.getOfflineActions(), mContext, this);
        rvClockins.setAdapter(mAdapter);
        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip
        // relayout for them.
        rvClockins.setHasFixedSize(true);
        rvClockins.setLayoutManager(new LinearLayoutManager(this));
        // onResume runs many times; existing decorations are removed first, so dividers do not
        // pile up at one more per resume.
        while (rvClockins.getItemDecorationCount() > 0) {
            rvClockins.removeItemDecorationAt(0);
        }
        // White divider with 16dp converted to pixels for this screen's density.
        rvClockins.addItemDecoration(new RecyclerViewDivider(Color.WHITE, Utils.dpToPx(mContext, 16)));

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump, so views inflated here pass through its inflation
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Without fine location, this asks for it and returns; a grant reconnects the client, so
        // this method runs again with the permission held.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            return;
        }

        Log.d(TAG, "onConnected");
        // getLastLocation can return null when no fix exists yet; that null is stored in the
        // application as is.
        Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(gac);

        Log.d(TAG, "LastLocation: " + (lastLocation == null ? "NO LastLocation" : lastLocation.toString()));

        mApplication.setMyLocation(lastLocation);

        // Updates at the intervals from onCreate arrive in onLocationChanged.
        LocationServices.FusedLocationApi.requestLocationUpdates(gac, locationRequest, this);
    }//end onConnected() method

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Granted in the prompt from onConnected: connect again, so onConnected reads the location now.
        if (requestCode == MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) gac.reconnect();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }//end onConnectionSuspended() method

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed " + connectionResult.toString());

    }

    @Override
    public void onLocationChanged(Location location) {
        // A null update is stored as null, the same as in the branch above.
        if (location != null) {
            mApplication.setMyLocation(location);
        } else {
            mApplication.setMyLocation(null);
        }
    }//end onLocationChanged() method

    @Override
    public void onItemClick(OfflineBatch clockin) {
        currentClockin = clockin;
        mApplication.mOffline.postValue(currentClockin);
        Intent intent = new Intent(mContext, OfflineClientsActivity.class);
        startActivity(intent);
    }

    @Override
    public void onItemClick(ClientModel client) {

    }
}//end class
