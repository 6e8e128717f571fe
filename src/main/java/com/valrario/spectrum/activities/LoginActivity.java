/*
 * Login screen. The user types an email and PIN or picks one of the logins stored on the device,
 * and login() posts them along with the device's FCM token. On success it stores the login
 * response, IDs, credentials and availability values in SpectrumApplication and adds the login to
 * the saved list. It then opens SelectActionActivity. The savedLogins field is what the click
 * handlers index into, so it is reloaded together with the adapter on every resume and after every
 * removal to keep positions in step.
 */
package com.valrario.spectrum.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.valrario.spectrum.R;
import com.valrario.spectrum.adapters.SavedLoginAdapter;
import com.valrario.spectrum.models.SavedLogin;
import com.valrario.spectrum.models.requests.LoginBody;
import com.valrario.spectrum.models.responses.LoginResponse;
import com.valrario.spectrum.retrofit.ErrorUtils;
import com.valrario.spectrum.retrofit.ResponseCarrier;
import com.valrario.spectrum.tools.Constants;
import com.valrario.spectrum.tools.SpectrumApplication;
import com.valrario.spectrum.tools.Utils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The launcher: logs in with email and PIN, and offers the logins saved on this device.
 */
public class LoginActivity extends BaseActivity {

    private String TAG = getClass().getSimpleName();
    private Context mContext;
    private SpectrumApplication mApplication;
    private Gson gson;

    private EditText etEmail;
    private EditText etPin;
    private ListView lvSavedLogins;
    private ArrayList<SavedLogin> savedLogins;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mContext = this;
        gson = new Gson();
        mApplication = (SpectrumApplication) getApplicationContext();

        etEmail = findViewById(R.id.etEmail);
        etPin = findViewById(R.id.etPin);
        Button btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        lvSavedLogins = findViewById(R.id.lvSavedLogins);
        lvSavedLogins.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tap position indexes savedLogins, the same list the current adapter was
                // built from.
                fillFields(savedLogins.get(position));
            }
        });
        lvSavedLogins.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press removes that login by its user and fills the fields with whatever
                // login the application returns in its place. A null return empties them. The list
                // is then rebuilt so positions match the remaining entries.
                fillFields(mApplication.removeSavedLoginAndReturnAnother(savedLogins.get(position).getUser()));
                showSavedLogins();
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mApplication = (SpectrumApplication) getApplicationContext();
        setUpActionBar(getString(R.string.login_title), false);
        // Nobody is logged in here, so there is no messaging to open.
        getSupportActionBar().getCustomView().findViewById(R.id.ivSettings).setVisibility(View.INVISIBLE);
        // The list is reloaded here, so logins saved or removed while away appear on return.
        showSavedLogins();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private void showSavedLogins() {
        savedLogins = mApplication.getAllSavedLogins();
        lvSavedLogins.setAdapter(new SavedLoginAdapter(savedLogins, mContext));
    }

    /**
     * A null login (none left to offer) empties the fields.
     */
    private void fillFields(SavedLogin login) {
        etEmail.setText(login == null ? "" : login.getUser());
        etPin.setText(login == null ? "" : login.getPass());
    }

    private void login() {
        // Both values are trimmed, so an email or PIN made only of spaces counts as missing.
        final String email = etEmail.getText().toString().trim();
        final String pin = etPin.getText().toString().trim();
        if (email.isEmpty() || pin.isEmpty()) {
            mApplication.showErrorMessage(mContext, getString(R.string.login_missing));
            return;
        }
        Utils.hideKeyboard(this);
        mApplication.startProgress(mContext);

        LoginBody body = new LoginBody(email, pin, mApplication.getFCMToken(), Constants.DevTyp_FIREBASE);
        mApplication.getRest().login(body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    ResponseCarrier carrier = ErrorUtils.checkResponse(response);
                    if (carrier.isSuccess()) {
                        LoginResponse login = gson.fromJson(carrier.getResponse(), LoginResponse.class);
                        // The typed email and PIN are stored rather than any values from the
                        // server. setLoggedIn(true) is the last of these writes, after every value
                        // it goes with.
                        mApplication.setLoginResponse(login);
                        mApplication.saveCustomerID(login.getCustomerID());
                        mApplication.saveEmployeeID(login.getEmployeeID());
                        mApplication.saveUsername(email);
                        mApplication.savePassword(pin);
                        mApplication.saveAvailableStatus(login.getAvailableStatus());
                        // The availability end time comes from the server as UTC and is converted
                        // to local time before it is saved.
                        mApplication.saveAvailableDate(Utils.getLocalFromUTC(login.getAvailableToDateTime()));
                        // The login is added to the device's saved list together with the company
                        // name from the response, so it is offered again on this screen.
                        mApplication.saveLogin(email, pin, login.getCompanyName());
                        mApplication.setLoggedIn(true);
                        startActivity(new Intent(mContext, SelectActionActivity.class));
                    } else {
                        Log.d(TAG, "Error = " + carrier.getErrorMessage());
                        mApplication.showErrorMessage(mContext, carrier.getErrorMessage());
                    }
                } else {
                    mApplication.showErrorMessage(mContext, getString(R.string.api_error));
                }
                // This runs for every HTTP response, success or not. startActivity only queues the
                // next screen, so the indicator is still stopped from this one.
                mApplication.stopProgress();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                mApplication.showErrorMessage(mContext, getString(R.string.api_error));
            }
        });
    }
}
