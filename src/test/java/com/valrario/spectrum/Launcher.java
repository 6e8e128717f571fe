/*
 * Starts the app, replays the user steps given in the steps system property, and then prints the
 * visible texts of the top screen, of any dialog still showing and of the latest toast before it
 * saves a PNG screenshot. The play method turns each step into a tap, a typed text, a row pick, a
 * dialog answer, a location fix or a network switch. After each step, follow keeps the looper
 * running until no new activity has started for 1.5 seconds. The inherited task list is used as a
 * stack of activity controllers with the top screen last. current and follow both read that stack,
 * and follow also changes it.
 */
package com.valrario.spectrum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command (README): starts the app as Android does, SpectrumApplication and then the
 * manifest's launcher activity, with the API stand-in running; prints the screen's visible texts
 * and saves a screenshot to target/screen.png. -Dsteps="..." plays a user's steps first, separated
 * by ";": "etEmail=carla@example.com" types into a view, "btnLogin" taps one, "lvResidents:0"
 * picks a row (ticks its box, if it has one), "yes" or "no" answers a dialog,
 * "fix=39.7991,-89.6441" is a location fix, and "offline" or "online" turns the network off or on.
 */
public class Launcher extends AppTest {

    @Test
    public void start() throws IOException {
        launch();
        // With no property the split yields a single empty string, and the trim check skips it;
        // "a; ;b" plays only "a" and "b".
        for (String step : System.getProperty("steps", "").split(";")) {
            if (!step.trim().isEmpty()) {
                play(step.trim());
            }
        }
        Activity screen = current();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView(), "  ");
        // getLatestDialog can return a dialog that has already been dismissed, so isShowing
        // decides whether it is printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        // The dialog is passed only while it shows, so a dismissed one leaves the screenshot
        // undimmed.
        screenshot(screen, dialog != null && dialog.isShowing() ? dialog : null);
    }

    /**
     * Walks the stack from the top down and skips screens that are finishing. An empty stack, or
     * one where every screen is finishing, ends the run with an AssertionError.
     */
    private Activity current() {
        for (int i = task.size() - 1; i >= 0; i--) {
            Activity activity = task.get(i).get();
            if (!activity.isFinishing()) {
                return activity;
            }
        }
        throw new AssertionError("no screen left");
    }

    private void play(String step) {
        System.out.println("> " + step);
        Activity screen = current();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // While a dialog shows, step names are looked up only inside it, so views of the screen
        // below cannot be reached until it is answered.
        View scope = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : screen.getWindow().getDecorView();
        // The split stops at the first "=" or ":" and keeps the rest whole, so "etEmail=a:b" gives
        // ["etEmail", "a:b"] and "fix=39.7991,-89.6441" gives ["fix", "39.7991,-89.6441"].
        String[] parts = step.split("[=:]", 2);
        // The exact words are checked before the split forms, and "fix" is checked before the
        // general "=" case, because a fix step also contains "=".
        if (step.equals("yes") || step.equals("no")) {
            answer(step.equals("yes") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
        } else if (step.equals("offline")) {
            offline();
        } else if (step.equals("online")) {
            online();
        } else if (parts[0].equals("fix")) {
            // The value holds latitude then longitude; "39.7991,-89.6441" becomes {39.7991,
            // -89.6441}.
            String[] point = parts[1].split(",");
            fix(screen, new double[]{Double.parseDouble(point[0]), Double.parseDouble(point[1])});
        } else if (step.contains("=")) {
            ((TextView) find(scope, parts[0])).setText(parts[1]);
        } else if (step.contains(":")) {
            // A "name:position" step picks a row; "lvResidents:0" picks row 0 of lvResidents.
            View list = find(scope, parts[0]);
            int position = Integer.parseInt(parts[1]);
            if (list instanceof AdapterView) {
                AdapterView<?> adapterView = (AdapterView<?>) list;
                // getView with a null convertView asks the adapter for a new row view rather than
                // the one on screen, so only listeners the adapter attaches to that view react.
                View row = adapterView.getAdapter().getView(position, null, adapterView);
                if (row.findViewById(R.id.checkBox) != null) {
                    row.findViewById(R.id.checkBox).performClick();
                } else {
                    // Rows without a checkBox view go through the list's item-click listener, with
                    // a row id of 0.
                    adapterView.performItemClick(row, position, 0);
                }
            } else {
                // Any list that is not an AdapterView is handed to the inherited recyclerRow,
                // which looks up the row by the list's id.
                recyclerRow(screen, list.getId(), position).performClick();
            }
        } else {
            // A bare word is the id name of a view to tap.
            find(scope, step).performClick();
        }
        // Screens started and results returned by this step are settled before the next step reads
        // current().
        follow(screen);
    }

    /**
     * getIdentifier returns 0 for an unknown name, and the lookup is skipped in that case. An
     * unknown name and a view missing from the scope both fail the same way.
     */
    private View find(View scope, String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View view = id == 0 ? null : scope.findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + idName + " on this screen");
        }
        return view;
    }

    /** Starts what the app starts, and returns results to the screen below a finished one. */
    private void follow(Activity before) {
        // The quiet window is pushed 1.5 s further out each time an activity starts, so every step
        // takes at least 1.5 s and ends 1.5 s after the last start.
        long quietUntil = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < quietUntil) {
            idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                // The started intent is handed to build with its class name, so the new screen
                // gets the extras the app put in it.
                build(started.getComponent().getClassName(), started);
                quietUntil = System.currentTimeMillis() + 1500;
            }
            // This runs only while the finishing screen is still on top of the stack. After the
            // pop, the new top differs, so it cannot run twice.
            if (before.isFinishing() && task.get(task.size() - 1).get() == before) {
                ActivityController<? extends Activity> finished = task.remove(task.size() - 1);
                if (!task.isEmpty()) {
                    // The new top receives the finished screen's result code and data, with the
                    // finished screen's own intent as the request.
                    shadowOf(current()).receiveResult(before.getIntent(), shadowOf(before).getResultCode(), shadowOf(before).getResultIntent());
                }
                // The finished screen's lifecycle is driven to destroy, so it releases what it
                // holds like a real closed activity.
                finished.pause().stop().destroy();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Hidden views return before any recursion, so their whole subtree is skipped. The indent is
     * passed on unchanged, so the output is a flat list.
     */
    private static void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            // An empty field prints its hint in parentheses inside the brackets; an empty field
            // with hint "PIN" prints "[(PIN)]".
            System.out.println(indent + "[" + (field.length() > 0 ? field.getText() : "(" + field.getHint() + ")") + "]");
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            String text = ((TextView) view).getText().toString();
            // Button extends TextView, so buttons land here and are printed in parentheses to tell
            // them apart from plain text.
            System.out.println(indent + (view instanceof Button ? "(" + text + ")" : text));
        }
        if (view instanceof ViewGroup && !(view instanceof RecyclerView && ((RecyclerView) view).getChildCount() == 0)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private void screenshot(Activity screen, Dialog dialog) throws IOException {
        DisplayMetrics display = app.getResources().getDisplayMetrics();
        // The bitmap is the display size from the resources, the same size draw forces the
        // screen's root to take.
        Bitmap bitmap = Bitmap.createBitmap(display.widthPixels, display.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(screen.getWindow().getDecorView(), canvas, display.widthPixels, display.heightPixels);
        if (dialog != null) {
            // Alpha 128 out of 255 dims the screen to about half, as a dialog's background does.
            canvas.drawARGB(128, 0, 0, 0);
            View window = dialog.getWindow().getDecorView();
            // The dialog is centred using its current size and is not measured again. For a
            // 1080-pixel-wide display and a 900-pixel-wide dialog, x moves by 90.
            canvas.translate((display.widthPixels - window.getWidth()) / 2f, (display.heightPixels - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        // The relative path resolves against the working directory; FileOutputStream throws an
        // IOException if target does not exist there.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Measuring with EXACTLY and laying out at the origin forces the root to the full given size
     * before it draws.
     */
    private static void draw(View root, Canvas canvas, int width, int height) {
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        root.draw(canvas);
    }
}
