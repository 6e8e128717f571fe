/*
 * Tests arrivals end to end. A test logs in, sets a location fix, taps Arrive, and then works
 * through the optional screening dialogs, the client list, the notes screen and the finalized
 * screen. The requests recorded by the server back each check: posted ids and coordinates,
 * screening answers, notes reads and messages to the office. The tests for progress and for
 * failures rely on the base class's waiting and answer-holding helpers.
 */
package com.valrario.spectrum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valrario.spectrum.activities.ArrivalActivity;
import com.valrario.spectrum.activities.ArrivalFinalizedActivity;
import com.valrario.spectrum.activities.ArrivalNotesActivity;
import com.valrario.spectrum.activities.SelectActionActivity;

import org.junit.Test;

public class ArrivalTest extends AppTest {

    /** Picks Ann Smith on the arrival list and reads her notes, which lets the arrival go on. */
    private void arriveAtAnn(ArrivalActivity arrival, String myName) {
        // The first row shows the nearest client, whose notes the next screen lists.
        assertEquals("Ann Smith", rowText(arrival, R.id.lvResidents, 0, R.id.btnResident));
        pickRow(arrival, R.id.lvResidents, 0);
        ArrivalNotesActivity notes = next(ArrivalNotesActivity.class);
        assertEquals("Gate code is 4521.", rowText(notes, R.id.lvNotes, 0, R.id.tvBody));
        assertEquals("Sam Porter", rowText(notes, R.id.lvNotes, 1, R.id.tvName));
        // Waits for two read posts, one for each note listed; a false result keeps await waiting.
        await(() -> server.received("api/notes/client/read").size() == 2);
        // The reads carry the logged-in caregiver's full name, not the note author's.
        assertEquals(myName, server.received("api/notes/client/read").get(0).get("CGName").getAsString());
        click(notes, R.id.btnContinue);
        // The notes screen was started for a result; the arrival goes on only once that result is
        // handed back.
        returnResult(arrival, notes);
    }

    @Test
    public void arrivesAtAClientNearTheFix() {
        SelectActionActivity main = login("noah@example.com", "3333");
        fix(main, NEAR_ANN);
        click(main, R.id.btnArrive);
        ArrivalActivity arrival = next(ArrivalActivity.class);
        // Two clients lie near this fix.
        assertEquals(2, rows(arrival.findViewById(R.id.lvResidents)));

        arriveAtAnn(arrival, "Noah Reed");

        ArrivalFinalizedActivity done = next(ArrivalFinalizedActivity.class);
        assertEquals("Ann Smith", text(done, R.id.tvName));
        assertEquals("12 Oak St", text(done, R.id.tvStreet));
        assertEquals("Springfield IL 62701", text(done, R.id.tvCityState));
        JsonObject posted = server.received("api/caregiver/arrival").get(0);
        // The client id of the first row and the employee id of the logged-in caregiver are the
        // values the server holds for them.
        assertEquals(201, posted.get("ClientID").getAsInt());
        assertEquals(103, posted.get("EmployeeID").getAsInt());
        // The latitude is the fix unchanged, so a delta of 0.
        assertEquals(NEAR_ANN[0], posted.get("Latitude").getAsDouble(), 0);
    }

    @Test
    public void withoutAFixNoClientsAreLookedUp() {
        SelectActionActivity main = login("noah@example.com", "3333");
        click(main, R.id.btnArrive);

        // With no fix, no client lookup is made and only the location dialog shows.
        assertTrue(dialogMessage().startsWith("Unable to get your location."));
        noActivityStarted();
    }

    @Test
    public void screeningAnsweredNoGoesOnAndSendsTheAnswers() {
        SelectActionActivity main = login("carla@example.com", "1111");
        fix(main, NEAR_ANN);
        click(main, R.id.btnArrive);
        // This login gets a screening of three yes/no questions before the client list, and each
        // question is answered with the negative button.
        for (int question = 1; question <= 3; question++) {
            answer(DialogInterface.BUTTON_NEGATIVE);
        }
        ((EditText) dialog().findViewById(R.id.etTemperature)).setText("98.6");
        yes();

        arriveAtAnn(next(ArrivalActivity.class), "Carla Diaz");

        next(ArrivalFinalizedActivity.class);
        // The screening answers are posted as one request holding all the answers and the
        // temperature.
        JsonObject screening = server.received("api/caregiver/arrival/questions").get(0);
        JsonArray answers = screening.getAsJsonArray("Answers");
        assertEquals(3, answers.size());
        for (int i = 0; i < 3; i++) {
            assertFalse(answers.get(i).getAsJsonObject().get("AnswerYes").getAsBoolean());
        }
        assertEquals(98.6, screening.get("Temperature").getAsDouble(), 0.001);
        // Exactly one arrival post follows the screening.
        assertEquals(1, server.received("api/caregiver/arrival").size());
    }

