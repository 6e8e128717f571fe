/*
 * Shows a web portal in a WebView and logs in on each resume by posting the application's stored
 * username and password as a URL-encoded form body. onCreate sets up the WebView and installs the
 * inner client. onResume rebuilds the custom action bar and sends the login post, so each return
 * to the screen reloads the portal. The back arrow and the hardware back key both step back
 * through the WebView history before leaving. The inner client sends map links to the maps app,
 * opens PDF links through an online viewer, and hides the spinner when a page finishes.
 */
package com.valrario.spectrum.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.valrario.spectrum.R;
import com.valrario.spectrum.tools.SpectrumApplication;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PortalActivity extends BaseActivity {

    private String TAG = getClass().getSimpleName();
    private Context mContext;
    private SpectrumApplication mApplication;
    private ProgressBar pbLoading;
    private WebView wvPortal;
    private Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_caregiver_portal);

        mContext = this;

        gson = new Gson();
        mApplication = (SpectrumApplication) getApplicationContext();

        pbLoading = findViewById(R.id.pbLoading);
        wvPortal = findViewById(R.id.wvPortal);

        // Wide viewport together with overview mode makes the page fit the screen width, and zoom
        // controls let the user enlarge it again.
        wvPortal.getSettings().setJavaScriptEnabled(true);
        wvPortal.getSettings().setUseWideViewPort(true);
        wvPortal.getSettings().setLoadWithOverviewMode(true);
        wvPortal.getSettings().setBuiltInZoomControls(true);

        // Link taps go through the client below, which picks where each link opens.
        wvPortal.setWebViewClient(new MyWebView());
    }

    @Override
    protected void onResume() {
        super.onResume();

        mApplication = (SpectrumApplication) getApplicationContext();

        // Relies on the base activity having set a custom action bar view whose parent is a
        // Toolbar; without one, this cast or lookup fails.
        View cv = getSupportActionBar().getCustomView();
        Toolbar parent = (Toolbar) cv.getParent();
        // Zero insets let the custom view span the full toolbar width.
        parent.setContentInsetsAbsolute(0,0);

        ImageView ivBack = cv.findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(wvPortal.canGoBack()){
                    wvPortal.goBack();
                } else {
                    finish();
                }
            }
        });

        TextView tvTitle = cv.findViewById(R.id.tvABTitle);
        ImageView ivSettings = cv.findViewById(R.id.ivSettings);
        ivSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, MessagingActivity.class));
            }
        });

        ivBack.setVisibility(View.VISIBLE);
        tvTitle.setVisibility(View.VISIBLE);
        ivSettings.setVisibility(View.INVISIBLE);
        tvTitle.setText(getString(R.string.portal_title));

        //Create the url-encoded information
        String username = mApplication.getUsername();
        String password = mApplication.getPassword();
        String encodedUsername = "";
        String encodedPassword = "";

        // If encoding throws, the empty strings stay, so the post still goes out with blank
        // fields.
        try {
            encodedUsername = URLEncoder.encode(username, "UTF-8");
            encodedPassword = URLEncoder.encode(password, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String postData = "username=" + encodedUsername + "&password=" + encodedPassword;
        wvPortal.postUrl("https://portal.example/CG_CL_Portal/login", postData.getBytes());


    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed on key down and returns true, so the default back handling runs
        // only through onBackPressed once there is no history left. Other keys fall through to the
        // superclass.
        if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
            int keyAction = event.getAction();
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (keyAction == KeyEvent.ACTION_DOWN) {
                        if (wvPortal.canGoBack()) {
                            wvPortal.goBack();
                        } else {
                            onBackPressed();
                        }
                    }
                    return true;

            }
        }
        return super.onKeyDown(keyCode, event);

    }

    class MyWebView extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // Any URL containing this substring is handed to the maps app. The tap is consumed
            // even when no app resolves the intent, so nothing opens in that case.
            if(url.contains("google.com/maps")){
                Uri gmmIntentUri = Uri.parse(request.getUrl().toString());
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                if (mapIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(mapIntent);
                }
                return true;
            }
            else if(url.endsWith(".pdf") || url.endsWith(".PDF")){

                // The viewer link gets the PDF address appended as its url parameter, and the
                // WebView loads the viewer page instead of the raw file.
                String link = "https://docs.google.com/viewer?embedded=true&url=" + url;
                wvPortal.loadUrl(link);

                return true;
            }

            // Any other URL loads in this same WebView.
            view.loadUrl(url);
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // This file never shows the spinner again, so later page loads run without it.
            pbLoading.setVisibility(View.GONE);
        }
    }
}
