/*
 * Acts as the app's single Application object, holding process-wide state for the screens:
 * LiveData channels, one Retrofit REST client built at startup, countdown timers, and typed
 * getters and setters over one SharedPreferences file. Most stored objects are turned into JSON
 * with Gson on write and parsed back on read, so an unset key usually reads back as null. The
 * login response, password, saved logins and offline batches are sealed with AES-GCM under an
 * Android Keystore key before storage and opened again on read. Offline batches of several
 * employees share one stored list, and the current employee ID decides which of them each caller
 * sees. Callers must let onCreate run first, since every accessor uses the preferences and client
 * it creates.
 */
package com.valrario.spectrum.tools;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.CountDownTimer;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valrario.spectrum.R;
import com.valrario.spectrum.models.SavedLogin;
import com.valrario.spectrum.models.offline_actions.OfflineBatch;
import com.valrario.spectrum.models.requests.CovidAnswer;
import com.valrario.spectrum.models.responses.ClientModel;
import com.valrario.spectrum.models.responses.GetClientsResponse;
import com.valrario.spectrum.models.responses.LoginResponse;
import com.valrario.spectrum.models.responses.OptionModel;
import com.valrario.spectrum.models.responses.PostArrivalResponse;
import com.valrario.spectrum.models.responses.PostDepartureResponse;
import com.valrario.spectrum.models.responses.messages.GetCaregiversResponse;
import com.valrario.spectrum.models.responses.messages.GetCountsResponse;
import com.valrario.spectrum.retrofit.RestClient;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import net.danlew.android.joda.JodaTimeAndroid;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SpectrumApplication extends Application {

    private final String TAG = this.getClass().getSimpleName();
    /**
     * Set to the Application itself in onCreate, so getContext returns null only if called before
     * onCreate has run.
     */
    private static Context mContext;

    /**
     * The LiveData holders are created in onCreate and are only read or posted by code outside
     * this class, except availabilityTimeout, which the availability timer posts to.
     */
    public MutableLiveData<Integer> mNewMessageCount;
    public MutableLiveData<GetCountsResponse> mLiveDataCounts;
    public MutableLiveData<OfflineBatch> mOffline;
    public MutableLiveData<Boolean> availabilityTimeout;

    private NetworkConnection networkConnection;

    RestClient rest;
    Retrofit retrofit;
    ProgressDialog pd;
    private String firebaseToken;
    HttpLoggingInterceptor logging;

    OkHttpClient.Builder httpClient;

    /**
     * warningTimer is only built by initWarningTimer, and lateWarningTimer is built and started
     * when the warning timer finishes; availabilityTimer is built and started in one step by
     * initAvailabilityTimer.
     */
    public CountDownTimer warningTimer;
    public CountDownTimer lateWarningTimer;
    public CountDownTimer availabilityTimer;

    /**
     * Fallbacks returned when a preference key is absent; defaultNumber of -1 is what the ID,
     * status and hours getters give back before anything has been saved.
     */
    String defaultString = "";
    int defaultNumber = -1;
    double defaultDouble = 0;
    boolean defaultBoolean = false;

    final Gson gson = new Gson();

    LoginResponse loginResponse;
    GetClientsResponse getClientsResponse;
    ArrayList<OptionModel> getMenuOptionsResponse;
    ArrayList<Integer> selectedOptions;
    ArrayList<OfflineBatch> offlineActions;
    PostArrivalResponse postArrivalResponse;
    PostDepartureResponse postDepartureResponse;
    String commaDelimIds;
    boolean activeAppointment = false;
    private ClientModel activeClient;

    SharedPreferences sharedPref;

    /** Alias of the Android Keystore key that encrypts the stored values that hold the PIN. */
    private static final String SECRET_KEY_ALIAS = "spectrum_secrets";
    /**
     * Length in bytes of the GCM nonce that encryptSecret writes in front of every sealed value
     * and decryptSecret reads back from the same place; 12 bytes is the usual GCM nonce size.
     */
    private static final int GCM_IV_LENGTH = 12;
    /**
     * Cached after the first Keystore lookup or key generation, so later encrypt and decrypt calls
     * skip loading the Keystore.
     */
    private SecretKey secretKey;

    Location myLocation;

    boolean requireMiles = false;
    boolean requireNotes = false;

    String nChannelID;
    String nChannelName;
    String nMessage;

    /**
     * Timer durations are products of these fields: the warning timer runs 1000 * 60 * 8 = 480000
     * ms, eight minutes, and the late timer 1000 * 60 * 2 = 120000 ms, both ticking every 1000 ms.
     */
    private int countInterval = 1000;
    private int countMilliseconds = 1000;
    private int countSeconds = 60;
    private int countSmallMinutes = 2;
    private int countBigMinutes = 8;

    /**
     * Held only in memory and never written to preferences, so it reads false again after the
     * process is restarted.
     */
    private boolean isLoggedIn = false;

    @Override
    public void onCreate() {
        // mContext is assigned before NetworkConnection is built because that object is handed the
        // same context.
        super.onCreate();
        mContext = this;
        networkConnection = new NetworkConnection(mContext);
        mNewMessageCount = new MutableLiveData<>();
        mLiveDataCounts = new MutableLiveData<>();
        mOffline = new MutableLiveData<>();
        availabilityTimeout = new MutableLiveData<>();

        nChannelID = getResources().getString(R.string.notif_channel_id);
        nChannelName = getResources().getString(R.string.notif_channel_name);
        nMessage = getResources().getString(R.string.notif_two_minute_warning);

        // Installs a default font for views inflated through ViewPump, so layouts without an
        // explicit font path get the regular font asset.
        ViewPump.init(ViewPump.builder().addInterceptor(new CalligraphyInterceptor(
                new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/Proxima Nova Regular.otf")
                        .setFontAttrId(R.attr.fontPath)
                        .build()
        )).build());

        JodaTimeAndroid.init(this);

        // Every getter and setter below reads and writes this one private preferences file, so it
        // must exist before any of them is called.
        sharedPref = this.getSharedPreferences("Prefs", Context.MODE_PRIVATE);

        logging = new HttpLoggingInterceptor();
        // Full request and response bodies are logged only in debuggable builds; release builds
        // log only the request line and status.
        boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        logging.setLevel(debuggable ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.BASIC);

        httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(logging);

        // The base URL is fixed here at startup, so a change in what Utils.determineBaseURL
        // returns is only picked up in a new process.
        retrofit = new Retrofit.Builder()
                .baseUrl(Utils.determineBaseURL(getBaseContext()))
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient.build())
                .build();

        // One RestClient proxy is made here and shared by every caller through getRest.
        rest = retrofit.create(RestClient.class);

    }

    public static Context getContext() {
        return mContext;
    }

    public ClientModel getActiveClient() {
        // When no client was stored the lookup yields the empty default, which Gson parses to
        // null, so callers get null rather than an exception.
        String json = sharedPref.getString("client", defaultString);
        return gson.fromJson(json, ClientModel.class);
    }

    public void setActiveClient(ClientModel client) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("client", gson.toJson(client));
        editor.apply();
    }

    /**
     * Any dialog already showing is closed first, so pd only ever tracks one dialog; the context
     * must be able to show a window, such as an Activity.
     */
    public void startProgress(Context context) {
        stopProgress();
        pd = new ProgressDialog(context);
        pd.setCancelable(false);
        pd.setMessage("Loading...");
        pd.show();
    }

    public void stopProgress() {
        // Only acts when a dialog exists and is visible, so calling it with no progress shown does
        // nothing.
        if (pd != null && pd.isShowing()) {
            pd.cancel();
            pd.hide();
        }
    }

    public void showErrorMessage(Context context, String message) {
        // Closes the progress dialog first so the error alert is not left sitting behind a
        // non-cancelable spinner.
        stopProgress();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void setMyLocation(Location loc) {
        SharedPreferences.Editor editor = sharedPref.edit();
        double lat = Constants.NO_LOCATION;
        double lng = Constants.NO_LOCATION;

        // A real location replaces the cached one and is stored; with null the cached object is
        // kept, or created with an empty provider, and its coordinates set to
        // Constants.NO_LOCATION, the same value written to preferences.
        if (loc != null) {
            myLocation = loc;
            lat = myLocation.getLatitude();
            lng = myLocation.getLongitude();
        } else {

            if (myLocation == null) {
                myLocation = new Location("");
            }

            myLocation.setLatitude(Constants.NO_LOCATION);
            myLocation.setLongitude(Constants.NO_LOCATION);

            Log.d(TAG, "Location was updated, but there was no location");
        }
        // Both coordinates go through the same editor, so the second apply also commits the first
        // value if it had not been committed yet.
        Utils.storeDouble(editor, "lat", lat).apply();
        Utils.storeDouble(editor, "long", lng).apply();
    }

    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        isLoggedIn = loggedIn;
    }

    /**
     * Reads the stored value, not the cached myLocation, so it survives a process restart and
     * gives Constants.NO_LOCATION when nothing has been stored.
     */
    public Double getMyLatDouble() {
        return Utils.retrieveDouble(sharedPref, "lat", Constants.NO_LOCATION);
    }

    public Double getMyLongDouble() {
        return Utils.retrieveDouble(sharedPref, "long", Constants.NO_LOCATION);
    }

    public LoginResponse getLoginResponse() {
        // An absent key yields the empty default, which decryptSecret hands back unchanged because
        // it cannot be opened, and that is turned into null here instead of being parsed.
        String json = decryptSecret(sharedPref.getString("loginResponse", defaultString));
        if (json.equalsIgnoreCase(defaultString)) {
            return null;
        } else {
            return gson.fromJson(json, LoginResponse.class);
        }
    }

    public void setLoginResponse(LoginResponse response) {
        SharedPreferences.Editor editor = sharedPref.edit();
        // The whole response is turned into JSON and sealed before storage, so only
        // getLoginResponse can read it back.
        editor.putString("loginResponse", encryptSecret(gson.toJson(response)));
        editor.apply();
    }

    public GetClientsResponse getGetClientsResponse() {
        // Returns null when nothing was stored, since Gson parses the empty default to null.
        String json = sharedPref.getString("getClientsResponse", defaultString);
        return gson.fromJson(json, GetClientsResponse.class);
    }

    public void setGetClientsResponse(GetClientsResponse getClientsResponse) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("getClientsResponse", gson.toJson(getClientsResponse));
        editor.apply();
    }

    public ArrayList<OptionModel> getGetMenuOptionsResponse() {
        String json = sharedPref.getString("menuOptionsResponse", defaultString);
        // The TypeToken keeps the element type that erasure would drop, so Gson builds OptionModel
        // objects rather than generic maps.
        Type type = new TypeToken<ArrayList<OptionModel>>() {
        }.getType();
        return gson.fromJson(json, type);
    }

    /**
     * The list is taken as a raw ArrayList and written as JSON as it is; the getter assumes its
     * elements have the shape of OptionModel.
     */
    public void setGetMenuOptionsResponse(ArrayList getMenuOptionsResponse) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("menuOptionsResponse", gson.toJson(getMenuOptionsResponse));
        editor.apply();
    }

    /**
     * Stored under its own key but read with the same element type as the menu options, so both
     * lists must hold OptionModel-shaped entries.
     */
    public ArrayList<OptionModel> getServiceTypesResponse() {
        String json = sharedPref.getString("serviceTypesResponse", defaultString);
        Type type = new TypeToken<ArrayList<OptionModel>>() {
        }.getType();
        return gson.fromJson(json, type);
    }

    public void setServiceTypesResponse(ArrayList getMenuOptionsResponse) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("serviceTypesResponse", gson.toJson(getMenuOptionsResponse));
        editor.apply();
    }

    public PostArrivalResponse getPostArrivalResponse() {
        String json = sharedPref.getString("postArrivalResponse", defaultString);
        return gson.fromJson(json, PostArrivalResponse.class);
    }

    public void setPostArrivalResponse(PostArrivalResponse response) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("postArrivalResponse", gson.toJson(response));
        editor.apply();
    }

    public PostDepartureResponse getPostDepartureResponse() {
        String json = sharedPref.getString("postDepartureResponse", defaultString);
        return gson.fromJson(json, PostDepartureResponse.class);
    }

    public void setPostDepartureResponse(PostDepartureResponse response) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("postDepartureResponse", gson.toJson(response));
        editor.apply();
    }

    /**
     * Reads only the current employee's batches, appends one, and hands the list to
     * setOfflineActions, which adds back the batches of every other employee.
     */
    public void addOfflineArrival(OfflineBatch offline) {
        ArrayList<OfflineBatch> currentOfflineActions = getOfflineActions();
        if (currentOfflineActions == null) {
            currentOfflineActions = new ArrayList<>();
        }
        currentOfflineActions.add(offline);
        setOfflineActions(currentOfflineActions);
    }

    /**
     * Goes through the same read, append and write path as addOfflineArrival, so arrivals and
     * departures share one queue in the order they were added.
     */
    public void addOfflineDeparture(OfflineBatch offline) {
        ArrayList<OfflineBatch> currentOfflineActions = getOfflineActions();
        if (currentOfflineActions == null) {
            currentOfflineActions = new ArrayList<>();
        }
        currentOfflineActions.add(offline);
        setOfflineActions(currentOfflineActions);
    }

    /**
     * Stores this employee's batches. getOfflineActions hands out only those, so the batches of the
     * other employees on this device are kept as they are stored.
     */
    public void setOfflineActions(ArrayList<OfflineBatch> response) {
        // Example: stored batches of employees 5, 7 and 5 with current employee 5 and a response
        // of one batch b are stored as the batch of 7 followed by b; both old batches of 5 are
        // dropped and replaced by the response.
        ArrayList<OfflineBatch> allOfflineActions = new ArrayList<>();
        String json = decryptSecret(sharedPref.getString("offline", defaultString));
        if (!json.equalsIgnoreCase(defaultString)) {
            Type type = new TypeToken<ArrayList<OfflineBatch>>() {
            }.getType();
            ArrayList<OfflineBatch> stored = gson.fromJson(json, type);
            if (stored != null) {
                for (OfflineBatch offline : stored) {
                    if (offline.getEmployeeID() != getEmployeeID()) {
                        allOfflineActions.add(offline);
                    }
                }
            }
        }
        // The caller's batches always follow the kept ones, so an empty response removes every
        // batch of the current employee and leaves the rest.
        allOfflineActions.addAll(response);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("offline", encryptSecret(gson.toJson(allOfflineActions)));
        editor.apply();
    }

    /**
     * Never returns null: an absent value, one Gson parses to null, or one with no batch of this
     * employee all give an empty list.
     */
    public ArrayList<OfflineBatch> getOfflineActions() {
        String json = decryptSecret(sharedPref.getString("offline", defaultString));
        ArrayList<OfflineBatch> allOfflineActions;
        ArrayList<OfflineBatch> currentEmployeeOfflineActions = new ArrayList<>();

        if (!json.equalsIgnoreCase(defaultString)) {
            Type type = new TypeToken<ArrayList<OfflineBatch>>() {
            }.getType();
            allOfflineActions = gson.fromJson(json, type);

            if (allOfflineActions != null) {
                for (OfflineBatch offline : allOfflineActions) {
                    // Batches are matched on the ID from getEmployeeID, so before any ID is saved
                    // only batches marked -1 are returned.
                    if (offline.getEmployeeID() == getEmployeeID()) {
                        currentEmployeeOfflineActions.add(offline);
                    }
                }
            }
        }

        return currentEmployeeOfflineActions;
    }

    public GetCaregiversResponse getOnCallCaregivers() {
        String json = sharedPref.getString("oncallCaregiversResponse", defaultString);
        return gson.fromJson(json, GetCaregiversResponse.class);
    }

    public void setOnCallCaregivers(GetCaregiversResponse response) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("oncallCaregiversResponse", gson.toJson(response));
        editor.apply();
    }

    public GetCountsResponse getMessageCounts() {
        String json = sharedPref.getString("messageCountResponse", defaultString);
        return gson.fromJson(json, GetCountsResponse.class);
    }

    public void setMessageCounts(GetCountsResponse response) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("messageCountResponse", gson.toJson(response));
        editor.apply();
    }

    /**
     * Returns null when no selection was ever stored, because the empty default parses to null.
     */
    public ArrayList<Integer> getSelectedOptions() {
        String json = sharedPref.getString("selectedOptions", defaultString);
        Type type = new TypeToken<ArrayList<Integer>>() {
        }.getType();
        return gson.fromJson(json, type);
    }

    /**
     * Keeps the list and the ID string both in memory and in preferences; the second apply commits
     * the ID string, and the in-memory fields are not read by the getters, which always go to
     * preferences.
     */
    public void setSelectedOptions(ArrayList<Integer> selectedOptions, String optionIDs) {
        this.selectedOptions = selectedOptions;
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("selectedOptions", gson.toJson(this.selectedOptions));
        editor.apply();

        this.commaDelimIds = optionIDs;
        editor.putString("commaDelimIds", this.commaDelimIds);
        editor.apply();
    }

    public String getCommaDelimitedIds() {
        return sharedPref.getString("commaDelimIds", defaultString);
    }

    public void saveUsername(String nUsername) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("username", nUsername);
        editor.apply();

    }

    public String getUsername() {
        return sharedPref.getString("username", defaultString);
    }

    /**
     * The password is sealed before storage, so getPassword is the only way to read it back in
     * clear text.
     */
    public void savePassword(String nUserpass) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("password", encryptSecret(nUserpass));
        editor.apply();

    }

    /**
     * A password stored before encryption was added cannot be opened and comes back as it was
     * stored, so both old and new values read correctly.
     */
    public String getPassword() {
        return decryptSecret(sharedPref.getString("password", defaultString));
    }

    /**
     * Gets a list of all the logins which were saved on the device.
     */
    public ArrayList<SavedLogin> getAllSavedLogins() {
        /*
         * Create a type to go from generic JSON to a specific ArrayList of SavedLogin objects
         */
        Type type = new TypeToken<ArrayList<SavedLogin>>() {}.getType();
        
        /*
         * Get back all the saved logins in the shared preferences.
         */
        String savedLoginsJson = decryptSecret(sharedPref.getString(SavedLogin.ALL_LOGINS_SHARED_PREFS_KEY, "[]"));
        // With nothing stored the default "[]" cannot be opened and is returned as it is, which
        // Gson parses to an empty list rather than null.
        return gson.fromJson(savedLoginsJson, type);
    }

    /**
     * Stores the user, pass, and detail on the device, encrypted like the other values that hold
     * the PIN.
     * @param detail Some longer form explanation to display to users so that they can know what specific login this is.
     */
    public void saveLogin(String nUser, String nUserpass, String detail) {
        // Collection.removeIf is a Java 8 default method that Android offers from API 24, which is
        // why saving is skipped on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.d(TAG, "Saving login, " + nUser + ", " + detail);
            SharedPreferences.Editor editor = sharedPref.edit();

            /*
             * Replace any earlier login of the same user and append the new one as the most recent.
             */
            SavedLogin newestLogin = new SavedLogin(nUser, nUserpass, detail);
            ArrayList<SavedLogin> savedLogins = getAllSavedLogins();

            // Each user has at most one saved entry, and the newest is always last, which
            // removeSavedLoginAndReturnAnother relies on.
            savedLogins.removeIf(saved -> saved.getUser().equals(nUser));

            savedLogins.add(newestLogin);

            // Put back all the saved logins in the shared preferences.
            final String jsonArr = new Gson().toJson(savedLogins);
            editor.putString(SavedLogin.ALL_LOGINS_SHARED_PREFS_KEY, encryptSecret(jsonArr));

            editor.apply();
        } else {
            Log.d(TAG, "UNABLE TO SAVE LOGINS BELOW VERSION_CODE.N");
        }

    }

    /**
     * On versions below API 24 nothing is removed and null is returned, matching saveLogin, which
     * stores nothing there.
     */
    public SavedLogin removeSavedLoginAndReturnAnother(String nUserToRemove) {
        SavedLogin anotherLoginIfAvailable = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            /*
             * Remove every saved login of the given user.
             */
            ArrayList<SavedLogin> savedLogins = getAllSavedLogins();

            savedLogins.removeIf(saved -> saved.getUser().equals(nUserToRemove));

            SharedPreferences.Editor editor = sharedPref.edit();

            final String jsonArr = new Gson().toJson(savedLogins);
            editor.putString(SavedLogin.ALL_LOGINS_SHARED_PREFS_KEY, encryptSecret(jsonArr));
            editor.apply();

            /*
             * Return the most recently saved remaining login, if there is one.
             */
            if(savedLogins.size() > 0) {
                // The last entry is the most recently saved one, because saveLogin always appends;
                // an empty list leaves the result null.
                anotherLoginIfAvailable = savedLogins.get(savedLogins.size() - 1);
            }

        }
        return anotherLoginIfAvailable;
    }

    /**
     * Encrypts a stored value that holds the PIN (AES-GCM with a key kept in the Android Keystore)
     * and returns the IV and the ciphertext as Base64.
     */
    private String encryptSecret(String plain) {
        // The Keystore key creates a fresh random nonce for every encryption, which is read back
        // with cipher.getIV and stored with the ciphertext, so equal inputs never produce the same
        // stored text.
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey());
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // Layout is nonce then ciphertext then the 16-byte tag that doFinal appends; a 10-byte
            // input gives 10 + 16 = 26 sealed bytes, 38 bytes in all, 52 Base64 characters.
            byte[] out = new byte[GCM_IV_LENGTH + sealed.length];
            System.arraycopy(cipher.getIV(), 0, out, 0, GCM_IV_LENGTH);
            System.arraycopy(sealed, 0, out, GCM_IV_LENGTH, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException | IOException e) {
            // A Keystore failure here is not recoverable, so it surfaces as an unchecked exception
            // instead of storing the value unsealed.
            throw new IllegalStateException("Cannot encrypt with the Android Keystore", e);
        }
    }

    /**
     * Reverses encryptSecret. A value that does not decrypt, such as one stored in plain text
     * before values were encrypted, or a default, is returned as it is.
     */
    private String decryptSecret(String stored) {
        try {
            // Decoding a string that is not Base64 throws IllegalArgumentException, which the
            // catch below turns into returning the input unchanged.
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The nonce is taken from the first 12 bytes and the tag length must be 128 bits to
            // match what encryptSecret wrote; an input shorter than 12 bytes makes this spec throw
            // and also falls through to returning the input.
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), new GCMParameterSpec(128, in, 0, GCM_IV_LENGTH));
            return new String(cipher.doFinal(in, GCM_IV_LENGTH, in.length - GCM_IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
            // A wrong key, a changed byte or a failed tag check all land here, so callers cannot
            // tell a tampered value from an old plain one.
            return stored;
        }
    }

    /** The Keystore key for encryptSecret, made on first use. */
    private SecretKey getSecretKey() throws GeneralSecurityException, IOException {
        // The key lives in the Keystore under SECRET_KEY_ALIAS and is never exported; it is looked
        // up first so that values sealed in earlier runs can still be opened.
        if (secretKey == null) {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android Keystore must be loaded with a null parameter before aliases can be
            // listed or keys read.
            keyStore.load(null);
            if (keyStore.containsAlias(SECRET_KEY_ALIAS)) {
                secretKey = (SecretKey) keyStore.getKey(SECRET_KEY_ALIAS, null);
            } else {
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                generator.init(new KeyGenParameterSpec.Builder(SECRET_KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());
                secretKey = generator.generateKey();
            }
        }
        return secretKey;
    }

    /**
     * Reports NetworkConnection.isOnline at the moment of the call; nothing is cached.
     */
    public boolean getConnectionState() {
        if (networkConnection.isOnline()) {
            return true;
        } else {
            return false;
        }
    }

    public void saveAvailableStatus(int nAvailable) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("availableStatus", nAvailable);
        editor.apply();

    }

    /**
     * Returns -1 when no status has been saved.
     */
    public int getAvailableStatus() {
        return sharedPref.getInt("availableStatus", defaultNumber);
    }

    public void saveAvailableDate(String nAvailableDate) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("availableDate", nAvailableDate);
        editor.apply();
    }

    public String getAvailableDate() {
        return sharedPref.getString("availableDate", defaultString);
    }

    public void setNextUnavailableTime(String time) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("nextUnavailableTime", time);
        editor.apply();
    }

    public String getNextUnavailableTime() {
        return sharedPref.getString("nextUnavailableTime", defaultString);
    }

    /**
     * Returns null when no time is stored or when the stored text does not match
     * Constants.DATE_FORMAT; the parse error is printed and not passed on.
     */
    public Date getNextUnavailableTimeDate() {
        String dateString = getNextUnavailableTime();

        if (!dateString.isEmpty()) {
            // SimpleDateFormat here uses the device's default locale and time zone, so the stored
            // text is read as local time.
            DateFormat format = new SimpleDateFormat(Constants.DATE_FORMAT);
            try {
                return format.parse(dateString);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void saveAvailableHours(int nAvailableHours) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("availableHours", nAvailableHours);
        editor.apply();
    }

    /**
     * Returns -1 until a value has been saved.
     */
    public int getAvailableHours() {
        return sharedPref.getInt("availableHours", defaultNumber);
    }

    public void saveOnlineEntry(boolean onlineEntry) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("onlineEntry", onlineEntry);
        editor.apply();
    }

    public boolean getOnlineEntry() {
        return sharedPref.getBoolean("onlineEntry", defaultBoolean);
    }

    public void saveCustomerID(int nCustomerID) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("customerID", nCustomerID);
        editor.apply();
    }

    public int getCustomerID() {
        return sharedPref.getInt("customerID", defaultNumber);
    }

    public void saveEmployeeID(int nEmployeeID) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("employeeID", nEmployeeID);
        editor.apply();
    }

    /**
     * This ID decides which offline batches getOfflineActions returns and setOfflineActions
     * replaces, so changing it switches the visible queue without touching any stored batch.
     */
    public int getEmployeeID() {
        return sharedPref.getInt("employeeID", defaultNumber);
    }

    public void saveMiles(String nMiles) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("miles", nMiles);
        editor.apply();
    }

    public String getMiles() {
        return sharedPref.getString("miles", defaultString);
    }

    public void saveNotes(String nNotes) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("notes", nNotes);
        editor.apply();
    }

    public String getNotes() {
        return sharedPref.getString("notes", defaultString);
    }

    public boolean isRequireMiles() {
        return sharedPref.getBoolean("requiredMiles", defaultBoolean);
    }

    public void setRequireMiles(boolean nRequire) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("requiredMiles", nRequire);
        editor.apply();
    }

    public boolean isRequireNotes() {
        return sharedPref.getBoolean("requiredNotes", defaultBoolean);
    }

    public void setRequireNotes(boolean nRequire) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("requiredNotes", nRequire);
        editor.apply();
    }

    public boolean isRequiredSignature() {
        return sharedPref.getBoolean("requiredSignature", defaultBoolean);
    }

    public void setRequiredSignature(boolean nRequire) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("requiredSignature", nRequire);
        editor.apply();
    }

    public void setEncodedSignatureImage(String signature) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("signature", signature);
        editor.apply();
    }

    public String getEncodedSignatureImage() {
        return sharedPref.getString("signature", defaultString);
    }

    public boolean isRequiredCaregiverSignature() {
        return sharedPref.getBoolean("requiredCaregiverSignature", defaultBoolean);
    }

    public void setRequiredCaregiverSignature(boolean nRequire) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("requiredCaregiverSignature", nRequire);
        editor.apply();
    }

    public void setEncodedCaregiverSignatureImage(String signature) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("caregiverSignature", signature);
        editor.apply();
    }

    public String getEncodedCaregiverSignatureImage() {
        return sharedPref.getString("caregiverSignature", defaultString);
    }

    /**
     * A null ID is stored as -1, the same value getServiceID reads as no ID.
     */
    public void setServiceID(Integer nID) {
        SharedPreferences.Editor editor = sharedPref.edit();
        int store = nID != null ? nID : -1;
        editor.putInt("serviceID", store);
        editor.apply();
    }

    public Integer getServiceID() {
        // -1 stands for no ID, so a stored -1 and an absent key both come back as null.
        Integer result = sharedPref.getInt("serviceID", -1);
        return result == -1 ? null : result;
    }

    /**
     * Only builds the timer; the caller must start it, and the context must stay usable for
     * building the notification when the timer ends eight minutes later.
     */
    public void initWarningTimer(Context context) {
        warningTimer = new CountDownTimer(countMilliseconds * countSeconds * countBigMinutes, countInterval) {
            public void onTick(long millisUntilFinished) {}

            public void onFinish() {
                Log.d(TAG, countBigMinutes + " minute timer done");
                // The two-minute timer is built and started only once the eight-minute one ends,
                // so the two run one after the other, ten minutes in all.
                initLateWarningTimer();
                lateWarningTimer.start();

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                // Notification channels exist only from API 26; creating a channel whose ID
                // already exists does not add a second one.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    NotificationChannel androidChannel = new NotificationChannel(nChannelID,
                            nChannelName, NotificationManager.IMPORTANCE_DEFAULT);
                    // Sets whether notifications posted to this channel should display notification lights
                    androidChannel.enableLights(true);
                    // Sets the notification light color for notifications posted to this
                    // channel, if the device supports this feature.
                    androidChannel.setLightColor(Color.BLUE);
                    // Sets whether notification posted to this channel should vibrate.
                    androidChannel.enableVibration(true);
                    mNotificationManager.createNotificationChannel(androidChannel);
                }

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, nChannelID)
                        .setSmallIcon(R.mipmap.fl_leaf)
                        .setColor(ContextCompat.getColor(context, R.color.main_green))
                        .setContentTitle(nMessage)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT);

                // A fixed ID of 1 means a later warning replaces the one already shown instead of
                // adding another.
                mNotificationManager.notify(1, mBuilder.build());

            }
        };
    }

    /**
     * Its onFinish only logs, so the two-minute period raises no notification of its own.
     */
    public void initLateWarningTimer() {
        lateWarningTimer = new CountDownTimer(countMilliseconds * countSeconds * countSmallMinutes, countInterval) {
            public void onTick(long millisUntilFinished) {}

            public void onFinish() {
                Log.d(TAG, countSmallMinutes + " minute timer done");
            }
        };
    }

    /**
     * Unlike the warning timer this one starts at once; each call builds a new timer and replaces
     * the field's reference.
     */
    public void initAvailabilityTimer(long timerMilliseconds) {
        availabilityTimer = new CountDownTimer(timerMilliseconds, countInterval) {

            public void onTick(long millisUntilFinished) {}

            // postValue is used because it may be called from any thread, and observers receive
            // true once the time is up.
            public void onFinish() { availabilityTimeout.postValue(true);}
        }.start();
    }

    /**
     * The value is kept as a string exactly as given and is not checked or parsed here.
     */
    public void setStartTime(String nTimeMillis) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("startcountdown", nTimeMillis);
        editor.apply();

    }

    public String getStartTime() {
        return sharedPref.getString("startcountdown", defaultString);
    }

    public void saveFCMToken(String fcmToken) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("fcm_token", fcmToken);
        editor.apply();
    }

    public String getFCMToken() {
        return sharedPref.getString("fcm_token", defaultString);
    }

    /**
     * Relies on getCovidAnswers never returning null, so the first answer starts a new list.
     */
    public void addCovidAnswer(CovidAnswer ans) {
        ArrayList<CovidAnswer> currentAnswers = getCovidAnswers();
        currentAnswers.add(ans);
        saveCovidAnswers(currentAnswers);
    }

    public void saveCovidAnswers(ArrayList<CovidAnswer> answers) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("covid", gson.toJson(answers));
        editor.apply();
    }

    public ArrayList<CovidAnswer> getCovidAnswers() {
        String jsonAnswers = sharedPref.getString("covid", defaultString);

        // "null" is what Gson writes when a null list is saved, so it is read back as an empty
        // list like an absent key.
        if (jsonAnswers.isEmpty() || jsonAnswers.equalsIgnoreCase("null")) {
            return new ArrayList<>();
        } else {
            Type type = new TypeToken<ArrayList<CovidAnswer>>() { }.getType();
            return gson.fromJson(jsonAnswers, type);
        }
    }

    /**
     * Stored through Utils.storeDouble, so it must be read with Utils.retrieveDouble as
     * getCovidTemperature does; with nothing stored it returns 0.
     */
    public void saveCovidTemperature(double temp) {
        SharedPreferences.Editor editor = sharedPref.edit();
        Utils.storeDouble(editor, "covid_temp", temp).apply();
    }

    public double getCovidTemperature() {
        return Utils.retrieveDouble(sharedPref, "covid_temp", defaultDouble);
    }

    /**
     * The starting point falls back to 0.0, not Constants.NO_LOCATION as the current location
     * does, so an unset start reads as coordinates 0, 0.
     */
    public Double getStartingLat() {
        return Utils.retrieveDouble(sharedPref, "startLat", 0.0);
    }

    public Double getStartingLng() {
        return Utils.retrieveDouble(sharedPref, "startLng", 0.0);
    }

    public void setStartingLat(double latitude) {
        SharedPreferences.Editor editor = sharedPref.edit();
        Utils.storeDouble(editor, "startLat", latitude).apply();
    }

    public void setStartingLng(double longitude) {
        SharedPreferences.Editor editor = sharedPref.edit();
        Utils.storeDouble(editor, "startLng", longitude).apply();
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }

    public RestClient getRest() {
        return rest;
    }

    public HttpLoggingInterceptor getLogging() {
        return logging;
    }

    /**
     * The client given to Retrofit was already built from this builder in onCreate, so later
     * changes to it reach only clients built afterwards.
     */
    public OkHttpClient.Builder getHttpClient() {
        return httpClient;
    }

    /**
     * Shows the offline buttons only when the device is offline and the stored login allows
     * offline mode; with no stored login they stay hidden.
     */
    public int showOfflineButtons() {
        boolean connected = getConnectionState();
        if (connected) {
            return View.GONE;
        } else if (!connected && getLoginResponse() != null && getLoginResponse().hasOfflineMode()) {
            return View.VISIBLE;
        } else {
            return View.GONE;
        }
    }

    /**
     * Visible only when the stored login allows offline mode, the device is online, the current
     * employee has queued batches, and offlineArrival is false; any other case hides it.
     */
    public int showSendData(boolean offlineArrival) {
        if (getLoginResponse() == null || !getLoginResponse().hasOfflineMode()) {
            return View.GONE;
        } else if (getLoginResponse() != null && getLoginResponse().hasOfflineMode() && getConnectionState() && getOfflineActions() != null && getOfflineActions().size() > 0 && !offlineArrival) {
            return View.VISIBLE;
        } else {
            return View.GONE;
        }
    }

    /**
     * Defaults to false when the key has never been set.
     */
    public boolean getListToMiles() {
        return sharedPref.getBoolean("ltm", false);
    }

    public void setListToMiles(boolean nListToMiles) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("ltm", nListToMiles);
        editor.apply();
    }
}
