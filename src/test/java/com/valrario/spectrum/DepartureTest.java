/*
 * Tests departures end to end. A test logs in, sets a fix, taps Depart, picks a client, and then
 * goes through whichever screens that client's options need: service types, a checklist of
 * activities, and miles, notes and signatures. The departure posts that the server records check
 * each path, including clients with nothing to pick. Other tests check the reminder notification
 * timed from the departure screen and the miles input filter.
 */
package com.valrario.spectrum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.valrario.spectrum.activities.DepartureActivity;
import com.valrario.spectrum.activities.DepartureActivityListActivity;
import com.valrario.spectrum.activities.DepartureFinalizedActivity;
import com.valrario.spectrum.activities.DepartureMileageNotesActivity;
import com.valrario.spectrum.activities.SecondaryMenuOptionsActivity;
import com.valrario.spectrum.activities.SelectActionActivity;
import com.valrario.spectrum.activities_send_data.OfflineMilesActivity;

import org.junit.Test;

import java.time.Duration;
import java.util.List;

public class DepartureTest extends AppTest {

    /**
     * Each call fixes the location first, so the client list matches point.
     */
    private DepartureActivity depart(SelectActionActivity main, double[] point) {
        fix(main, point);
        click(main, R.id.btnDepart);
        return next(DepartureActivity.class);
    }

    /**
     * The row comes from getView with no recycled view, so the tick counts only through what the
     * adapter's checkbox listener records.
     */
    private static void tick(Activity screen, int position) {
        ListView list = screen.findViewById(R.id.lvActivities);
        ((CheckBox) list.getAdapter().getView(position, null, list).findViewById(R.id.checkBox)).setChecked(true);
    }

    private static void sign(View pad) {
        long now = SystemClock.uptimeMillis();
        // Three points: a down, a move and an up. On SignatureView this gives one moveTo and one
        // lineTo, which is enough for a non-empty signature.
        int[][] stroke = {{20, 20}, {120, 90}, {220, 40}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < stroke.length; i++) {
            // All three events share one timestamp; dispatchTouchEvent sends them through the
            // view's normal touch handling.
            pad.dispatchTouchEvent(MotionEvent.obtain(now, now, actions[i], stroke[i][0], stroke[i][1], 0));
        }
    }

