/*
 * Offline clock-in screen. The arrive and depart buttons each add an OfflineBatch to the
 * application's offline queue and then toast and close. Each batch is built from the stored
 * customer ID, employee ID and password plus the current location. In onResume the application
 * decides whether these buttons and the Send Data button are visible, with the hide flag passed to
 * the latter. Send Data opens SendDataActivity.
 */
package com.valrario.spectrum.activities_offline;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.valrario.spectrum.R;
import com.valrario.spectrum.activities.BaseActivity;
import com.valrario.spectrum.activities_send_data.SendDataActivity;
import com.valrario.spectrum.models.offline_actions.OfflineBatch;
import com.valrario.spectrum.tools.SpectrumApplication;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Offline clock-in: queues an arrival or a departure at the stored location for this employee,
 * and opens Send Data once the queue can be sent. The "hide" extra is true when this screen was
 * opened by an Arrive or Depart tap while offline.
 */
public class OfflineSelectActionActivity extends BaseActivity {

    private SpectrumApplication mApplication;
    private boolean hide;
    private View btnOfflineArrive;
    private View btnOfflineDepart;
    private View btnSendData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_select);
        mApplication = (SpectrumApplication) getApplicationContext();
        // The flag is read once in onCreate and reused on every resume.
        hide = getIntent().getBooleanExtra("hide", false);

        btnOfflineArrive = findViewById(R.id.btnOfflineArrive);
        btnOfflineArrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The location is read from the application at tap time, so the batch records
                // where the device was when the button was pressed.
                mApplication.addOfflineArrival(new OfflineBatch(mApplication.getCustomerID(),
                        mApplication.getEmployeeID(), mApplication.getPassword(),
                        mApplication.getMyLatDouble(), mApplication.getMyLongDouble()));
                queued("arrival");
            }
        });
        btnOfflineDepart = findViewById(R.id.btnOfflineDepart);
        btnOfflineDepart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A departure uses the longer constructor, with four empty strings after the
                // location that the arrival's constructor does not take.
                mApplication.addOfflineDeparture(new OfflineBatch(mApplication.getCustomerID(),
                        mApplication.getEmployeeID(), mApplication.getPassword(),
                        mApplication.getMyLatDouble(), mApplication.getMyLongDouble(), "", "", "", ""));
                queued("departure");
            }
        });
        btnSendData = findViewById(R.id.btnSendData);
        btnSendData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(OfflineSelectActionActivity.this, SendDataActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mApplication = (SpectrumApplication) getApplicationContext();
        setUpActionBar(getString(R.string.offline_select_title), true);
        // showOfflineButtons and showSendData return View visibility constants that are applied
        // directly.
        btnOfflineArrive.setVisibility(mApplication.showOfflineButtons());
        btnOfflineDepart.setVisibility(mApplication.showOfflineButtons());
        btnSendData.setVisibility(mApplication.showSendData(hide));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private void queued(String type) {
        // offline_saved is a format string whose argument is the word passed in, "arrival" or
        // "departure". finish then returns to the screen that opened this one.
        Toast.makeText(this, getString(R.string.offline_saved, type), Toast.LENGTH_LONG).show();
        finish();
    }
}
