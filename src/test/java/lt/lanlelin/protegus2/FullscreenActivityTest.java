/*
 * Runs the main screen under Robolectric and checks three things. The launcher loads the server
 * root, and a notification's path is appended to that root. A push token reaches Settings while
 * the screen is open.
 */
package lt.lanlelin.protegus2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lt.lanlelin.protegus2.services.FcmService;
import lt.lanlelin.protegus2.services.OpenNotification;

@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {

    @Before
    public void setUp() {
        // No reply is needed; the tests only read the URL the WebView was asked to load.
        Host.pointAt("http://127.0.0.1:9/");
    }

    @Test
    public void launcherShowsTheServersWebApp() throws Exception {
        Activity activity = Host.launch(new Intent());
        assertEquals(FullscreenActivity.class, activity.getClass());
        assertEquals("http://127.0.0.1:9/", Host.loadedUrl(activity));
    }

    @Test
    public void notificationPathOpensThere() throws Exception {
        // With no path extra, the service must start no activity. Only the second start, which
        // carries a path, opens one.
        Host.startService(OpenNotification.class, new Intent());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Host.startService(OpenNotification.class, new Intent().putExtra("path", "events/9"));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The intent that OpenNotification started is handed to the activity, to see which URL its
        // extra produces.
        Activity activity = Robolectric.buildActivity(FullscreenActivity.class, opened).setup().get();
        assertEquals("http://127.0.0.1:9/events/9", Host.loadedUrl(activity));
    }

    @Test
    public void pushTokenIsKeptWhileTheMainScreenIsOpen() throws Exception {
        Host.launch(new Intent());
        Robolectric.buildService(FcmService.class).create().get().onNewToken("token-1");
        // Local broadcasts are delivered on the main looper, so the looper is idled before
        // Settings is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("token-1", Settings.get().getString("fcm_token", null));
    }
}
