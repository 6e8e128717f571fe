/*
 * Tests clock-ins made offline: they are queued in order for the logged-in employee, kept apart
 * per employee, and later sent from the Send Data screen, which posts each one and removes it from
 * the queue. The helpers queue two actions while offline, and send the oldest one for a chosen
 * client once back online. The departure tests check which of the activities and miles screens
 * each client's settings make the app show or skip. The NEAR_ANN and NEAR_CORA fixes choose the
 * place, and so which client rows the Send Data flow lists.
 */
package com.valrario.spectrum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.valrario.spectrum.activities.SelectActionActivity;
import com.valrario.spectrum.activities_offline.OfflineSelectActionActivity;
import com.valrario.spectrum.activities_send_data.OfflineActivitiesActivity;
import com.valrario.spectrum.activities_send_data.OfflineClientsActivity;
import com.valrario.spectrum.activities_send_data.OfflineMilesActivity;
import com.valrario.spectrum.activities_send_data.SendDataActivity;
import com.valrario.spectrum.models.offline_actions.OfflineBatch;
import com.valrario.spectrum.tools.Constants;

import org.junit.Test;

import java.util.List;

public class OfflineTest extends AppTest {

    /** Queues an arrival and a departure through the Offline button, in that order. */
    private SelectActionActivity queueBoth(double[] point, int firstButton, int secondButton) {
        // The fix is set before going offline, so both queued actions carry that position.
        SelectActionActivity main = login("carla@example.com", "1111");
        fix(main, point);
        offline();
        for (int button : new int[]{firstButton, secondButton}) {
            // The Offline screen is reopened from the main screen for each action, because
            // choosing one closes it.
            click(main, R.id.btnOfflineAction);
            click(next(OfflineSelectActionActivity.class), button);
        }
        online();
        return main;
    }

    /** Back online: Offline, Send Data, the first queued clock-in, then the client at that row. */
    private void sendFirst(SelectActionActivity main, int clientRow) {
        click(main, R.id.btnOfflineAction);
        OfflineSelectActionActivity offline = next(OfflineSelectActionActivity.class);
        assertEquals(View.VISIBLE, offline.findViewById(R.id.btnSendData).getVisibility());
        click(offline, R.id.btnSendData);
        SendDataActivity sendData = next(SendDataActivity.class);
        // Row 0 of rvClockins is the oldest queued action, since the queue keeps the order of
        // queuing.
        recyclerRow(sendData, R.id.rvClockins, 0).performClick();
        OfflineClientsActivity clients = next(OfflineClientsActivity.class);
        recyclerRow(clients, R.id.rvClients, clientRow).performClick();
        // idle lets the client tap's work run before the caller waits for the next screen.
        idle();
    }

    @Test
    public void offlineClockInsAreQueuedForThisEmployee() {
        SelectActionActivity main = login("carla@example.com", "1111");
        fix(main, NEAR_ANN);
        offline();
        // A departure tapped while offline is answered with an offer of an offline clock-in.
        click(main, R.id.btnDepart);
        assertEquals("Would you like to do an offline clock-in?", dialogMessage());
        yes();
        OfflineSelectActionActivity offline = next(OfflineSelectActionActivity.class);
        // Send Data stays hidden while the device is offline.
        assertEquals(View.GONE, offline.findViewById(R.id.btnSendData).getVisibility());
        click(offline, R.id.btnOfflineDepart);

        click(main, R.id.btnOfflineAction);
        click(next(OfflineSelectActionActivity.class), R.id.btnOfflineArrive);

        List<OfflineBatch> queued = app.getOfflineActions();
        assertEquals(2, queued.size());
        // The queue keeps tap order: the departure from the dialog path first, then the arrival.
        assertEquals(Constants.DepartureOffline, queued.get(0).getType());
        assertEquals(Constants.ArrivalOffline, queued.get(1).getType());
        assertEquals(101, queued.get(1).getEmployeeID());
        // A delta of 0 requires the stored latitude to equal the fix exactly.
        assertEquals(NEAR_ANN[0], queued.get(1).getLatitude(), 0);
    }

    @Test
    public void employeesSharingTheDeviceKeepTheirOwnQueues() {
        SelectActionActivity carla = login("carla@example.com", "1111");
        offline();
        click(carla, R.id.btnOfflineAction);
        click(next(OfflineSelectActionActivity.class), R.id.btnOfflineDepart);
        online();

        SelectActionActivity eve = login("eve@example.com", "4444");
        offline();
        click(eve, R.id.btnOfflineAction);
        click(next(OfflineSelectActionActivity.class), R.id.btnOfflineArrive);
        // The second account sees only its own entry, not the first account's departure.
        assertEquals(1, app.getOfflineActions().size());
        online();

        login("carla@example.com", "1111");
        List<OfflineBatch> queued = app.getOfflineActions();
        // Logging the first account back in shows its single departure again.
        assertEquals(1, queued.size());
        assertEquals(Constants.DepartureOffline, queued.get(0).getType());
    }

