/*
 * Hosts the messaging screens as fragments in one container and keeps the action-bar title in step
 * with the fragment on top of the back stack. onResume picks the first screen from three things:
 * the connection state, the cached message counts and the user's messaging type. Adapter callbacks
 * for a chosen caregiver or message source store that choice and open the conversation fragment.
 * Each show method starts a fresh transaction, adds a tagged fragment only when none with that tag
 * exists, pushes it on the back stack under the same tag, and ends in determineTitle. Link taps
 * from a conversation either open a browser at once or fill an in-layout action sheet that a tap
 * outside dismisses.
 */
package com.valrario.spectrum.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.valrario.spectrum.R;
import com.valrario.spectrum.adapters.CaregiverAdapter;
import com.valrario.spectrum.adapters.MessageCountsAdapter;
import com.valrario.spectrum.adapters.MessagingAdapter;
import com.valrario.spectrum.models.responses.messages.CaregiverModel;
import com.valrario.spectrum.models.responses.messages.GetCountsResponse;
import com.valrario.spectrum.models.responses.messages.MessageCountModel;
import com.valrario.spectrum.tools.SpectrumApplication;
import com.valrario.spectrum.tools.UserTypeConstants;
import com.valrario.spectrum.tools.Utils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class MessagingActivity extends BaseActivity implements CaregiverAdapter.SelectedCaregiver, MessageCountsAdapter.SelectedMessageFrom, MessagingAdapter.OpenURLInterface {

    private SpectrumApplication mApplication;
    private FragmentManager mgr;
    private FragmentTransaction fragmentTransaction;
    /**
     * The current conversation partner. The selection callbacks set one and clear the other, and
     * onResume clears both, so at most one of selectedCaregiver and selectedFrom is non-null.
     */
    private CaregiverModel selectedCaregiver;
    private MessageCountModel selectedFrom;
    private Context mContext;
    private Gson gson;
    private String TAG = this.getClass().getSimpleName();
    private TextView tvTitle;
    /**
     * anchor holds the sheet's rows inside anchorViewScroll. wholeView is shown with the sheet and
     * hides it when tapped, and the two are always shown or hidden as a pair.
     */
    private LinearLayout anchor;
    private ScrollView anchorViewScroll;
    private View wholeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messaging);

        mContext = this;

        gson = new Gson();

        mApplication = (SpectrumApplication) mContext.getApplicationContext();
        mgr = getSupportFragmentManager();
        fragmentTransaction = mgr.beginTransaction();

        // When offline the activity stays open only behind a dialog that cannot be cancelled, and
        // its OK button finishes the activity. onResume still runs, but it skips all fragment
        // setup while getConnectionState is false.
        if(!mApplication.getConnectionState()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MessagingActivity.this);
            builder.setTitle("No Connection")
                    .setMessage("Cannot access the Messaging feature while offline.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .setCancelable(false);
            builder.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        mApplication = (SpectrumApplication) mContext.getApplicationContext();

        // actionsheet
        anchor = findViewById(R.id.anchorView);
        anchorViewScroll = findViewById(R.id.anchorViewScroll);
        wholeView = findViewById(R.id.wholeView);
        // The sheet starts hidden on every resume, so a sheet left open when the activity paused
        // is closed on return.
        wholeView.setOnClickListener(hideSheet);
        wholeView.setVisibility(View.GONE);

        // Get the action bar's custom view contents
        View customView = getSupportActionBar().getCustomView();

        // Get the toolbar and remove its content insets
        Toolbar parent= (Toolbar) customView.getParent();
        parent.setContentInsetsAbsolute(0,0);

        final ImageView ivBack = customView.findViewById(R.id.ivBack);
        // The back arrow in the bar follows the same path as the system back key: it leaves or
        // pops one screen, then closes any open sheet.
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MessagingActivity.this.navigateBackwards();
                MessagingActivity.this.hideActionSheet();
            }
        });

        tvTitle = customView.findViewById(R.id.tvABTitle);

        final ImageView ivSettings = customView.findViewById(R.id.ivSettings);
        ivSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        ivBack.setVisibility(View.VISIBLE);
        tvTitle.setVisibility(View.VISIBLE);
        // Users whose messaging type is HIDE or CAREGIVER_NO_MESSAGE get the settings icon set to
        // INVISIBLE rather than GONE, so it keeps its space in the bar.
        if(mApplication.getLoginResponse().getMessaging() == UserTypeConstants.HIDE || mApplication.getLoginResponse().getMessaging() == UserTypeConstants.CAREGIVER_NO_MESSAGE) {
            ivSettings.setVisibility(View.INVISIBLE);
        }
        else {
            ivSettings.setVisibility(View.VISIBLE);
        }

        // Cleared so that no stale title shows before a show method or determineTitle sets one.
        // When the app is offline, the title stays empty.
        tvTitle.setText("");

        customView.setOnClickListener(hideSheet);

        // Selections are cleared on a resume with no message screen open, so determineTitle falls
        // back to the generic messaging title until a new choice is made. An open conversation
        // keeps its own, for example after a link was opened from it.
        if(mgr.findFragmentByTag(getString(R.string.message_fragment)) == null) {
            selectedCaregiver = null;
            selectedFrom = null;
        }

        // Routing works only while online. Cached counts with entries open the counts list. An
        // empty list sends caregivers straight to the office conversation and everyone else to
        // counts. With no cached counts at all, the office conversation opens. For example, a
        // caregiver with zero count entries lands in showMessageFragment(false).
        if(mApplication.getConnectionState()) {
            GetCountsResponse countsResponse = mApplication.getMessageCounts();
            if(countsResponse != null) {
                if(countsResponse.getMessageCounts().length > 0) {
                    showMessageCountFragment();
                }
                else {
                    if(mApplication.getLoginResponse().getMessaging() == UserTypeConstants.CAREGIVER) {
                        showMessageFragment(false);
                    }
                    else {
                        showMessageCountFragment();
                    }
                }
            }
            else {
                showMessageFragment(false);
            }
        }

        // Progress is stopped here whichever branch ran, including the offline case.
        mApplication.stopProgress();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so that views inflated by this activity pass
        // through its interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private void showMessageCountFragment() {
        // A new transaction is needed on every call because a committed one cannot be reused. If a
        // counts fragment already exists, nothing is committed and only the title is recalculated.
        fragmentTransaction = mgr.beginTransaction();
        Fragment countFragment = mgr.findFragmentByTag(getString(R.string.count_fragment));
        if(countFragment == null) {
            countFragment = new MessagingCountsFragment();
            fragmentTransaction.replace(R.id.fragment_container, countFragment, getString(R.string.count_fragment));
            fragmentTransaction.addToBackStack(getString(R.string.count_fragment));
            fragmentTransaction.commit();
            // determineTitle below may replace this title, using the name of the top back-stack
            // entry after the transaction has run.
            tvTitle.setText(getString(R.string.counts_title));
        }

        determineTitle();
    }

    /**
     * Public because the counts fragment calls it once on-call caregivers have loaded. It uses the
     * same add-once pattern as the other show methods.
     */
    public void showRecipientFragment() {
        fragmentTransaction = mgr.beginTransaction();
        Fragment recipientFragment = mgr.findFragmentByTag(getString(R.string.recipient_fragment));
        if(recipientFragment == null) {
            recipientFragment = new MessagingRecipientFragment();
            fragmentTransaction.replace(R.id.fragment_container, recipientFragment, getString(R.string.recipient_fragment));
            fragmentTransaction.addToBackStack(getString(R.string.recipient_fragment));
            fragmentTransaction.commit();
            tvTitle.setText(getString(R.string.recipient_title));
        }

        determineTitle();
    }

    /**
     * showCaregivers decides which source a new conversation gets. True passes the current
     * selectedFrom, which is null after a caregiver pick. False passes a new model whose source is
     * the fixed text Office.
     */
    private void showMessageFragment(boolean showCaregivers) {
        fragmentTransaction = mgr.beginTransaction();
        Fragment msgFragment = mgr.findFragmentByTag(getString(R.string.message_fragment));
        // When a conversation fragment is already present, the new selection is not passed to it,
        // and only the title changes.
        if(msgFragment == null) {
            msgFragment = new MessagingMessageFragment();
            fragmentTransaction.replace(R.id.fragment_container, msgFragment, getString(R.string.message_fragment));
            fragmentTransaction.addToBackStack(getString(R.string.message_fragment));
            fragmentTransaction.commit();
            tvTitle.setText(getString(R.string.messaging_title));

            ((MessagingMessageFragment) msgFragment).setCaregiver(selectedCaregiver);

            if(showCaregivers) {
                ((MessagingMessageFragment) msgFragment).setFromModel(selectedFrom);
            }
            else {
                MessageCountModel model = new MessageCountModel();
                model.setMessageFrom("Office");
                ((MessagingMessageFragment)msgFragment).setFromModel(model);
            }
        }

        determineTitle();
    }

    @Override
    public void selectedCaregiver(CaregiverModel model) {
        // Clearing the source keeps only one selection set, so determineTitle shows the
        // caregiver's first and last name.
        selectedFrom = null;
        selectedCaregiver = model;
        showMessageFragment(true);
    }

    @Override
    public void selectedMessageFrom(MessageCountModel countModel) {
        // Clearing the caregiver keeps only one selection set, so determineTitle shows this
        // model's getMessageFrom text.
        selectedCaregiver = null;
        selectedFrom = countModel;
        showMessageFragment(true);
    }

    @Override
    public void openURL(int type, final String... url) {

        if(type == 1) {
            String link = url[0];
            if(!link.startsWith("https://") && !link.startsWith("http://")) {
                link = "http://" + link;
            }

            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            // startActivity throws ActivityNotFoundException when no app can view the URI, so a
            // toast is shown instead of the activity crashing.
            try {
                startActivity(browserIntent);
            } catch (Exception e) {
                Toast.makeText(mContext, "Unable to open link", Toast.LENGTH_SHORT).show();
            }
        }
        else {

            // Emptied first so that rows from an earlier call do not pile up under the new header.
            anchor.removeAllViews();

            // Full width, wrapped height
            LinearLayout.LayoutParams linParams;
            linParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // 4dp converted to pixels for the screen density. The header uses it as padding, and
            // the link rows double it to 8dp.
            int dp = Utils.dpToPx(mContext, 4);

            // Create header text
            TextView textView = new TextView(this);
            textView.setLayoutParams(linParams);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setPadding(dp, dp, dp, dp);
            textView.setText("Open URL");
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textView.setTextColor(ContextCompat.getColor(mContext, R.color.main_gray));
            anchor.addView(textView);

            for (final String link : url) {
                textView = new TextView(this);
                textView.setLayoutParams(linParams);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                textView.setPadding(dp * 2, dp * 2, dp * 2, dp * 2);
                textView.setText(link);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                textView.setTextColor(ContextCompat.getColor(mContext, R.color.blue));
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A local copy is needed because the captured loop variable is final and
                        // the scheme may have to be added.
                        String theLink = link;
                        if(!theLink.startsWith("https://") && !theLink.startsWith("http://")) {
                            theLink = "http://" + theLink;
                        }

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(theLink));
                        try {
                            startActivity(browserIntent);
                        } catch (Exception e) {
                            Toast.makeText(mContext, "Unable to open link", Toast.LENGTH_SHORT).show();
                        }

                        // The sheet closes after the attempt, whether or not a browser opened.
                        hideActionSheet();
                    }
                });
                anchor.addView(textView);
            }

            anchorViewScroll.setVisibility(View.VISIBLE);
            wholeView.setVisibility(View.VISIBLE);
        }
    }

    private void hideActionSheet() {
        anchorViewScroll.setVisibility(View.GONE);
        wholeView.setVisibility(View.GONE);
    }

    /**
     * Set on both the overlay and the action bar's custom view, so a tap on either one dismisses
     * the sheet.
     */
    private View.OnClickListener hideSheet = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            hideActionSheet();
        }
    };

    /**
     * Returns null after a message-source pick, or after a resume with no conversation open.
     */
    public CaregiverModel getSelectedCaregiver() {
        return selectedCaregiver;
    }

    @Override
    public void onBackPressed() {

        hideActionSheet();

        navigateBackwards();
    }

    /**
     * With one entry the activity finishes. With more, one entry is popped and determineTitle
     * follows the new top. With none, nothing happens. For example, counts followed by a
     * conversation gives two entries, so back pops the conversation and retitles from the counts
     * entry.
     */
    private void navigateBackwards() {

        // Finish on the last back stack entry, otherwise pop it and update the title
        if (mgr.getBackStackEntryCount() > 0) {
            if(mgr.getBackStackEntryCount() == 1) {
                finish();
            } else {
                mgr.popBackStack();

                determineTitle();
            }
        }
    }

    private void determineTitle() {
        // Runs the queued commits and pops first, so the top entry read below is the one just
        // added or the one left after popBackStack.
        mgr.executePendingTransactions();

        String topEntryName = mgr.getBackStackEntryAt(mgr.getBackStackEntryCount() - 1).getName();

        // The top entry's name is matched against fixed names, and any other name leaves the title
        // unchanged. For a conversation, the generic title is replaced by the caregiver's name, or
        // by the message source when that is the selection.
        switch (topEntryName) {
            case "msgFragment":
                tvTitle.setText(getString(R.string.messaging_title));

                if (selectedCaregiver != null) {
                    tvTitle.setText(selectedCaregiver.getFirstLastName());
                }

                if (selectedFrom != null) {
                    tvTitle.setText(selectedFrom.getMessageFrom());
                }

                break;

            case "rcpFragment":
                tvTitle.setText(getString(R.string.recipient_title));
                break;

            case "countFragment":
                tvTitle.setText(getString(R.string.counts_title));
                break;
        }
    }
}
