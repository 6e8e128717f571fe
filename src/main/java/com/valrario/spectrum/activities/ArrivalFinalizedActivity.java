/*
 * Confirmation screen shown after an arrival has been posted. In onCreate it replaces the message
 * and wires a menu button that restarts the app at SelectActionActivity in a cleared task. In
 * onResume it fills the fields from the arrival response held in SpectrumApplication. Because back
 * is swallowed, the menu button is the only way forward.
 */
package com.valrario.spectrum.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.valrario.spectrum.R;
import com.valrario.spectrum.models.responses.PostArrivalResponse;
import com.valrario.spectrum.tools.SpectrumApplication;
import com.valrario.spectrum.tools.Utils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * The arrival's twin of DepartureFinalizedActivity, on the same layout: today's date and the
 * client's name and address from the arrival's response.
 */
public class ArrivalFinalizedActivity extends BaseActivity {
    private String TAG = this.getClass().getSimpleName();
    private SpectrumApplication mApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_departure_finalized);
        mApplication = (SpectrumApplication) getApplicationContext();

        findViewById(R.id.btnMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ArrivalFinalizedActivity.this, SelectActionActivity.class);
                // NEW_TASK together with CLEAR_TASK empties the whole back stack, so none of the
                // arrival flow's screens can be returned to from the menu.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        });
        ((TextView) findViewById(R.id.tvMessage)).setText(getString(R.string.arrival_final_message));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mApplication = (SpectrumApplication) getApplicationContext();
        setUpActionBar(getString(R.string.arrival_final_title), false);

        ((TextView) findViewById(R.id.tvDate)).setText(Utils.getTodayString());
        // The fields are filled on every resume from whatever arrival response the application
        // holds at that moment. That response must have been stored before this screen starts,
        // because a null value would fail on the first getter.
        PostArrivalResponse arrival = mApplication.getPostArrivalResponse();
        ((TextView) findViewById(R.id.tvName)).setText(arrival.getFirstName() + " " + arrival.getLastName());
        ((TextView) findViewById(R.id.tvStreet)).setText(arrival.getStreet());
        ((TextView) findViewById(R.id.tvCityState)).setText(arrival.getCity() + " " + arrival.getState() + " " + arrival.getZip());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        // Back only logs, so the user cannot step back into the finished arrival flow.
        Log.d(TAG, "back pressed, disabled");
    }
}