    @Test
    public void sentClockInsArePostedAndLeaveTheQueue() {
        SelectActionActivity main = queueBoth(NEAR_ANN, R.id.btnOfflineArrive, R.id.btnOfflineDepart);
        // The departure's dataID is noted to prove that sending the arrival removes only the
        // arrival.
        int departureId = app.getOfflineActions().get(1).getDataID();

        sendFirst(main, 0);
        // After the post the app goes back to a main screen, which the next round starts from.
        main = next(SelectActionActivity.class);
        JsonObject arrival = server.received("api/caregiver/arrival").get(0);
        // Client row 0 near this fix posts as ClientID 201.
        assertEquals(201, arrival.get("ClientID").getAsInt());
        assertTrue(arrival.has("ArrivalTime"));
        assertEquals(1, app.getOfflineActions().size());
        assertEquals(departureId, app.getOfflineActions().get(0).getDataID());

        sendFirst(main, 0);
        // Ticking activity row 1 ends up as MenuOptions "2" in the departure post, and the miles
        // screen follows.
        tick(next(OfflineActivitiesActivity.class), 1);
        OfflineMilesActivity miles = next(OfflineMilesActivity.class);
        type(miles, R.id.etMileEntry, "7");
        click(miles, R.id.btnContinue);
        next(SelectActionActivity.class);

        JsonObject departure = server.received("api/caregiver/departure").get(0);
        assertEquals(201, departure.get("ClientID").getAsInt());
        // Milage is the key the post uses, and the value "7" is sent as typed.
        assertEquals("7", departure.get("Milage").getAsString());
        assertEquals("2", departure.get("MenuOptions").getAsString());
        assertTrue(app.getOfflineActions().isEmpty());
    }

    @Test
    public void offlineDeparturesSkipWhatTheClientDoesNotNeed() {
        SelectActionActivity main = queueBoth(NEAR_CORA, R.id.btnOfflineDepart, R.id.btnOfflineDepart);

        // Cora Lee has no options: posted at once.
        sendFirst(main, 0);
        // The activities screen opens and moves on by itself, without any tap.
        next(OfflineActivitiesActivity.class);
        main = next(SelectActionActivity.class);
        assertEquals(203, server.received("api/caregiver/departure").get(0).get("ClientID").getAsInt());

        // Dan Moore has only the miles and notes flags: straight to the miles screen.
        sendFirst(main, 1);
        next(OfflineActivitiesActivity.class);
        OfflineMilesActivity miles = next(OfflineMilesActivity.class);
        // The notes field shows because this client needs notes; Continue with an empty mileage
        // still posts.
        assertEquals(View.VISIBLE, miles.findViewById(R.id.etNotes).getVisibility());
        click(miles, R.id.btnContinue);
        next(SelectActionActivity.class);
        assertEquals(204, server.received("api/caregiver/departure").get(1).get("ClientID").getAsInt());
        assertTrue(app.getOfflineActions().isEmpty());
    }

    @Test
    public void whatOneClientNeedsIsNotAskedForTheNext() {
        SelectActionActivity main = queueBoth(NEAR_ANN, R.id.btnOfflineDepart, R.id.btnOfflineDepart);

        // Ann Smith needs miles and notes; a lone decimal point is no mileage.
        sendFirst(main, 0);
        tick(next(OfflineActivitiesActivity.class), 0);
        OfflineMilesActivity miles = next(OfflineMilesActivity.class);
        // A lone "." must be posted as mileage "0", not rejected.
        type(miles, R.id.etMileEntry, ".");
        click(miles, R.id.btnContinue);
        main = next(SelectActionActivity.class);
        assertEquals("0", server.received("api/caregiver/departure").get(0).get("Milage").getAsString());

        // Bob Jones needs neither: posted as soon as an activity is picked.
        sendFirst(main, 1);
        // After the activity pick, the miles screen opens and moves on by itself for this client.
        tick(next(OfflineActivitiesActivity.class), 0);
        next(OfflineMilesActivity.class);
        next(SelectActionActivity.class);
        assertEquals(202, server.received("api/caregiver/departure").get(1).get("ClientID").getAsInt());
    }

    /** Ticks the activity at that row and continues. */
    private static void tick(OfflineActivitiesActivity activities, int position) {
        ListView list = activities.findViewById(R.id.lvActivities);
        await(() -> list.getAdapter());
        ((CheckBox) list.getAdapter().getView(position, null, list).findViewById(R.id.checkBox)).setChecked(true);
        click(activities, R.id.btnContinue);
    }
}
