/*
 * Feeds data pushes straight into FcmService.onMessageReceived and checks what each one changes.
 * Pgm pushes redraw switch widgets and area pushes redraw area widgets. Other pushes post
 * notifications whose channel follows the sound fields, and pushes with nothing to act on change
 * nothing. Widgets are placed through Robolectric's widget manager and bound in Settings under the
 * keys SwitchWidget and AreaWidget read. Each push idles the main looper so posted work finishes
 * before the asserts.
 */
package lt.lanlelin.protegus2.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.format.DateFormat;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import lt.lanlelin.protegus2.AreaWidget;
import lt.lanlelin.protegus2.Host;
import lt.lanlelin.protegus2.R;
import lt.lanlelin.protegus2.Settings;
import lt.lanlelin.protegus2.SwitchWidget;

@RunWith(RobolectricTestRunner.class)
public class FcmServiceTest {
    private Application app;
    private FcmService service;
    private ShadowAppWidgetManager widgets;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(FcmService.class).create().get();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        notifications = app.getSystemService(NotificationManager.class);
    }

    /**
     * Takes alternating keys and values, so the argument count must be even.
     */
    private void push(String... keysAndValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Called directly instead of through Firebase delivery. The looper is then idled so
        // anything the handler posted has run.
        service.onMessageReceived(message.build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each new widget id is stored under key + id with its target; for example, "switch_widget_" +
     * id maps to 21, the same lookup the widgets make.
     */
    private int[] placeWidgets(Class<? extends AppWidgetProvider> provider, int layout, String key, int... targetIds) {
        int[] ids = widgets.createWidgets(provider, layout, targetIds.length);
        for (int i = 0; i < ids.length; i++) {
            Settings.get().edit().putInt(key + ids[i], targetIds[i]).commit();
        }
        return ids;
    }

    private TextView view(int widgetId, int viewId) {
        return (TextView) widgets.getViewFor(widgetId).findViewById(viewId);
    }

    private int color(TextView view) {
        // The widgets set a color resource as the background, which yields a ColorDrawable whose
        // color can be compared with app.getColor.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void pgmPushRedrawsTheSwitchWidgetsOfThatPgm() {
        // Two widgets show pgm 21 and one shows 22. The push for 21 must redraw only the first and
        // the third, and the 22 widget must keep its empty text.
        int[] ids = placeWidgets(SwitchWidget.class, R.layout.switch_widget, "switch_widget_", 21, 22, 21);
        push("type", "pgm", "id", "21", "on", "1", "icon_number", "7");
        for (int id : new int[]{ids[0], ids[2]}) {
            assertEquals("7", view(id, R.id.pgmState).getText().toString());
            assertEquals(app.getColor(R.color.state_on), color(view(id, R.id.pgmState)));
        }
        assertEquals("", view(ids[1], R.id.pgmState).getText().toString());
        // A pgm push without on or icon_number must draw icon 0 on the off color, so the missing
        // fields act as 0 and false.
        push("type", "pgm", "id", "21");
        assertEquals("0", view(ids[0], R.id.pgmState).getText().toString());
        assertEquals(app.getColor(R.color.state_off), color(view(ids[0], R.id.pgmState)));
        // Widget pushes post no notification.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void areaPushRedrawsTheAreaWidgetsOfThatArea() {
        int[] ids = placeWidgets(AreaWidget.class, R.layout.area_widget, "area_widget_", 11, 12);
        // status is the number shown, and alarmed "true" selects the alarmed color. With
        // is_bound_to_pgm and pgm_enabled set, the reaction must be visible on the on color.
        // status_time is in seconds.
        push("type", "area", "id", "11", "alarmed", "true", "status", "3", "is_bound_to_pgm", "1",
                "pgm_enabled", "1", "last_person_name", "Jonas", "status_time", "1700000000");
        assertEquals("3", view(ids[0], R.id.areaStatus).getText().toString());
        assertEquals(app.getColor(R.color.area_alarmed), color(view(ids[0], R.id.areaStatus)));
        TextView reaction = view(ids[0], R.id.areaReaction);
        assertEquals(TextView.VISIBLE, reaction.getVisibility());
        assertEquals(app.getColor(R.color.state_on), color(reaction));
        // Formats the time as AreaWidget does, with seconds × 1000 in the default time zone, so
        // the check holds in any zone.
        String time = DateFormat.format("yyyy-MM-dd HH:mm", 1700000000000L).toString();
        assertEquals("Jonas " + time, view(ids[0], R.id.areaLastPerson).getText().toString());
        // The widget for area 11 alone is redrawn; the area 12 widget keeps its empty text.
        assertEquals("", view(ids[1], R.id.areaStatus).getText().toString());
        // A bare area push must reset the widget: icon 0, the normal color, the reaction hidden
        // and an empty last-person line.
        push("type", "area", "id", "11");
        assertEquals("0", view(ids[0], R.id.areaStatus).getText().toString());
        assertEquals(app.getColor(R.color.area_normal), color(view(ids[0], R.id.areaStatus)));
        assertEquals(TextView.GONE, view(ids[0], R.id.areaReaction).getVisibility());
        assertEquals("", view(ids[0], R.id.areaLastPerson).getText().toString());
    }

    @Test
    public void otherPushPostsANotificationThatOpensItsPath() throws Exception {
        // A 30 px PNG is written under reactions/5 in the files directory. The push names icon 5,
        // and the notification's large icon must have that width.
        File icons = new File(app.getFilesDir(), "reactions/5");
        icons.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(icons, "icon.png"))) {
            Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        push("type", "event", "systemName", "Home", "message", "Door opened", "icon", "5",
                "sound", "true", "customSound", "customSound.wav", "path", "events/9");
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Home", shadowOf(notification).getContentTitle());
        assertEquals("Door opened", shadowOf(notification).getContentText());
        // sound "true" together with customSound.wav must select the alert channel.
        assertEquals("protegus_3_alert", notification.getChannelId());
        assertEquals(30, notification.getLargeIcon().getBitmap().getWidth());

        // A tap must send the push's path to OpenNotification, which FullscreenActivityTest
        // follows to the web app.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OpenNotification.class.getName(), tap.getComponent().getClassName());
        assertEquals("events/9", tap.getStringExtra("path"));
    }

    @Test
    public void soundChoosesTheChannel() {
        // Four pushes with no type or systemName. No sound gives the muted channel; sound with no
        // custom sound, or a different one, gives the sound channel; sound "false" gives muted
        // whatever the custom sound.
        push("message", "a");
        push("message", "b", "sound", "true");
        push("message", "c", "sound", "true", "customSound", "other.wav");
        push("message", "d", "sound", "false", "customSound", "customSound.wav");
        String[] channels = {"protegus_3_muted", "protegus_3_sound", "protegus_3_sound", "protegus_3_muted"};
        for (int i = 0; i < channels.length; i++) {
            // Notifications are looked up by id i + 1, matching the order of the pushes in this
            // test.
            Notification notification = shadowOf(notifications).getNotification(i + 1);
            assertEquals(channels[i], notification.getChannelId());
            assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
            // None of these pushes carries a path, so none gets a tap intent.
            assertNull(notification.contentIntent);
        }
    }

    @Test
    public void pushWithNothingToShowIsDropped() {
        // The widget is bound to pgm 0, so a pgm push without an id would redraw it if the missing
        // id were read as 0. It must stay empty.
        int[] ids = placeWidgets(SwitchWidget.class, R.layout.switch_widget, "switch_widget_", 0);
        List<Intent> general = Host.listen("lt.lanlelin.protegus2.general");
        push();
        // An empty push must send no general broadcast either.
        assertTrue(general.isEmpty());
        push("type", "pgm", "on", "1");
        push("type", "area", "alarmed", "1");
        assertEquals("", view(ids[0], R.id.pgmState).getText().toString());
        // None of these pushes may post a notification.
        assertEquals(0, shadowOf(notifications).size());
    }
}
