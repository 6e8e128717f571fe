/*
 * Tests login against the API the tests run with: a successful email and PIN login, PIN storage, a
 * rejected PIN, the buttons each account is shown, the list of saved logins, and leaving the main
 * screen with back. Each test reaches the app through the inherited launch and login helpers and
 * then reads views, app state or started intents.
 */
package com.valrario.spectrum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;

import com.valrario.spectrum.activities.LoginActivity;
import com.valrario.spectrum.activities.SelectActionActivity;
import com.valrario.spectrum.activities_offline.OfflineSelectActionActivity;

import org.junit.Test;

public class LoginTest extends AppTest {

    @Test
    public void logsInWithEmailAndPin() {
        SelectActionActivity main = login("carla@example.com", "1111");

        assertEquals("Valrario Home Care", text(main, R.id.tvCompany));
        // 101 is the employee ID the app holds for this account after login; the messaging and
        // offline tests expect it in their posts.
        assertEquals(101, app.getEmployeeID());
        assertTrue(app.isLoggedIn());
    }

    @Test
    public void thePinIsStoredOnlyEncrypted() {
        SelectActionActivity main = login("carla@example.com", "1111");
        // Queuing an offline departure makes the app keep the PIN for that action, so the scan
        // below runs after both the login and the queue have saved it.
        offline();
        click(main, R.id.btnOfflineAction);
        click(next(OfflineSelectActionActivity.class), R.id.btnOfflineDepart);

        // Every value in the Prefs file is checked. A string that contains the PIN fails with that
        // value as the message, and values that are not strings pass.
        for (Object value : app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getAll().values()) {
            assertFalse(String.valueOf(value), value instanceof String && ((String) value).contains("1111"));
        }
        // The getters must still return the plain PIN, so whatever is stored has to read back as
        // 1111.
        assertEquals("1111", app.getPassword());
        assertEquals("1111", app.getOfflineActions().get(0).getPin());

        // A PIN stored in plain text before this still reads.
        app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("password", "2222").commit();
        // getPassword has to accept a value that does not decode and return it as stored.
        assertEquals("2222", app.getPassword());
    }

    @Test
    public void wrongPinShowsTheServersMessageAndStays() {
        Activity login = launch();
        type(login, R.id.etEmail, "carla@example.com");
        type(login, R.id.etPin, "9999");
        click(login, R.id.btnLogin);

        assertEquals("Invalid email or PIN.", dialogMessage());
        // A rejected login must not open any screen; the server's message is shown in a dialog
        // instead.
        noActivityStarted();
        assertFalse(app.isLoggedIn());
    }

    @Test
    public void eachEmployeeGetsTheirButtons() {
        // Each login replaces the previous session, so the three accounts are checked one after
        // another on fresh main screens.
        SelectActionActivity carla = login("carla@example.com", "1111");
        assertEquals(View.VISIBLE, carla.findViewById(R.id.btnOfflineAction).getVisibility());
        assertEquals(View.VISIBLE, carla.findViewById(R.id.btnPortal).getVisibility());
        assertTrue(((SwitchCompat) carla.findViewById(R.id.btnAvailable)).isChecked());
        assertEquals(View.VISIBLE, carla.findViewById(R.id.clOncallExpire).getVisibility());
        assertEquals(View.VISIBLE, actionBar(carla).findViewById(R.id.ivSettings).getVisibility());

        SelectActionActivity sam = login("sam@example.com", "2222");
        assertEquals(View.GONE, sam.findViewById(R.id.btnOfflineAction).getVisibility());
        assertEquals(View.VISIBLE, sam.findViewById(R.id.btnAvailable).getVisibility());
        assertFalse(((SwitchCompat) sam.findViewById(R.id.btnAvailable)).isChecked());
        // INVISIBLE keeps the view's space in the layout, while GONE removes it; the test holds
        // each account to the exact one.
        assertEquals(View.INVISIBLE, sam.findViewById(R.id.clOncallExpire).getVisibility());

        SelectActionActivity noah = login("noah@example.com", "3333");
        assertEquals(View.GONE, noah.findViewById(R.id.btnPortal).getVisibility());
        assertEquals(View.INVISIBLE, noah.findViewById(R.id.btnAvailable).getVisibility());
        assertEquals(View.INVISIBLE, actionBar(noah).findViewById(R.id.ivSettings).getVisibility());
    }

    @Test
    public void savedLoginsFillTheFieldsAndCanBeRemoved() {
        login("carla@example.com", "1111");
        login("sam@example.com", "2222");

        Activity login = launch();
        ListView saved = login.findViewById(R.id.lvSavedLogins);
        // Each of the two successful logins left one saved entry.
        assertEquals(2, rows(saved));
        // Row 0 is the first account saved; picking it fills both email and PIN.
        pickRow(login, R.id.lvSavedLogins, 0);
        assertEquals("carla@example.com", text(login, R.id.etEmail));
        assertEquals("1111", text(login, R.id.etPin));

        // The long-click listener is called directly with a null view. Removing row 0 leaves the
        // other account as row 0, and its details fill the fields.
        saved.getOnItemLongClickListener().onItemLongClick(saved, null, 0, 0);
        assertEquals("sam@example.com", text(login, R.id.etEmail));
        assertEquals("2222", text(login, R.id.etPin));
        assertEquals(1, rows(saved));
    }

    @Test
    public void backOnTheMainScreenReturnsToLogin() {
        SelectActionActivity main = login("sam@example.com", "2222");
        // Back on the main screen starts the login screen with FLAG_ACTIVITY_CLEAR_TASK, so the
        // main screen does not stay below it.
        main.onBackPressed();

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
