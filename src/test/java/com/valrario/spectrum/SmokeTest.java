package com.valrario.spectrum;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import apistandin.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void login() throws Exception {
        ApiStandIn server = ApiStandIn.start(8734);
        try {
            System.out.println("vm=" + System.getProperty("java.vm.name"));
            android.content.Context app = RuntimeEnvironment.getApplication();
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            ResolveInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0);
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
            Activity login = Robolectric.buildActivity(cls, main).setup().get();
            ((EditText) login.findViewById(R.id.etEmail)).setText("carla@example.com");
            ((EditText) login.findViewById(R.id.etPin)).setText("1111");
            ((Button) login.findViewById(R.id.btnLogin)).performClick();
            Intent next = null;
            for (int i = 0; i < 200 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(login).getNextStartedActivity();
                Thread.sleep(20);
            }
            assertNotNull(next);
            System.out.println("next=" + next);
        } finally {
            server.stop();
        }
    }
}
