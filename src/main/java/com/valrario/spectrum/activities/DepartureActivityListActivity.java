/*
 * Lists the departure options for the active client as checkable items. They come from the menu
 * options stored by DepartureActivity when useMenu is true (the default) and from the
 * application's service types otherwise. Continue needs at least one checked item; it stores the
 * numbers plus a comma-joined string capped at 150 characters, then opens the mileage and notes
 * screen. An empty list sets listToMiles and starts that screen at once, and when the user
 * returns, onResume sees the flag and closes this screen.
 */
package com.valrario.spectrum.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.valrario.spectrum.R;
import com.valrario.spectrum.adapters.OptionItemAdapter;
import com.valrario.spectrum.models.responses.OptionModel;
import com.valrario.spectrum.tools.SpectrumApplication;
import com.valrario.spectrum.tools.UserTypeConstants;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

public class DepartureActivityListActivity extends BaseActivity {
    private String TAG = this.getClass().getSimpleName();
    private Context mContext;
    private SpectrumApplication mApplication;
    private OptionItemAdapter adapter;
    private ListView lvActivities;
    private TextView tvActivityName;
    private Button btnContinue;
    private ArrayList<OptionModel> data;

    /**
     * Rebuilt on every Continue from the adapter's checked numbers; the application gets this
     * list.
     */
    private ArrayList<Integer> selectedOptions;

    /**
     * Stays true when the intent carries no extras; a bundle without the key also reads as false.
     */
    private boolean useMenu = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_departure);
        mContext = this;
        mApplication = (SpectrumApplication) getApplicationContext();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            useMenu = bundle.getBoolean("useMenu");
        }

        tvActivityName = findViewById(R.id.tvActivityName);
        btnContinue = findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nothing checked, only a toast is shown and the screen stays put.
                if (adapter.getSelectedOptionNumbers().size() > 0) {
                    selectedOptions = new ArrayList<>();
                    List<Integer> selected = adapter.getSelectedOptionNumbers();
                    StringBuilder sb = new StringBuilder();
                    for (Integer item : selected) {
                        selectedOptions.add(item);
                        sb.append(item);
                        sb.append(",");
                    }
                    // Drops the trailing comma. Example: options 12 and 14 give "12,14".
                    sb.deleteCharAt(sb.toString().length() - 1);

                    // The comma-separated list is cut to at most 150 characters
                    int maxLength = 150;
                    String selectedOptionsString;
                    // A cut can end mid-number. Example: a 160-character list keeps its first 150
                    // characters, including any partial ID at the end.
                    if (sb.toString().length() > maxLength) selectedOptionsString = sb.toString().substring(0, maxLength);
                    else selectedOptionsString = sb.toString();

                    mApplication.setSelectedOptions(selectedOptions, selectedOptionsString);
                    // Cleared here because this path came through the list by choice, so returning
                    // from the mileage screen must not close this screen.
                    mApplication.setListToMiles(false);
                    startActivity(new Intent(mContext, DepartureMileageNotesActivity.class));
                }
                else Toast.makeText(mContext, getString(R.string.activities_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mApplication = (SpectrumApplication) getApplicationContext();

        // The flag is set below, when an empty list jumped straight to the mileage screen.
        if (mApplication.getListToMiles() == true) {
            // This screen skipped straight to the mileage screen, so close it on return
            finish();
        }
        else {
            View customView = getSupportActionBar().getCustomView();
            Toolbar parent = (Toolbar)customView.getParent();
            parent.setContentInsetsAbsolute(0, 0);

            ImageView ivBack = customView.findViewById(R.id.ivBack);
            ivBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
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
            if (mApplication.getLoginResponse().getMessaging() == UserTypeConstants.HIDE || mApplication.getLoginResponse().getMessaging() == UserTypeConstants.CAREGIVER_NO_MESSAGE) ivSettings.setVisibility(View.INVISIBLE);
            else ivSettings.setVisibility(View.VISIBLE);
            tvTitle.setText(getString(R.string.departure_activities_title));

            String fullString = getString(R.string.activities_instructions, mApplication.getActiveClient().getFirstName());
            SpannableString spannableString = new SpannableString(fullString);
            // The colour span assumes the string ends with the name followed by one character.
            // Example: "Pick for Ann." (length 13, name length 3) gives span 9 to 12, which
            // colours "Ann" but not the final ".".
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.main_green)), fullString.length() - (mApplication.getActiveClient().getFirstName().length() + 1), fullString.length()-1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            tvActivityName.setText(spannableString);

            if (useMenu) data = mApplication.getGetMenuOptionsResponse();
            else data = mApplication.getServiceTypesResponse();

            Log.d(TAG, "OptionModel list: " + new Gson().toJson(data));
            if (mApplication.getSelectedOptions() != null) {
                // The stored selection is copied to pre-check items, so checks made before going
                // to the mileage screen reappear on return.
                ArrayList<Integer> selected = new ArrayList<>(mApplication.getSelectedOptions());
                adapter = new OptionItemAdapter(data, selected, mContext);
            }
            else adapter = new OptionItemAdapter(data, new ArrayList<Integer>(), mContext);

            lvActivities = findViewById(R.id.lvActivities);
            lvActivities.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            // An empty list moves on with an empty selection; the flag makes onResume finish this
            // screen when the mileage screen returns here.
            if (data.size() == 0) {
                // No options available
                selectedOptions = new ArrayList<>();
                mApplication.setSelectedOptions(selectedOptions, "");
                mApplication.setListToMiles(true);
                startActivityForResult(new Intent(mContext, DepartureMileageNotesActivity.class), 1);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
