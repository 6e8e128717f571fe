/*
 * Receives push traffic. A new token is handed to the application object. Each incoming message
 * updates the unread badge LiveData and shows a single high-priority notification that opens
 * messaging when the user is logged in and login otherwise. It then asynchronously refreshes
 * per-sender counts from the server. Intents delivered with extras are rebuilt into a
 * RemoteMessage and sent down the same path. The SpectrumApplication instance is the shared state:
 * it supplies login data and the REST client and receives the token, badge and counts.
 */
package com.valrario.spectrum.tools;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.valrario.spectrum.R;
import com.valrario.spectrum.activities.LoginActivity;
import com.valrario.spectrum.activities.MessagingActivity;
import com.valrario.spectrum.models.responses.messages.GetCountsResponse;
import com.valrario.spectrum.retrofit.ErrorUtils;
import com.valrario.spectrum.retrofit.ResponseCarrier;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static String TAG = "FirebaseMessaging";
    /**
     * Assigned from the application context at the start of onNewToken and onMessageReceived.
     * sendNotification and getMessageCounts read it without assigning it, so they rely on one of
     * those having run first.
     */
    SpectrumApplication mApplication;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        mApplication = (SpectrumApplication) getApplicationContext();
        Log.d(TAG, "Got a FB token: " + token);
        saveTokenToPrefs(token);

    }

    private void saveTokenToPrefs(String token) {
        mApplication.saveFCMToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        mApplication = (SpectrumApplication) getApplicationContext();
        String body = "You have a new message";
        int badge = 0;

        // With no data, the default text and a badge of 0 are used. With data, a missing "body"
        // keeps the default text, and a missing or non-numeric "badge" keeps the badge of 0.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            if (remoteMessage.getData().get("body") != null) {
                body = remoteMessage.getData().get("body");
            }
            try {
                badge = Integer.parseInt(remoteMessage.getData().get("badge"));
            } catch (NumberFormatException e) {
                Log.d(TAG, "No numeric badge: " + remoteMessage.getData().get("badge"));
            }
        }

        // Uses postValue rather than setValue because this callback can run off the main thread.
        // The badge is posted before the notification is shown and before the counts request
        // starts.
        mApplication.mNewMessageCount.postValue(badge);
        sendNotification(body, badge);
        getMessageCounts();
    }

    private void sendNotification(String body, int badgeCount) {

        Intent intent;
        // Logged-in users land on MessagingActivity and others on LoginActivity; CLEAR_TOP reuses
        // a running instance of that activity by closing the activities above it.
        if (mApplication.isLoggedIn()) {
            intent = new Intent(this, MessagingActivity.class);
        } else {
            intent = new Intent(this, LoginActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT means the intent can be sent only once; FLAG_IMMUTABLE
        // keeps the receiving side from filling in the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent , PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);

        String channelId = getString(R.string.notif_channel_id);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.fl_leaf)
                        .setColor(ContextCompat.getColor(getApplicationContext(), R.color.main_green))
                        .setContentTitle(body)
                        .setAutoCancel(true)
                        .setNumber(badgeCount)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Re-creating an existing channel does not change its importance; only the name is
        // updated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getResources().getString(R.string.notif_channel_name);

            // On Android 8 and later the channel's IMPORTANCE_HIGH governs the alert and the
            // builder's priority is ignored; below that, the builder's PRIORITY_HIGH applies.
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A fixed ID means each new message replaces the previous notification instead of adding
        // another; setNumber carries the badge count.
        notificationManager.notify(1 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Needs a login response on the application, which supplies the customer ID, pin, name and
     * messaging type. Only CAREGIVER selects the caregiver counts endpoint; any other value, such
     * as SUPERVISOR or CAREGIVER_NO_MESSAGE, goes to the supervisor one. The day_count resource
     * sets NumberOfDays.
     */
    public void getMessageCounts() {
        int customerID = mApplication.getLoginResponse().getCustomerID();
        String pin = mApplication.getLoginResponse().getPassword();
        int days = getResources().getInteger(R.integer.day_count);
        String myName = mApplication.getLoginResponse().getMyName();
        Call<ResponseBody> call;
        if (mApplication.getLoginResponse().getMessaging() == UserTypeConstants.CAREGIVER)
            call = mApplication.getRest().getCaregiverCounts(customerID, pin, days, myName);
        else
            call = mApplication.getRest().getSupervisorCounts(customerID, pin, days, myName);

        // The counts are stored on the application and posted to mLiveDataCounts only when the
        // HTTP status is successful and ErrorUtils.checkResponse reports success. Any other
        // outcome, including a network failure, leaves the previous counts in place.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    ResponseCarrier responseCarrier = ErrorUtils.checkResponse(response);

                    if (responseCarrier.isSuccess()) {
                        GetCountsResponse countsResponse = new Gson().fromJson(responseCarrier.getResponse(), GetCountsResponse.class);
                        mApplication.setMessageCounts(countsResponse);
                        mApplication.mLiveDataCounts.postValue(countsResponse);
                    }
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * Every intent with extras becomes a RemoteMessage. Any exception, such as a null extra value,
     * falls back to the base handling.
     */
    @Override
    public void handleIntent(Intent intent) {
        try {
            if (intent.getExtras() != null) {
                RemoteMessage.Builder builder = new RemoteMessage.Builder("MessageService");
                for (String key : intent.getExtras().keySet()) {
                    // Each extra is stored as its toString text, so an integer extra 3 under
                    // "badge" becomes "3", which the badge parsing in onMessageReceived accepts.
                    builder.addData(key, intent.getExtras().get(key).toString());
                }
                onMessageReceived(builder.build());
            } else {
                super.handleIntent(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            super.handleIntent(intent);
        }
    }
}
