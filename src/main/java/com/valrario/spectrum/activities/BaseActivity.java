/*
 * Common superclass for the app's screens. onCreate installs the custom action bar layout and
 * binds a LiveData observer that drives the new-message badge. Subclasses call setUpActionBar from
 * onResume to set the title, the back arrow and the messaging icon. The observer is tied to each
 * activity's lifecycle, so every open screen keeps its own badge current and stops updating when
 * destroyed. messagingOn rereads the login response on every badge change and every setUpActionBar
 * call.
 */
package com.valrario.spectrum.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;

import com.valrario.spectrum.R;
import com.valrario.spectrum.models.responses.LoginResponse;
import com.valrario.spectrum.tools.SpectrumApplication;
import com.valrario.spectrum.tools.UserTypeConstants;

/**
 * Base of every screen. It puts the custom action bar view (ivBack, tvABTitle, ivSettings) into
 * the action bar's Toolbar, and shows the new-message count that the app posts to
 * mNewMessageCount on the messaging icon, hidden at 0 and where messaging is off (0 or 3).
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getSupportActionBar() is non-null only when the activity's theme supplies an action bar,
        // and everything below depends on the custom view set here.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_bar);

        final TextView tvBadge = actionBar.getCustomView().findViewById(R.id.tvBadge);
        ((SpectrumApplication) getApplicationContext()).mNewMessageCount.observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer count) {
                // A null count would show "null", but the visibility test that follows hides the
                // badge in that case.
                tvBadge.setText(String.valueOf(count));
                tvBadge.setVisibility(messagingOn() && count != null && count > 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    private boolean messagingOn() {
        LoginResponse login = ((SpectrumApplication) getApplicationContext()).getLoginResponse();
        // With no login response yet, for example on the login screen, messaging counts as off.
        return login != null && login.getMessaging() != UserTypeConstants.HIDE && login.getMessaging() != UserTypeConstants.CAREGIVER_NO_MESSAGE;
    }

    /**
     * Sets up the custom action bar as the screens do: back finishes, the messaging icon opens
     * MessagingActivity and is hidden for messaging 0 and 3.
     */
    protected void setUpActionBar(String title, boolean showBack) {
        View view = getSupportActionBar().getCustomView();
        ((Toolbar) view.getParent()).setContentInsetsAbsolute(0, 0);

        ImageView ivBack = view.findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // INVISIBLE rather than GONE keeps the icon's space in the layout when back is not
        // offered.
        ivBack.setVisibility(showBack ? View.VISIBLE : View.INVISIBLE);

        TextView tvTitle = view.findViewById(R.id.tvABTitle);
        tvTitle.setText(title);
        tvTitle.setVisibility(View.VISIBLE);

        ImageView ivSettings = view.findViewById(R.id.ivSettings);
        ivSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(BaseActivity.this, MessagingActivity.class));
            }
        });
        ivSettings.setVisibility(messagingOn() ? View.VISIBLE : View.INVISIBLE);
    }
}
