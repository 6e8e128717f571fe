/*
 * A base class for Robolectric tests that drive the real activities against ApiStandIn. It runs
 * them the way Android joins them: launch resolves the launcher activity, next waits for each
 * started intent and builds it, and build keeps the running controllers in task. Because the
 * server answers on other threads, await and onTheNextAnswer pump the main looper until an answer
 * lands. holdingAnswers locks the server object so that a test can look at the in-between state,
 * such as a showing progress dialog. Helpers for network state, location fixes, dialogs, toasts
 * and list rows sit on top.
 */
package com.valrario.spectrum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.app.ProgressDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.valrario.spectrum.activities.SelectActionActivity;
import com.valrario.spectrum.tools.SpectrumApplication;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import androidkeystore.AndroidKeyStoreStandIn;
import apistandin.ApiStandIn;

/**
 * Runs the app as Android joins it, against the API stand-in: the launcher activity first, then
 * each activity that a screen starts, built from the intent it started.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** Next to Ann Smith and Bob Jones; Cora Lee and Dan Moore are further off. */
    protected static final double[] NEAR_ANN = {39.7991, -89.6441};
    /**
     * Coordinates near the second pair of clients; NOBODY is a point with no client nearby.
     */
    protected static final double[] NEAR_CORA = {39.6761, -89.7041};
    protected static final double[] NOBODY = {40.5, -88.9};

    /**
     * Static, so one server serves every test in the JVM; it is started again only after
     * serverDown has cleared it.
     */
    protected static ApiStandIn server;
    protected SpectrumApplication app;
    /**
     * The controllers built so far, in start order; build clears them when an intent carries
     * FLAG_ACTIVITY_CLEAR_TASK.
     */
    protected final List<ActivityController<? extends Activity>> task = new ArrayList<>();

    @Before
    public void startStandIn() {
        // Installed before each test, because the app's key storage depends on it.
        AndroidKeyStoreStandIn.install();
        if (server == null) {
            server = ApiStandIn.start(ApiStandIn.DEFAULT_PORT);
        }
        // The server outlives tests, so its recorded requests and state are cleared for each one.
        server.reset();
        app = (SpectrumApplication) RuntimeEnvironment.getApplication();
    }

    /** Stops the stand-in, so that calls fail at the network level; the next test starts it again. */
    protected static void serverDown() {
        server.stop();
        // Setting it to null makes the next startStandIn create a fresh server.
        server = null;
    }

    /** Runs the action while the stand-in holds back its answers: a call made here waits. */
    protected static void holdingAnswers(Runnable action) {
        // The lock is on the server object itself; the server's answers wait on it until action
        // returns.
        synchronized (server) {
            action.run();
        }
    }

    /**
     * Waits until the answer to the call made last is on the main looper, then runs it while the
     * stand-in holds back its answers, so that a call it makes waits until the check is done.
     */
    protected static void onTheNextAnswer(Runnable check) {
        long end = System.currentTimeMillis() + 10_000;
        // Sleeps while the main looper has nothing queued, so this returns only once an answer has
        // been posted to it.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Idling inside the lock runs the answer, and any call that the answer makes then waits
        // until check has looked at the screen.
        holdingAnswers(() -> {
            idle();
            check.run();
        });
    }

    protected static boolean progressShows() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Counts only a progress dialog that is still showing; dismissed dialogs stay in
            // ShadowDialog's list.
            if (dialog instanceof ProgressDialog && dialog.isShowing()) return true;
        }
        return false;
    }

    protected Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first match; this throws if the package declares no launcher activity.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        return build(info.activityInfo.name, main);
    }

    /** Logs in from the launcher and returns the main screen. */
    protected SelectActionActivity login(String email, String pin) {
        Activity login = launch();
        type(login, R.id.etEmail, email);
        type(login, R.id.etPin, pin);
        login.findViewById(R.id.btnLogin).performClick();
        return next(SelectActionActivity.class);
    }

    /** Waits for the next activity that the app starts, checks its class and starts it. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Class<T> expected) {
        // The supplier returns null until an activity is started, so await pumps the looper until
        // one is.
        Intent intent = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Built from the intent the app sent, so extras reach the new activity as they would on a
        // device.
        return (T) build(expected.getName(), intent);
    }

    protected void noActivityStarted() {
        idle();
        // This runs after idle, so any start that was already queued has been recorded.
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent != null) fail("started " + intent);
    }

    /** Starts the activity; one started with FLAG_ACTIVITY_CLEAR_TASK first ends all the others. */
    protected Activity build(String className, Intent intent) {
        // Bitwise test of the flag; any other flags combined with it don't matter.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> running : task) {
                // Ends each running activity in lifecycle order: pause, stop, destroy.
                running.pause().stop().destroy();
            }
            task.clear();
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(className);
            // setup() runs create, start, post-create, resume and makes the activity visible.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            task.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands a finished screen's result back to the screen that started it for a result. */
    protected void returnResult(Activity caller, Activity callee) {
        // The callee must have called finish, or there is no result to deliver yet.
        assertTrue(callee.isFinishing());
        // Delivers the result through onActivityResult using the callee's own intent, result code
        // and result data.
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the value is there (the stand-in answers on other threads). */
    protected static <T> T await(Supplier<T> value) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            idle();
            T result = value.get();
            // null and Boolean.FALSE both mean not ready, so conditions work too; for example,
            // size() == 2 keeps waiting while it is false.
            if (result != null && !Boolean.FALSE.equals(result)) return result;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The custom action bar view that BaseActivity puts in the Toolbar. */
    protected static View actionBar(Activity activity) {
        // This assumes an AppCompatActivity with a support action bar that has a custom view;
        // anything else throws here.
        return ((androidx.appcompat.app.AppCompatActivity) activity).getSupportActionBar().getCustomView();
    }

    protected void fix(Object screen, double[] point) {
        // The provider name is only a label on the Location; latitude and longitude come from
        // point[0] and point[1].
        Location location = new Location("fused");
        location.setLatitude(point[0]);
        location.setLongitude(point[1]);
        ((com.google.android.gms.location.LocationListener) screen).onLocationChanged(location);
    }

    protected void offline() {
        // With no active network, NetworkConnection.isOnline returns false.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    protected void online() {
        // A connected Wi-Fi network, which makes NetworkConnection.isOnline return true.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Waits until no progress dialog shows, so that the screen's calls have been answered. */
    protected static void settled() {
        await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Also true when no dialog has been shown at all, since null is not a ProgressDialog.
            return !(dialog instanceof ProgressDialog) || !dialog.isShowing();
        });
    }

    protected static String toast() {
        // Null when no toast has been shown.
        return ShadowToast.getTextOfLatestToast();
    }

    /** The alert dialog showing now, once the stand-in has answered. */
    protected static AlertDialog dialog() {
        return await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Returns null until an alert shows, which keeps await waiting.
            return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
        });
    }

    protected static String dialogMessage() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    protected static void answer(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    protected static void yes() {
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    protected static void pickRow(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        // getView with no recycled view builds a new row; it is not the one on screen, but the
        // click goes to the list's listener with this position.
        View row = list.getAdapter().getView(position, null, list);
        // The id argument is 0, so a listener that reads the row id rather than the position gets
        // 0.
        list.performItemClick(row, position, 0);
        idle();
    }

    protected static String rowText(Activity activity, int listId, int position, int viewId) {
        ListView list = activity.findViewById(listId);
        return text(list.getAdapter().getView(position, null, list), viewId);
    }

    /** Lays the list out and returns the view of one row. */
    protected static View recyclerRow(Activity activity, int listId, int position) {
        RecyclerView list = await(() -> {
            RecyclerView found = activity.findViewById(listId);
            // Waits until the adapter has more than position items, because the data arrives from
            // the server.
            return found != null && found.getAdapter() != null && found.getAdapter().getItemCount() > position ? found : null;
        });
        // Exact measure and layout sizes of 480 by 4000 lay out the rows; a RecyclerView that was
        // never laid out has no view holders.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // The holder is null if the row falls outside the 4000-pixel laid-out area, and then this
        // throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static int rows(ViewGroup list) {
        // Covers ListView-style adapters and RecyclerView; any other ViewGroup fails the cast.
        return list instanceof AdapterView ? ((AdapterView<?>) list).getAdapter().getCount()
                : ((RecyclerView) list).getAdapter().getItemCount();
    }
}
