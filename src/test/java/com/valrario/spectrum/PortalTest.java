/*
 * Checks that the portal button opens PortalActivity and that its WebView is sent a POST to the
 * portal login URL, carrying the signed-in email and PIN as a form-encoded body. When offline, the
 * button must show the offline toast and start nothing. The shadow below captures what postUrl
 * receives so the test can read it back.
 */
package com.valrario.spectrum;

import static org.junit.Assert.assertEquals;

import android.webkit.WebView;

import com.valrario.spectrum.activities.PortalActivity;
import com.valrario.spectrum.activities.SelectActionActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@Config(shadows = PortalTest.PostRecordingWebView.class)
public class PortalTest extends AppTest {

    /** Robolectric's WebView loads nothing; this one keeps what was posted to it. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        String postedUrl;
        byte[] postedData;

        /**
         * Only the last call is kept, and nothing is loaded.
         */
        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    @Test
    public void portalLogsInWithTheFormEncodedEmailAndPin() {
        SelectActionActivity main = login("carla@example.com", "1111");
        click(main, R.id.btnPortal);
        PortalActivity portal = next(PortalActivity.class);

        PostRecordingWebView web = Shadow.extract(portal.findViewById(R.id.wvPortal));
        assertEquals("https://portal.example/CG_CL_Portal/login", web.postedUrl);
        // In form encoding "@" becomes %40.
        assertEquals("username=carla%40example.com&password=1111", new String(web.postedData));

        offline();
        click(main, R.id.btnPortal);
        assertEquals(main.getString(R.string.offline_toast), toast());
        noActivityStarted();
    }
}
