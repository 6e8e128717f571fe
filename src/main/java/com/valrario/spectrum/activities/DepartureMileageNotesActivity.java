/*
 * Departure entry screen. onResume shows only the inputs that the application's settings require.
 * Continue stores the notes, checks the miles and encodes the required signatures into
 * SpectrumApplication. It then posts a departure built from those stored values. On success the
 * parsed response is kept and DepartureFinalizedActivity starts; on any error a message is shown
 * and the screen stays. Values pass through the application rather than through fields, so
 * postDeparture reads back exactly what checkValidMiles and takeSignatures saved.
 */
package com.valrario.spectrum.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.valrario.spectrum.R;
import com.valrario.spectrum.activities_send_data.OfflineMilesActivity;
import com.valrario.spectrum.customviews.SignatureView;
import com.valrario.spectrum.models.requests.PostDepartureBody;
import com.valrario.spectrum.models.responses.PostDepartureResponse;
import com.valrario.spectrum.retrofit.ErrorUtils;
import com.valrario.spectrum.retrofit.ResponseCarrier;
import com.valrario.spectrum.tools.SpectrumApplication;
import com.valrario.spectrum.tools.Utils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The online twin of OfflineMilesActivity: miles, notes and the signatures that the client's
 * options require (998, 999, 997 client, 996 caregiver), then the departure is posted. With
 * nothing to enter it posts at once.
 */
public class DepartureMileageNotesActivity extends BaseActivity {

    private String TAG = getClass().getSimpleName();
    private static final int SIGNATURE_SIZE = 500;
    private Context mContext;
    private Gson gson;
    private SpectrumApplication mApplication;

