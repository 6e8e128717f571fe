/*
 * Drives the on-call switch on the main screen against the test server and checks each outcome.
 * Turning it on posts the chosen hours with the hours key and shows when the period ends, and
 * turning it off posts once to the unavailable path and hides the banner. An offline or failed
 * attempt leaves the switch where it was. The first test moves both default time zones, java.util
 * and Joda, so they are saved when the test object is made and put back after each test.
 */
package com.valrario.spectrum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;

import com.google.gson.JsonObject;
import com.valrario.spectrum.activities.SelectActionActivity;

import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Test;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.TimeZone;

public class OnCallTest extends AppTest {

    /**
     * Chicago is always several hours off UTC, so a time shown without converting from UTC would
     * miss the expected value by hours.
     */
    private static final String ZONE = "America/Chicago";
    /**
     * JUnit 4 builds a new instance for each test method, so these fields hold the defaults as
     * they were before that test changed them.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final DateTimeZone jodaZone = DateTimeZone.getDefault();

    @After
    public void restoreZone() {
        // Joda keeps its own default zone apart from java.util's, so each one has to be restored
        // separately.
        TimeZone.setDefault(zone);
        DateTimeZone.setDefault(jodaZone);
    }

    @Test
    public void onCallIsPostedWithItsHoursAndShowsUntilWhen() {
        // The stand-in answers in UTC; the banner shows local time.
        TimeZone.setDefault(TimeZone.getTimeZone(ZONE));
        DateTimeZone.setDefault(DateTimeZone.forID(ZONE));
        SelectActionActivity main = login("sam@example.com", "2222");
        SwitchCompat available = main.findViewById(R.id.btnAvailable);
        View banner = main.findViewById(R.id.clOncallExpire);

        available.performClick();
        ((Spinner) dialog().findViewById(R.id.hoursSpinner)).setSelection(2);
        // The end is taken just before confirming, so the server's end time is the same or
        // slightly later. The check below therefore also accepts the next minute: an end at
        // 3:59:59.9 here and 4:00:00.1 there shows "4:00 PM".
        ZonedDateTime end = ZonedDateTime.now(ZoneId.of(ZONE)).plusHours(4);
        yes();
        await(() -> banner.getVisibility() == View.VISIBLE);
        JsonObject posted = server.received("api/availability/available").get(0);
        assertEquals(4, posted.get("Hours").getAsInt());
        assertEquals(main.getString(R.string.hoursKey), posted.get("Key").getAsString());
        // The pattern is checked with endsWith, so any text before the time in the banner is
        // ignored.
        DateTimeFormatter time = DateTimeFormatter.ofPattern("h:mm a", Locale.getDefault());
        String shown = text(main, R.id.tvOncallExpire);
        assertTrue(shown, shown.endsWith(time.format(end)) || shown.endsWith(time.format(end.plusMinutes(1))));
        assertTrue(available.isChecked());

        available.performClick();
        yes();
        await(() -> banner.getVisibility() == View.INVISIBLE);
        // Exactly one post means turning off sent a single request.
        assertEquals(1, server.received("api/availability/unavailable").size());

        offline();
        available.performClick();
        assertEquals("You are offline. Please try again when you have connectivity.", dialogMessage());
        assertFalse(available.isChecked());
        // The count is still 1, so the offline click was refused before any request was made.
        assertEquals(1, server.received("api/availability/available").size());
    }

    @Test
    public void availabilityThatCannotBeSentIsUndone() {
        SelectActionActivity main = login("sam@example.com", "2222");
        SwitchCompat available = main.findViewById(R.id.btnAvailable);
        serverDown();
        // With the server down, confirming must undo the switch and hide the progress view.
        available.performClick();
        yes();
        assertEquals("Turning on availability failed, please try again.", dialogMessage());
        assertFalse(available.isChecked());
        assertFalse(progressShows());
        yes();

        startStandIn();
        available.performClick();
        yes();
        await(() -> main.findViewById(R.id.clOncallExpire).getVisibility() == View.VISIBLE);
        // The server goes down again only after the banner shows, so the failed turn-off must
        // leave the switch checked.
        serverDown();
        available.performClick();
        yes();
        assertEquals("Turning off availability failed, please try again.", dialogMessage());
        assertTrue(available.isChecked());
        assertFalse(progressShows());
    }
}