    @Test
    public void theScreeningAndArrivalPostsEachShowProgressUntilAnswered() {
        SelectActionActivity main = login("carla@example.com", "1111");
        fix(main, NEAR_ANN);
        // Waits for the message counts loaded at login, so that onTheNextAnswer can't take their
        // answer for one of the posts below.
        await(() -> app.getMessageCounts());
        click(main, R.id.btnArrive);
        for (int question = 1; question <= 3; question++) {
            answer(DialogInterface.BUTTON_NEGATIVE);
        }
        // No number: taken as no temperature, as an empty field is.
        ((EditText) dialog().findViewById(R.id.etTemperature)).setText(".");
        yes();
        ArrivalActivity arrival = next(ArrivalActivity.class);

        // Bob Jones has no notes, so the notes' answer posts the screening answers, and theirs
        // posts the arrival.
        holdingAnswers(() -> pickRow(arrival, R.id.lvResidents, 1));
        // The first check comes after the notes answer, while the screening post is pending; the
        // second comes after the screening answer, while the arrival post is pending.
        onTheNextAnswer(() -> assertTrue(progressShows()));
        onTheNextAnswer(() -> assertTrue(progressShows()));

        assertEquals("Bob Jones", text(next(ArrivalFinalizedActivity.class), R.id.tvName));
        // The "." typed above reaches the server as 0.
        assertEquals(0, server.received("api/caregiver/arrival/questions").get(0).get("Temperature").getAsDouble(), 0);
    }

    @Test
    public void aYesInTheScreeningStopsTheArrival() {
        SelectActionActivity main = login("carla@example.com", "1111");
        fix(main, NEAR_ANN);
        click(main, R.id.btnArrive);
        answer(DialogInterface.BUTTON_NEGATIVE);
        // A yes to the second question stops the screening, and the dialog shows
        // covid_response_two.
        answer(DialogInterface.BUTTON_POSITIVE);

        assertEquals(main.getString(R.string.covid_response_two), dialogMessage());
        yes();
        await(() -> server.received("api/caregiver/arrival/questions").size() == 1);
        JsonArray answers = server.received("api/caregiver/arrival/questions").get(0).getAsJsonArray("Answers");
        // Question ids are sent as strings, and the second answer carries id "2" with AnswerYes
        // true.
        assertEquals("2", answers.get(1).getAsJsonObject().get("QuestionId").getAsString());
        assertTrue(answers.get(1).getAsJsonObject().get("AnswerYes").getAsBoolean());
        noActivityStarted();
        // A screening with a yes answer is still posted, but no arrival is.
        assertTrue(server.received("api/caregiver/arrival").isEmpty());
    }

    @Test
    public void missingClientsSendTheCoordinatesToTheOffice() {
        SelectActionActivity main = login("noah@example.com", "3333");
        // With no client near the fix, the app offers to send the coordinates to the office.
        fix(main, NOBODY);
        click(main, R.id.btnArrive);
        assertEquals("Do you want to send your coordinates to the office?", dialogMessage());
        yes();
        assertEquals("Coordinates Sent To Office", dialogMessage());
        yes();

        fix(main, NEAR_ANN);
        click(main, R.id.btnArrive);
        ArrivalActivity arrival = next(ArrivalActivity.class);
        // The same message goes out when a client list is shown but the caregiver says theirs is
        // missing.
        click(arrival, R.id.btnClientNotListed);
        yes();
        assertEquals("Coordinates Sent To Office", dialogMessage());

        // The message holds the latitude and longitude as the fix gave them; messages are indexed
        // in the order the server received them.
        assertEquals("No clients found at coordinates: 40.5, -88.9",
                server.received("api/caregiver/messages/caregiver/send").get(0).get("Message").getAsString());
        assertEquals("No clients found at coordinates: 39.7991, -89.6441",
                server.received("api/caregiver/messages/caregiver/send").get(1).get("Message").getAsString());
    }
}