    private EditText miles;
    private EditText notes;
    private SignatureView signatureView;
    private SignatureView caregiverSignatureView;
    private Button continueButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_departure_mileage_notes);
        mContext = this;
        gson = new Gson();
        mApplication = (SpectrumApplication) getApplicationContext();

        miles = findViewById(R.id.etMileEntry);
        // Typed miles pass through the offline screen's MilesValueFilter and are capped at 10
        // characters.
        miles.setFilters(new InputFilter[]{
                new OfflineMilesActivity.MilesValueFilter(),
                new InputFilter.LengthFilter(10)
        });
        notes = findViewById(R.id.etNotes);
        signatureView = findViewById(R.id.signatureView);
        caregiverSignatureView = findViewById(R.id.caregiverSignatureView);
        findViewById(R.id.btnClearSignature).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signatureView.clear();
            }
        });
        findViewById(R.id.btnClearCaregiverSignature).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                caregiverSignatureView.clear();
            }
        });

        continueButton = findViewById(R.id.btnContinue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Notes are saved before validation, so the text is stored even when the miles or
                // a signature are refused.
                mApplication.saveNotes(notes.getText().toString());
                // The && short-circuits: when the miles are refused, no signature is encoded and
                // nothing is posted.
                if (checkValidMiles() && takeSignatures()) {
                    postDeparture();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mApplication = (SpectrumApplication) getApplicationContext();
        setUpActionBar(getString(R.string.departure_mileage_title), true);

        boolean requireMiles = mApplication.isRequireMiles();
        boolean requireNotes = mApplication.isRequireNotes();
        boolean requireSignature = mApplication.isRequiredSignature();
        boolean requireCaregiverSignature = mApplication.isRequiredCaregiverSignature();
        // GONE removes the unneeded inputs from the layout entirely instead of leaving blank
        // space.
        int milesVisibility = requireMiles ? View.VISIBLE : View.GONE;
        int notesVisibility = requireNotes ? View.VISIBLE : View.GONE;
        findViewById(R.id.tvMileMessage).setVisibility(milesVisibility);
        findViewById(R.id.tvMilesLabel).setVisibility(milesVisibility);
        miles.setVisibility(milesVisibility);
        findViewById(R.id.tvNotesMessage).setVisibility(notesVisibility);
        notes.setVisibility(notesVisibility);
        findViewById(R.id.llSignature).setVisibility(requireSignature ? View.VISIBLE : View.GONE);
        findViewById(R.id.llCaregiverSignature).setVisibility(requireCaregiverSignature ? View.VISIBLE : View.GONE);

        // When nothing is required, the Continue click is simulated. Notes are then saved from the
        // hidden empty field, miles as "0" and both signatures as "", and the departure posts
        // without any input. This check runs on every onResume, not only the first.
        if (!requireMiles && !requireNotes && !requireSignature && !requireCaregiverSignature) {
            continueButton.performClick();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * The offline screen's rule: empty or a lone decimal point saves "0", more than 1000 is refused
     * with a toast.
     */
    private boolean checkValidMiles() {
        // Some examples: "" or "." saves "0", "12.5" saves "12.5", and "1000" passes because the
        // limit is exclusive. "1000.1" is refused, and no miles value is saved for it.
        String entry = miles.getText().toString();
        if (entry.isEmpty() || entry.equals(".")) {
            mApplication.saveMiles("0");
            return true;
        }
        if (Double.parseDouble(entry) > 1000.0) {
            Toast.makeText(mContext, getString(R.string.miles_error), Toast.LENGTH_LONG).show();
            return false;
        }
        mApplication.saveMiles(entry);
        return true;
    }

    /**
     * Stores each required signature as Base64 PNG text, or "" where none is required. A blank
     * required pad is refused with a toast.
     */
    private boolean takeSignatures() {
        // An empty string means the signature is not required. A null from encode means it is
        // required but the pad is blank, which is why the check below tests for null rather than
        // for empty.
        String signature = "";
        String caregiverSignature = "";
        if (mApplication.isRequiredSignature()) {
            signature = encode(signatureView);
        }
        if (mApplication.isRequiredCaregiverSignature()) {
            caregiverSignature = encode(caregiverSignatureView);
        }
        if (signature == null || caregiverSignature == null) {
            Toast.makeText(mContext, getString(R.string.signature_error), Toast.LENGTH_SHORT).show();
            return false;
        }
        // Both values are stored only after both have passed, so a refusal leaves the
        // application's earlier signature values untouched.
        mApplication.setEncodedSignatureImage(signature);
        mApplication.setEncodedCaregiverSignatureImage(caregiverSignature);
        return true;
    }

    /**
     * Returns null for a blank pad. Otherwise the drawing is resized using SIGNATURE_SIZE,
     * compressed as PNG at quality 100 and Base64-encoded.
     */
    private String encode(SignatureView pad) {
        Bitmap bitmap = pad.getBitmap();
        if (Utils.isEmpty(bitmap)) {
            return null;
        }
        return Utils.encodeToBase64(Utils.getResizedBitmap(bitmap, SIGNATURE_SIZE), Bitmap.CompressFormat.PNG, 100);
    }

    private void postDeparture() {
        // The progress indicator stays up until onResponse stops it.
        mApplication.startProgress(mContext);
        // Arguments are passed positionally and must follow PostDepartureBody's constructor order.
        // Miles, notes and the two signatures are the values stored during Continue, and the
        // location is the stored starting latitude and longitude.
        PostDepartureBody body = new PostDepartureBody(mApplication.getCustomerID(),
                mApplication.getActiveClient().getClientID(), mApplication.getEmployeeID(),
                mApplication.getPassword(), mApplication.getMiles(), mApplication.getCommaDelimitedIds(),
                mApplication.getNotes(), mApplication.getStartingLat(), mApplication.getStartingLng(),
                mApplication.getEncodedSignatureImage(), mApplication.getEncodedCaregiverSignatureImage(),
                mApplication.getServiceID());

        mApplication.getRest().postDeparture(body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    ResponseCarrier carrier = ErrorUtils.checkResponse(response);
                    if (carrier.isSuccess()) {
                        PostDepartureResponse departure = gson.fromJson(carrier.getResponse(), PostDepartureResponse.class);
                        // The response is kept in the application before the next screen starts,
                        // so it is already available there.
                        mApplication.setPostDepartureResponse(departure);
                        startActivity(new Intent(mContext, DepartureFinalizedActivity.class));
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
}
