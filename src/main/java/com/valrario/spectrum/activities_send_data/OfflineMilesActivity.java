/*
 * Collects the departure mileage and notes for one offline clock-in batch and sends that batch to
 * the server as a departure. The batch arrives through the application's mOffline LiveData, which
 * SendDataActivity fills when a row is tapped. The Continue button saves the notes and miles into
 * the application, then copies them, the application's menu option ids and the signature into the
 * batch and posts it. On a successful reply the batch is removed from the application's offline
 * list and the app restarts at SelectActionActivity in a fresh task. A Google API location client,
 * connected between onStart and onStop, keeps the application's stored location current.
 */
package com.valrario.spectrum.activities_send_data;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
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
import com.valrario.spectrum.models.offline_actions.OfflineBatch;
import com.valrario.spectrum.models.offline_actions.PostDepartureTimeBody;
import com.valrario.spectrum.models.responses.ClientModel;
import com.valrario.spectrum.models.responses.PostDepartureResponse;
import com.valrario.spectrum.retrofit.ErrorUtils;
import com.valrario.spectrum.retrofit.ResponseCarrier;
import com.valrario.spectrum.tools.Constants;
import com.valrario.spectrum.tools.SpectrumApplication;
import com.valrario.spectrum.tools.UserTypeConstants;
import com.valrario.spectrum.tools.Utils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OfflineMilesActivity extends BaseActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
        , LocationListener {

    /**
     * Tag for Log calls, taken from the runtime class name.
     */
    private String TAG = this.getClass().getSimpleName();

    /**
     * Request code for the location permission prompt; onRequestPermissionsResult matches on it to
     * recognise the reply to the request made in onConnected.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    private Context mContext;
    private Gson gson;

    private SpectrumApplication mApplication;
    private ClientModel currentClient;

    private TextView tvMileMessage;
    private EditText miles;
    private Button continueButton;

    private TextView tvNotesMessage;
    private EditText notes;

    private ConstraintLayout clParent;

    /**
     * Local copies of the application's latitude and longitude, re-read each time the location is
     * stored in onConnected or onLocationChanged.
     */
    private double myLat;
    private double myLng;

    /**
     * Batch being sent; it is set by the mOffline observer and filled in by the Continue handler
     * before postDeparture wraps it in the request body.
     */
    private OfflineBatch currentClockin;

    private LocationRequest locationRequest;
    private GoogleApiClient gac;

    private TextView tvMilesLabel;
    private TextView line;
    /**
     * Which inputs the current job asks for; both are read from the application in each onResume,
     * which uses them to hide fields or submit at once.
     */
    private boolean enableNotes = false;
    private boolean enableMiles = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_miles);
        mContext = this;
        gson = new Gson();

        mApplication = (SpectrumApplication) getApplicationContext();
        // Seeds the coordinates from the application's last stored location so they hold values
        // before the location client connects.
        myLat = mApplication.getMyLatDouble();
        myLng = mApplication.getMyLongDouble();

        tvMileMessage = findViewById(R.id.tvMileMessage);
        tvMilesLabel = findViewById(R.id.tvMilesLabel);
        miles = findViewById(R.id.etMileEntry);
        // MilesValueFilter runs first, so only unsigned digits with at most two decimals pass, and
        // the length filter then caps the text at 10 characters.
        miles.setFilters(new InputFilter[]{
                new MilesValueFilter(),
                new InputFilter.LengthFilter(10)/*maximum length of 10 characters*/
        });
        // Both text watchers call validateFields before and on every change; validateFields never
        // reads the text, so each call leaves the button enabled, blue and labelled Finalize.
        miles.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                validateFields();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                validateFields();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        continueButton = findViewById(R.id.btnContinue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Order matters here: notes and miles are first written into the application and
                // then read back from it into the batch, so the batch carries what is on screen
                // now. Empty notes become "" and empty miles become "0".
                determineNotes();

                // A miles value above 1000 stops here with a toast, and nothing is copied into the
                // batch or sent.
                if (checkValidMiles()) {
                    // Expects the mOffline observer to have already delivered a batch into
                    // currentClockin.
                    currentClockin.setMilage(mApplication.getMiles());
                    currentClockin.setMenuOptions(mApplication.getCommaDelimitedIds());
                    currentClockin.setNotes(mApplication.getNotes());
                    currentClockin.setSignature(mApplication.getEncodedSignatureImage());

                    postDeparture();
                }
            }
        });//end button click

        tvNotesMessage = findViewById(R.id.tvNotesMessage);
        notes = findViewById(R.id.etNotes);
        notes.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                validateFields();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                validateFields();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        line = findViewById(R.id.line);


        // Tapping the background layout hides the soft keyboard.
        clParent = findViewById(R.id.clParent);
        clParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard((Activity) mContext);
            }
        });

        //build location request
        locationRequest = new LocationRequest();
        locationRequest.setInterval(Constants.LOC_UPDATE);
        locationRequest.setFastestInterval(Constants.LOC_UPDATE_FAST);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        gac = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();


        // LiveData delivers the current batch once this activity is started, which happens before
        // onResume, and again whenever a new batch is posted; a null value is ignored, so the
        // earlier batch is kept.
        mApplication.mOffline.observe(this, new Observer<OfflineBatch>() {
            @Override
            public void onChanged(@Nullable OfflineBatch offline) {

                if (offline != null) {
                    currentClockin = offline;
                    currentClient = mApplication.getActiveClient();
                }
            }
        });//end observer
    }//end onCreate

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
        // must be a Toolbar, or the cast and lookups below fail.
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
        // INVISIBLE rather than GONE keeps the icon's space in the layout when messaging is HIDE
        // or CAREGIVER_NO_MESSAGE.
        if(mApplication.getLoginResponse().getMessaging() == UserTypeConstants.HIDE||mApplication.getLoginResponse().getMessaging() == UserTypeConstants.CAREGIVER_NO_MESSAGE){
            ivMessage.setVisibility(View.INVISIBLE);
        }else {
            ivMessage.setVisibility((View.VISIBLE));
        }
        tvTitle.setText(getString(R.string.departure_mileage_title));

        // Cancels the application's warning timer, if one exists, on each resume of this screen.
        if (mApplication.warningTimer != null) {
            mApplication.warningTimer.cancel();
        }

        enableMiles = mApplication.isRequireMiles();
        enableNotes = mApplication.isRequireNotes();

        // The flags give four cases. Notes only hides the miles section and the divider. Miles
        // only hides the notes section and the divider. Neither hides everything and submits at
        // once. Both leave every field shown.
        if(enableMiles == false && enableNotes == true){
            tvMileMessage.setVisibility(View.GONE);
            miles.setVisibility(View.GONE);
            tvMilesLabel.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
        }

        if(enableMiles == true && enableNotes == false){
            line.setVisibility(View.GONE);
            tvNotesMessage.setVisibility(View.GONE);
            notes.setVisibility(View.GONE);
        }

        if(enableNotes== false && enableMiles == false){
            tvMileMessage.setVisibility(View.GONE);
            miles.setVisibility(View.GONE);
            tvMilesLabel.setVisibility(View.GONE);
            line.setVisibility(View.GONE);

            tvNotesMessage.setVisibility(View.GONE);
            notes.setVisibility(View.GONE);

            // With nothing to enter, the button handler runs straight away: empty notes save as ""
            // and empty miles as "0", then the batch is posted. This happens again on every resume
            // while both flags are false.
            continueButton.performClick();
        }else{

            // At least one flag is true in this branch, so a "not needed" hint only lands on a
            // field that the cases above already hid.
            miles.setHint(enableMiles ? getString(R.string.mile_miles_hint) : "Mile entry not needed.");
            notes.setHint(enableNotes ? getString(R.string.mile_notes_hint) : "Note entry not needed.");

            int greyColor = getColor(R.color.gradient_gray_top);
            int blueColor = getColor(R.color.gradient_green_top);

            // The miles label gets the colour held in blueColor when miles are required, and grey
            // otherwise.
            tvMilesLabel.setTextColor(enableMiles ? blueColor : greyColor);

            validateFields();
        }

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump, so views inflated by this activity pass through
        // its inflation interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private void postDeparture() {

        // The progress shown here is stopped at the end of onResponse, after every branch in it.
        mApplication.startProgress(mContext);

        // The body wraps the whole batch, including the miles, notes, menu options and signature
        // just copied in.
        PostDepartureTimeBody body = new PostDepartureTimeBody(currentClockin);
        Call<ResponseBody> call = mApplication.getRest().postDeparture(body);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if (response.isSuccessful()) {
                    // An HTTP success can still carry an error from the server's own checks;
                    // ErrorUtils.checkResponse separates the two, and only a successful carrier's
                    // response is parsed into PostDepartureResponse and stored before
                    // handleSuccess.
                    ResponseCarrier carrier = ErrorUtils.checkResponse(response);
                    if (carrier.isSuccess()) {

                        PostDepartureResponse data = gson.fromJson(carrier.getResponse(), PostDepartureResponse.class);
                        mApplication.setPostDepartureResponse(data);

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
                // Network and conversion failures arrive here instead of onResponse and show the
                // generic API error.
                mApplication.showErrorMessage(mContext, getString(R.string.api_error));
            }
        });

    }

    /**
     * Every call sets the button to its enabled blue Finalize state, whatever the fields hold, so
     * checkValidMiles in the click handler is the only gate on sending.
     */
    private void validateFields() {
        Drawable gray = ContextCompat.getDrawable(mContext, R.drawable.btn_gray_gradient);
        Drawable blue = ContextCompat.getDrawable(mContext, R.drawable.btn_blue_gradient);
        continueButton.setBackground(blue);
        continueButton.setEnabled(true);
        continueButton.setText(getString(R.string.button_finalize));
    }//end validation method

    @Override
    public void onConnected(Bundle bundle) {
        // Without fine location, this asks for it and returns, and no location is read or
        // requested. onRequestPermissionsResult reconnects on a grant, so this method runs again
        // with the permission held.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            return;
        }
        Log.d(TAG, "onConnected");
        // getLastLocation can return null when no fix exists yet; that null is passed to
        // setMyLocation as is, and the log line guards against it.
        Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(gac);

        Log.d(TAG, "LastLocation: " + (lastLocation == null ? "NO LastLocation" : lastLocation.toString()));

        mApplication.setMyLocation(lastLocation);

        myLat = mApplication.getMyLatDouble();
        myLng = mApplication.getMyLongDouble();

        // Registers this activity for updates at the intervals set in onCreate; they arrive in
        // onLocationChanged.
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
        // A null update is stored as null too, and myLat and myLng then take whatever the
        // application reports for it.
        if (location != null) {
            mApplication.setMyLocation(location);
            myLat = mApplication.getMyLatDouble();
            myLng = mApplication.getMyLongDouble();
        } else {
            mApplication.setMyLocation(null);
            myLat = mApplication.getMyLatDouble();
            myLng = mApplication.getMyLongDouble();
        }
    }//end onLocationChanged() method

    /**
     * Stores the notes text in the application, with an empty field stored as ""; the click
     * handler reads it back through getNotes.
     */
    private void determineNotes() {

        if (!notes.getText().toString().isEmpty())
            mApplication.saveNotes(notes.getText().toString());
        else
            mApplication.saveNotes("");

    }

    /**
     * Empty input, or a lone decimal point, counts as valid and saves "0". A value of exactly
     * 1000.0 is accepted, and anything above it is rejected with a toast. Either way the accepted
     * value is saved as text.
     */
    private boolean checkValidMiles() {

        // These two inputs are kept from Double.parseDouble, which throws on both; a trailing dot
        // still parses, so "12." reads as 12.0 and is saved as the text "12.".
        if(!miles.getText().toString().isEmpty() && !miles.getText().toString().equals(".")){
            if(Double.parseDouble(miles.getText().toString()) > 1000.0){
                Toast.makeText(mContext, getString(R.string.miles_error), Toast.LENGTH_LONG).show();
                return false;
            }else{
                mApplication.saveMiles(miles.getText().toString());
                return true;
            }
        }else{
            mApplication.saveMiles("0");
            return true;
        }

    }


    /**
     * Drops the sent batch from the application's offline list, confirms it with a toast and
     * leaves for the action screen.
     */
    private void handleSuccess() {

        ArrayList<OfflineBatch> offlineArray = mApplication.getOfflineActions();
        // Matches on the same data id and a case-insensitively equal formatted date. The break
        // right after remove is needed, because continuing a for-each over a list just changed
        // would throw ConcurrentModificationException.
        for (OfflineBatch i:offlineArray) {
            if (i.getDataID() == currentClockin.getDataID() && i.getFormattedDate().equalsIgnoreCase(currentClockin.getFormattedDate())) {
                offlineArray.remove(i);
                // The toast names Arrival when the batch type equals Constants.ArrivalOffline, and
                // Departure otherwise.
                String actionType = currentClockin.getType() == Constants.ArrivalOffline ? "Arrival" : "Departure";
                String msg = "Successfully completed your " + actionType + " job!";
                Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                break;
            }
        }
        // The list, shortened if a match was found, is handed back to the application.
        mApplication.setOfflineActions(offlineArray);
        Intent intent = new Intent(mContext, SelectActionActivity.class);
        // NEW_TASK with CLEAR_TASK discards the whole current task, this screen included, so Back
        // cannot return to the sent batch.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }


    /**
     * Digit key listener that accepts unsigned decimals and limits the digits after the point to
     * digits, which is 2 unless setDigits changes it.
     */
    public static class MilesValueFilter extends DigitsKeyListener {
        private int digits = 2;

        public MilesValueFilter() {
            // false, true: no sign is allowed, and a decimal point is allowed.
            super(false, true);
        }

        public void setDigits(int d) {
            digits = d;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The base filter strips disallowed characters first; when it changes the input, the
            // checks below run on its output.
            CharSequence out = super.filter(source, start, end, dest, dstart, dend);
            int i = 0;

            // if changed, replace the source
            if (out != null) {
                source = out;
                start = 0;
                end = out.length();
            }

            int len = end - start;

            // if deleting, source is empty
            // and deleting can't break anything
            if (len == 0) {
                return source;
            }

            int dlen = dest.length();

            // Find the position of the decimal .
            for (i = 0; i < dstart; i++) {
                if (dest.charAt(i) == '.') {
                    // being here means, that a number has
                    // been inserted after the dot
                    // check if the amount of digits is right
                    return (dlen - (i + 1) + len > digits) ?
                            "" :
                            new SpannableStringBuilder(source, start, end);
                }
            }

            // When a dot is inserted, the digits after it are the dest text after dend plus the
            // inserted characters after the dot. Example: "." into "1234" at 1 gives 3+0=3, which
            // is rejected; at 2 it gives 2, which is accepted as "12.34".
            for (i = start; i < end; ++i) {
                if (source.charAt(i) == '.') {
                    // being here means, dot has been inserted
                    // check if the amount of digits is right
                    if ((dlen - dend) + (end - (i + 1)) > digits)
                        return "";
                    else
                        break;
                }
            }

            // if the dot is after the inserted part,
            // nothing can break
            return new SpannableStringBuilder(source, start, end);
        }
    }
}//end class