    private static int visibility(Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    /**
     * index is the order in which the server received departures in this test.
     */
    private JsonObject departure(int index) {
        return server.received("api/caregiver/departure").get(index);
    }

    @Test
    public void departsWithActivitiesMilesNotesAndSignature() {
        SelectActionActivity main = login("sam@example.com", "2222");
        DepartureActivity departure = depart(main, NEAR_ANN);
        // Opening the departure screen shows the ten-minute notice toast.
        assertEquals(main.getString(R.string.notif_ten_minute_notice), toast());
        pickRow(departure, R.id.lvResidents, 0);

        DepartureActivityListActivity list = next(DepartureActivityListActivity.class);
        assertEquals(3, rows(list.findViewById(R.id.lvActivities)));
        click(list, R.id.btnContinue);
        // Continuing with nothing ticked shows activities_error and stays on the screen.
        assertEquals(list.getString(R.string.activities_error), toast());
        noActivityStarted();
        tick(list, 0);
        click(list, R.id.btnContinue);

        DepartureMileageNotesActivity miles = next(DepartureMileageNotesActivity.class);
        assertEquals(View.VISIBLE, visibility(miles, R.id.etMileEntry));
        assertEquals(View.VISIBLE, visibility(miles, R.id.etNotes));
        assertEquals(View.VISIBLE, visibility(miles, R.id.llSignature));
        assertEquals(View.GONE, visibility(miles, R.id.llCaregiverSignature));
        // This client needs miles, notes and its own signature, so those are shown and the
        // caregiver signature is gone.
        type(miles, R.id.etMileEntry, "1200");
        type(miles, R.id.etNotes, "All good");
        click(miles, R.id.btnContinue);
        // A mileage of 1200 is refused with miles_error, while 12.5 gets past it to the signature
        // check.
        assertEquals(miles.getString(R.string.miles_error), toast());
        type(miles, R.id.etMileEntry, "12.5");
        click(miles, R.id.btnContinue);
        assertEquals(miles.getString(R.string.signature_error), toast());
        noActivityStarted();
        sign(miles.findViewById(R.id.signatureView));
        click(miles, R.id.btnContinue);

        DepartureFinalizedActivity done = next(DepartureFinalizedActivity.class);
        assertEquals("Ann Smith", text(done, R.id.tvName));
        JsonObject posted = departure(0);
        assertEquals(201, posted.get("ClientID").getAsInt());
        // The key is spelled "Milage" in the posted JSON, and the value is sent as the typed text.
        assertEquals("12.5", posted.get("Milage").getAsString());
        // MenuOptions carries the ticked activity as a string; ticking row 0 gives "1".
        assertEquals("1", posted.get("MenuOptions").getAsString());
        assertEquals("All good", posted.get("Notes").getAsString());
        assertFalse(posted.get("Signature").getAsString().isEmpty());
        // The hidden caregiver pad is posted as an empty string.
        assertEquals("", posted.get("CaregiverSignature").getAsString());
    }

    @Test
    public void serviceTypesComeFromThePickedOption() {
        SelectActionActivity main = login("sam@example.com", "2222");
        // The second client has service types, so a menu comes before the checklist.
        pickRow(depart(main, NEAR_ANN), R.id.lvResidents, 1);

        SecondaryMenuOptionsActivity menu = next(SecondaryMenuOptionsActivity.class);
        assertEquals(3, rows(menu.findViewById(R.id.lvServiceTypes)));
        pickRow(menu, R.id.lvServiceTypes, 0);
        DepartureActivityListActivity list = next(DepartureActivityListActivity.class);
        assertEquals(2, rows(list.findViewById(R.id.lvActivities)));
        tick(list, 1);
        click(list, R.id.btnContinue);

        DepartureMileageNotesActivity miles = next(DepartureMileageNotesActivity.class);
        assertEquals(View.GONE, visibility(miles, R.id.etNotes));
        assertEquals(View.GONE, visibility(miles, R.id.llSignature));
        assertEquals(View.VISIBLE, visibility(miles, R.id.llCaregiverSignature));
        type(miles, R.id.etMileEntry, "3");
        sign(miles.findViewById(R.id.caregiverSignatureView));
        click(miles, R.id.btnContinue);

        assertEquals("Bob Jones", text(next(DepartureFinalizedActivity.class), R.id.tvName));
        JsonObject posted = departure(0);
        // ServiceID is the first service type's id; MenuOptions "22" is the ticked second activity
        // of its list.
        assertEquals(10, posted.get("ServiceID").getAsInt());
        assertEquals("22", posted.get("MenuOptions").getAsString());
        assertFalse(posted.get("CaregiverSignature").getAsString().isEmpty());
    }

    @Test
    public void aServiceTypePickedBeforeLeavesNoRequirementBehind() {
        SelectActionActivity main = login("sam@example.com", "2222");
        pickRow(depart(main, NEAR_ANN), R.id.lvResidents, 1);
        SecondaryMenuOptionsActivity menu = next(SecondaryMenuOptionsActivity.class);
        // Personal care needs miles and the caregiver's signature; back, then Respite, which doesn't.
        pickRow(menu, R.id.lvServiceTypes, 0);
        next(DepartureActivityListActivity.class).finish();
        pickRow(menu, R.id.lvServiceTypes, 2);
        DepartureActivityListActivity list = next(DepartureActivityListActivity.class);
        tick(list, 0);
        click(list, R.id.btnContinue);

        DepartureMileageNotesActivity miles = next(DepartureMileageNotesActivity.class);
        assertEquals(View.GONE, visibility(miles, R.id.llCaregiverSignature));
        // Continuing here with no miles or signature entered still finalizes, because this type
        // asks for neither.
        assertEquals("Bob Jones", text(next(DepartureFinalizedActivity.class), R.id.tvName));
        assertEquals(12, departure(0).get("ServiceID").getAsInt());
    }

    @Test
    public void whatAClientDoesNotNeedIsSkipped() {
        SelectActionActivity main = login("sam@example.com", "2222");
        // Cora Lee has no options at all: the departure is posted at once, with no service.
        pickRow(depart(main, NEAR_CORA), R.id.lvResidents, 0);
        assertEquals("Cora Lee", text(next(DepartureFinalizedActivity.class), R.id.tvName));
        // With no service picked, ServiceID is left out of the JSON, and Milage defaults to "0".
        assertFalse(departure(0).has("ServiceID"));
        assertEquals("0", departure(0).get("Milage").getAsString());

        // Dan Moore has only the miles and notes flags: nothing to pick.
        pickRow(depart(main, NEAR_CORA), R.id.lvResidents, 1);
        DepartureMileageNotesActivity miles = next(DepartureMileageNotesActivity.class);
        assertEquals(View.VISIBLE, visibility(miles, R.id.etMileEntry));
        assertEquals(View.VISIBLE, visibility(miles, R.id.etNotes));
        assertEquals(View.GONE, visibility(miles, R.id.llSignature));
        // A lone decimal point is no mileage, as an empty field is.
        type(miles, R.id.etMileEntry, ".");
        click(miles, R.id.btnContinue);
        next(DepartureFinalizedActivity.class);
        assertEquals("0", departure(1).get("Milage").getAsString());

        // Bob's Homemaking has no service types: posted at once with that service.
        pickRow(depart(main, NEAR_ANN), R.id.lvResidents, 1);
        // The second service type has no activity list, so picking it posts the departure at once
        // with id 11.
        pickRow(next(SecondaryMenuOptionsActivity.class), R.id.lvServiceTypes, 1);
        assertEquals("Bob Jones", text(next(DepartureFinalizedActivity.class), R.id.tvName));
        assertEquals(11, departure(2).get("ServiceID").getAsInt());
    }

    @Test
    public void theReminderWarnsUnlessTheDepartureIsFinalized() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        SelectActionActivity main = login("sam@example.com", "2222");
        depart(main, NEAR_CORA);
        // Advancing the looper clock just past eight minutes runs the delayed reminder, which
        // posts one notification titled notif_two_minute_warning.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(8).plusSeconds(1));
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(main.getString(R.string.notif_two_minute_warning), posted.get(0).extras.getString(Notification.EXTRA_TITLE));

        // Cleared so that the second half counts only new notifications.
        notifications.cancelAll();
        pickRow(depart(main, NEAR_CORA), R.id.lvResidents, 0);
        next(DepartureFinalizedActivity.class);
        // After finalizing, nine minutes pass with no notification, so a finalized departure
        // cancels the reminder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void milesTakeDigitsAndTwoDecimalsAtMost() {
        EditText miles = new EditText(app);
        // The filter is tested alone on a plain EditText, one appended key at a time.
        miles.setFilters(new InputFilter[]{new OfflineMilesActivity.MilesValueFilter()});
        for (String key : new String[]{"1", "2", "-", "a", ".", "3", ".", "4", "5"}) {
            miles.append(key);
        }
        // Trace: "1" and "2" are kept, "-" and "a" are dropped, "." gives "12.", "3" gives "12.3",
        // the second "." is dropped, "4" gives "12.34", and "5" is dropped as a third decimal.
        assertEquals("12.34", miles.getText().toString());
    }
}
