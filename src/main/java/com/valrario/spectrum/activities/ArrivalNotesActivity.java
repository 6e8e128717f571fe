/*
 * Arrival notes screen. onCreate parses the JSON note list from the intent, shows each note's
 * sender and text in a ListView, and at once sends a read receipt for every note. The receipts run
 * asynchronously and do not gate Continue. A failed receipt only shows an error message. The
 * result code set on Continue is what the calling screen checks before it goes on.
 */
package com.valrario.spectrum.activities;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valrario.spectrum.R;
import com.valrario.spectrum.models.requests.ArrivalNoteReadBody;
import com.valrario.spectrum.models.responses.ArrivalNoteModel;
import com.valrario.spectrum.retrofit.ErrorUtils;
import com.valrario.spectrum.retrofit.ResponseCarrier;
import com.valrario.spectrum.tools.SpectrumApplication;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows the client's arrival notes (the "notes" extra, a JSON array of ArrivalNoteModel) and marks
 * each one read. Continue returns result code 1, which lets ArrivalActivity post the arrival;
 * back leaves RESULT_CANCELED.
 */
public class ArrivalNotesActivity extends BaseActivity {

    private String TAG = getClass().getSimpleName();
    private Context mContext;
    private SpectrumApplication mApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arrival_notes);
        mContext = this;
        mApplication = (SpectrumApplication) getApplicationContext();

        // The anonymous TypeToken subclass keeps the generic type, so Gson builds an
        // ArrayList<ArrivalNoteModel>. If the extra is missing, Gson returns null, and both the
        // adapter and the read loop below need a non-null list.
        ArrayList<ArrivalNoteModel> notes = new Gson().fromJson(getIntent().getStringExtra("notes"),
                new TypeToken<ArrayList<ArrivalNoteModel>>() {
                }.getType());

        ListView lvNotes = findViewById(R.id.lvNotes);
        lvNotes.setAdapter(new ArrayAdapter<ArrivalNoteModel>(mContext, R.layout.list_row_note, notes) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A row passed back by the ListView is reused. Otherwise the note row layout is
                // inflated without attaching it to the parent, as ListView requires.
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.list_row_note, parent, false);
                ((TextView) row.findViewById(R.id.tvName)).setText(getItem(position).getFromUser());
                ((TextView) row.findViewById(R.id.tvBody)).setText(getItem(position).getText());
                return row;
            }
        });

        findViewById(R.id.btnContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value 1 is Activity.RESULT_FIRST_USER, not RESULT_OK (-1), so the caller
                // must compare against 1 itself.
                setResult(1);
                finish();
            }
        });

        // Receipts are sent once per onCreate. A recreated activity, such as after a configuration
        // change, sends them again for every note.
        for (ArrivalNoteModel note : notes) {
            readNote(note);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mApplication = (SpectrumApplication) getApplicationContext();
        setUpActionBar(getString(R.string.arrival_notes_title), true);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * The read receipt is built from the stored customer ID, the logged-in user's name and the
     * note's message ID. getLoginResponse() must therefore be non-null by the time this screen
     * opens.
     */
    private void readNote(ArrivalNoteModel note) {
        ArrivalNoteReadBody body = new ArrivalNoteReadBody(mApplication.getCustomerID(),
                mApplication.getLoginResponse().getMyName(), note.getMessageID());
        mApplication.getRest().readNote(body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // An HTTP success can still carry an application-level error, which
                // ErrorUtils.checkResponse exposes through the carrier. A successful receipt needs
                // no change on screen.
                if (response.isSuccessful()) {
                    ResponseCarrier carrier = ErrorUtils.checkResponse(response);
                    if (!carrier.isSuccess()) {
                        Log.d(TAG, "Error = " + carrier.getErrorMessage());
                        mApplication.showErrorMessage(mContext, carrier.getErrorMessage());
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
}
