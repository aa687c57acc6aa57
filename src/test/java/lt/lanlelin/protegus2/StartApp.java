package lt.lanlelin.protegus2;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import alarmserver.AlarmServer;

/**
 * The README's start command, not a test: Robolectric is the app's host here. It starts the
 * stand-in alarm server on stubs/state.json, points Settings at it, launches the activity that the
 * manifest names as the launcher, as Android does, and prints the address that it loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AlarmServer server = Host.startServer("stubs/state.json");
        Activity activity = Host.launch(new Intent());
        System.out.println(activity.getClass().getSimpleName() + " loaded " + Host.loadedUrl(activity));
        server.stop();
    }
}
