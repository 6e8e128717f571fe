/*
 * Tests messaging: a supervisor opens a thread, marks it read, replies and writes to the on-call
 * person; a caregiver writes to the office; links in messages open; push messages notify and
 * refresh the counts; and a new push token goes out with the next login. The helpers open the
 * messaging screen from the main screen, wait for a message row by its text, and send through the
 * input field and send button. Server posts are read back from the inherited server by path.
 */
package com.valrario.spectrum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.valrario.spectrum.activities.MessagingActivity;
import com.valrario.spectrum.activities.SelectActionActivity;
import com.valrario.spectrum.adapters.MessagingAdapter;
import com.valrario.spectrum.tools.MyFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MessagingTest extends AppTest {

    /**
     * The counts must load before the tap, which is why it waits on getMessageCounts; settled then
     * lets the new screen finish its loading.
     */
    private MessagingActivity openMessaging(SelectActionActivity main) {
        await(() -> app.getMessageCounts());
        actionBar(main).findViewById(R.id.ivSettings).performClick();
        MessagingActivity messaging = next(MessagingActivity.class);
        settled();
        return messaging;
    }

    /** Waits for a message whose text holds the given words, and returns its row. */
    private static View message(Activity messaging, String words) {
        // The callback returns null while the list or its adapter is missing or no message
        // matches, so await keeps polling. A match is a substring of the notes, and the first such
        // row wins.
        return await(() -> {
            RecyclerView thread = messaging.findViewById(R.id.rvMessageThread);
            MessagingAdapter adapter = thread == null ? null : (MessagingAdapter) thread.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                if (adapter.getItem(i).getNotes().contains(words)) return recyclerRow(messaging, R.id.rvMessageThread, i);
            }
            return null;
        });
    }

    private static void send(Activity messaging, String text) {
        ((TextView) messaging.findViewById(R.id.etMessageInput)).setText(text);
        // The text is set before the click so the send handler reads it; an empty text gets a
        // toast instead of a post.
        click(messaging, R.id.btnSend);
    }

    private static String title(Activity activity) {
        return ((TextView) actionBar(activity).findViewById(R.id.tvABTitle)).getText().toString();
    }

    @Test
    public void supervisorReadsAThreadRepliesAndWritesToTheOnCall() {
        SelectActionActivity main = login("sam@example.com", "2222");
        TextView badge = actionBar(main).findViewById(R.id.tvBadge);
        // The badge shows only once the counts arrive; until then its text is not checked.
        await(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("2", badge.getText().toString());

        MessagingActivity messaging = openMessaging(main);
        // Row 1 of the counts list is the caregiver's thread; row 0 is used elsewhere for another
        // thread.
        View carla = recyclerRow(messaging, R.id.rvCounts, 1);
        assertEquals("Carla Diaz", text(carla, R.id.tvName));
        carla.performClick();
        idle();
        assertEquals("Carla Diaz", title(messaging));
        message(messaging, "Running 10 minutes late.");
        // Opening the thread posts exactly one read call, and it names message 2.
        await(() -> server.received("api/caregiver/messages/read").size() == 1);
        assertEquals(2, server.received("api/caregiver/messages/read").get(0).get("MessageID").getAsInt());
        TextView messagingBadge = actionBar(messaging).findViewById(R.id.tvBadge);
        // Reading one of the two unread messages drops the badge from 2 to 1.
        await(() -> "1".equals(messagingBadge.getText().toString()));

        send(messaging, "On my way");
        message(messaging, "On my way");
        JsonObject sent = server.received("api/caregiver/messages/supervisor/send").get(0);
        // A supervisor's reply carries the thread's caregiver, ID 101, as EmployeeID.
        assertEquals(101, sent.get("EmployeeID").getAsInt());

        // Back leaves the thread for the list within the same activity, so messaging stays in use.
        messaging.onBackPressed();
        click(messaging, R.id.fab);
        // The floating button opens the recipient list, and row 0 is the on-call caregiver.
        View onCall = recyclerRow(messaging, R.id.rvRecipients, 0);
        assertEquals("Carla Diaz", text(onCall, R.id.tvName));
        onCall.performClick();
        idle();
        send(messaging, "Can you cover Ann tonight?");
        message(messaging, "Can you cover Ann tonight?");
        // The second post also goes to 101, since the on-call recipient is the same caregiver.
        assertEquals(101, server.received("api/caregiver/messages/supervisor/send").get(1).get("EmployeeID").getAsInt());
    }

    @Test
    public void caregiverWritesToTheOffice() {
        MessagingActivity messaging = openMessaging(login("carla@example.com", "1111"));
        message(messaging, "Running 10 minutes late.");

        send(messaging, "");
        // get(0) below holds the later text, which shows that the empty send posted nothing.
        assertEquals("Please enter a message.", toast());
        send(messaging, "Arrived at Ann's");
        message(messaging, "Arrived at Ann's");
        JsonObject sent = server.received("api/caregiver/messages/caregiver/send").get(0);
        assertEquals(101, sent.get("EmployeeID").getAsInt());
        assertEquals("Arrived at Ann's", sent.get("Message").getAsString());
    }

    @Test
    public void linksInAMessageOpen() {
        MessagingActivity messaging = openMessaging(login("sam@example.com", "2222"));
        recyclerRow(messaging, R.id.rvCounts, 1).performClick();
        message(messaging, "visit-plan").findViewById(R.id.clMessageParent).performClick();
        // A message with a single link starts an ACTION_VIEW intent for it straight away.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://www.example.com/visit-plan", opened.getDataString());

        messaging.onBackPressed();
        recyclerRow(messaging, R.id.rvCounts, 0).performClick();
        message(messaging, "Done for today").findViewById(R.id.clMessageParent).performClick();
        LinearLayout sheet = messaging.findViewById(R.id.anchorView);
        assertEquals(View.VISIBLE, messaging.findViewById(R.id.anchorViewScroll).getVisibility());
        // A message with several links shows the anchorView sheet instead: child 0 plus one child
        // for each of the two links.
        assertEquals(3, sheet.getChildCount());
        assertEquals("https://example.com/a", ((TextView) sheet.getChildAt(1)).getText().toString());
        sheet.getChildAt(2).performClick();
        assertEquals("https://example.com/b", shadowOf(app).getNextStartedActivity().getDataString());
        // Tapping a link opens it and hides the sheet's scroll view again.
        assertEquals(View.GONE, messaging.findViewById(R.id.anchorViewScroll).getVisibility());
    }

    @Test
    public void pushMessagesNotifyAndRefreshTheCounts() {
        SelectActionActivity main = login("carla@example.com", "1111");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        await(() -> app.getMessageCounts());

        // handleIntent takes a push as an intent: the body extra becomes the notification title,
        // and the badge extra becomes the count.
        service.handleIntent(new Intent().putExtra("body", "New message from Sam").putExtra("badge", "3"));
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("New message from Sam", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MessagingActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // The counts are refreshed by the push; once they arrive, the badge reads the 3 from it.
        assertNotNull(await(() -> app.mLiveDataCounts.getValue()));
        assertEquals("3", ((TextView) actionBar(main).findViewById(R.id.tvBadge)).getText().toString());

        // A message without a badge is still shown.
        service.handleIntent(new Intent().putExtra("body", "No badge on this one"));
        // Index 0 holds the newest notification here, so this one must show even without a badge
        // extra.
        assertEquals("No badge on this one", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        // As after the app was restarted: the login is kept but nobody is logged in.
        app.setLoggedIn(false);
        service.handleIntent(new Intent().putExtra("body", "Another one").putExtra("badge", "4"));
        Notification later = shadowOf(notifications).getAllNotifications().get(0);
        // With nobody logged in, the notification opens the login screen instead of messaging.
        assertTrue(shadowOf(later.contentIntent).getSavedIntent().getComponent().getClassName().endsWith(".LoginActivity"));
    }

    @Test
    public void aNewTokenGoesWithTheNextLogin() {
        // The token is received before anyone logs in, so the app must keep it until the login
        // request.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-abc");
        login("carla@example.com", "1111");

        JsonObject sent = server.received("api/caregiver/login").get(0);
        assertEquals("token-abc", sent.get("DeviceID").getAsString());
        // The login post carries the token as DeviceID, along with DeviceType 4.
        assertEquals(4, sent.get("DeviceType").getAsInt());
    }
}
