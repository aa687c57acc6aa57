/*
 * Connects Robolectric to the app. It points Settings at a server, runs started IntentServices on
 * the test thread, launches the manifest's launcher activity and collects local broadcasts. Tests
 * use it in order: point at a server, launch or start something, then run the started services.
 * Running them also idles the main looper, so replies land before the asserts.
 */
package lt.lanlelin.protegus2;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import alarmserver.AlarmServer;

/**
 * What the tests need of the host: the stand-in server that Settings points at, services run as
 * Android runs them, and the app's local broadcasts.
 */
public class Host {

    public static AlarmServer startServer(String stateFile) throws Exception {
        // The address is built from the port the server reports, ending in "/" as
        // Settings.getServerAddress requires.
        AlarmServer server = new AlarmServer(0, stateFile);
        pointAt("http://127.0.0.1:" + server.getPort() + "/");
        return server;
    }

    public static void pointAt(String address) {
        // commit writes synchronously, so the address is stored before the test goes on.
        Settings.get().edit().putString("server_address", address).commit();
    }

    /**
     * Runs each service that the app has started, once the manifest resolves it, and delivers the
     * broadcasts that follow.
     */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Each call pops one queued start. A service started by another service joins the queue
        // and runs in the same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Fails the test when the manifest declares no matching service, as a real start would
            // resolve nothing.
            assertNotNull(app.getPackageManager().resolveService(intent, 0));
            Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            // handleIntent runs onHandleIntent on the test thread, so the service's request
            // finishes before the next one starts.
            Robolectric.buildIntentService(service, intent).create().handleIntent();
        }
        // Broadcasts sent by the services wait on the main looper; idling delivers them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void startService(Class<?> service, Intent intent) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // setClass replaces any component already on the intent, so only the given service runs.
        app.startService(intent.setClass(app, service));
        runStartedServices();
    }

    /**
     * Starts the activity that the manifest names as the launcher, as Android does, with the
     * given extras.
     */
    public static Activity launch(Intent extras) throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Makes the launcher's own query, MAIN with LAUNCHER inside this package, and takes the
        // first match.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        // setup takes the activity through create, start and resume, so onCreate has already
        // called loadUrl.
        return Robolectric.buildActivity(activity, extras.setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup().get();
    }

    public static String loadedUrl(Activity activity) {
        // FullscreenActivity sets the WebView itself as its content view, so it is the first child
        // of the content frame.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(webView).getLastLoadedUrl();
    }

    public static List<Intent> listen(String action) {
        final List<Intent> received = new ArrayList<>();
        // The receiver stays registered for the rest of the test. Callers idle the main looper
        // before reading the list.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }
}
