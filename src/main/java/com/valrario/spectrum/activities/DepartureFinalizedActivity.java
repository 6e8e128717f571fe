/*
 * Shows a confirmation screen once a departure has been posted. It cancels the application-wide
 * warning timers and fills the name, address and today's date from the departure response stored
 * on the application object. A button restarts the task at the action menu. onResume rebuilds the
 * custom action bar each time: it hides the back icon and shows the messaging icon only when the
 * login response allows messaging. Back presses do nothing, so the menu button is the only way
 * out.
 */
package com.valrario.spectrum.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.valrario.spectrum.R;
import com.valrario.spectrum.models.responses.PostDepartureResponse;
import com.valrario.spectrum.tools.SpectrumApplication;
import com.valrario.spectrum.tools.UserTypeConstants;
import com.valrario.spectrum.tools.Utils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class DepartureFinalizedActivity extends BaseActivity {
    private String TAG = this.getClass().getSimpleName();
    private Context mContext;
    private SpectrumApplication mApplication;

    private Button btnMenu;
    private TextView tvMessage;
    private TextView tvDate;
    private TextView tvName;
    private TextView tvStreet;
    private TextView tvCityState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_departure_finalized);
        mContext = this;
        mApplication = (SpectrumApplication)getApplicationContext();

        btnMenu = findViewById(R.id.btnMenu);
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mContext, SelectActionActivity.class);
                // Clearing the task removes this screen and every earlier screen from the back
                // stack, leaving the action menu as the only activity, so the user cannot navigate
                // back here.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        });
        tvMessage = findViewById(R.id.tvMessage);
        tvDate = findViewById(R.id.tvDate);
        tvName = findViewById(R.id.tvName);
        tvStreet = findViewById(R.id.tvStreet);
        tvCityState = findViewById(R.id.tvCityState);

        // Both timers are fields on the application object rather than on an activity, so they are
        // cancelled here explicitly. The null checks cover a timer that was never created.
        if (mApplication.warningTimer != null) {
            mApplication.warningTimer.cancel();
        }
        if (mApplication.lateWarningTimer != null) {
            mApplication.lateWarningTimer.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mApplication = (SpectrumApplication)getApplicationContext();

        // Requires the action bar to already hold a custom view whose parent is a Toolbar; the
        // lookups below depend on its ids.
        View customActionBar = getSupportActionBar().getCustomView();
        Toolbar parent = (Toolbar) customActionBar.getParent();
        // Zero insets let the custom view span the toolbar's full width.
        parent.setContentInsetsAbsolute(0, 0);

        ImageView ivBack = customActionBar.findViewById(R.id.ivBack);
        TextView tvABTitle = customActionBar.findViewById(R.id.tvABTitle);
        ImageView ivSettings = customActionBar.findViewById(R.id.ivSettings);
        ivSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, MessagingActivity.class);
                startActivity(intent);
            }
        });

        ivBack.setVisibility(View.INVISIBLE);
        tvABTitle.setVisibility(View.VISIBLE);
        // Either of these two messaging values hides the icon; any other value shows it.
        if ((mApplication.getLoginResponse().getMessaging() == UserTypeConstants.HIDE) || (mApplication.getLoginResponse().getMessaging() == UserTypeConstants.CAREGIVER_NO_MESSAGE)) {
            ivSettings.setVisibility(View.INVISIBLE);
        } else {
            ivSettings.setVisibility(View.VISIBLE);
        }

        tvABTitle.setText(getString(R.string.departure_final_title));

        tvDate.setText(Utils.getTodayString());
        // Read on every resume from the application object, which must already hold the posted
        // departure. City, state and zip are joined with single spaces.
        PostDepartureResponse departure = mApplication.getPostDepartureResponse();
        tvName.setText(departure.getFirstName() + " " + departure.getLastName());
        tvStreet.setText(departure.getStreet());
        tvCityState.setText(departure.getCity() + " " + departure.getState() + " " + departure.getZip());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    // Suppress the back button
    @Override
    public void onBackPressed() {
        Log.d(TAG, "back pressed, disabled");
    }
}
