/*
 * Receives Firebase push messages and turns their data payload into either a widget update or a
 * system notification. It also forwards new push tokens to the rest of the app through a local
 * broadcast. A payload of type "pgm" updates switch widgets and "area" updates area widgets. Any
 * other type builds a notification whose sound, channel, title, large icon and tap action come
 * from payload keys. Notification ids are kept in shared preferences and reused as PendingIntent
 * request codes, and on Android 8+ the notification channels are created on demand.
 */
package lt.lanlelin.protegus2.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.util.Map;

import lt.lanlelin.protegus2.AreaWidget;
import lt.lanlelin.protegus2.R;
import lt.lanlelin.protegus2.Settings;
import lt.lanlelin.protegus2.SwitchWidget;

public class FcmService extends FirebaseMessagingService {

    /**
     * Cached system service shared by all instances of this service. It is set only on the Android
     * 8+ path, and re-read there while it is still null.
     */
    private static NotificationManager notifManager;

    public FcmService() {
    }

    @Override
    public void onNewToken(String token) {
        // The new token goes to whatever receiver listens on the general action, tagged with
        // subAction fcmTokenSubAction. This service does not store it.
        Intent intent = new Intent("lt.lanlelin.protegus2.general")
                .putExtra("subAction", "fcmTokenSubAction")
                .putExtra("fcmTokenExtra", token);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages with no data entries are ignored, since every branch below reads the data map.
        if (remoteMessage.getData().size() == 0) {
            return;
        }
        // Sends a log line to the app's general receiver before the payload is handled, with the
        // sender from getFrom() appended to the text.
        Intent intent = new Intent("lt.lanlelin.protegus2.general")
                .putExtra("subAction", "logSubAction")
                .putExtra("tagExtra", "FcmService")
                .putExtra("messageExtra", "Gavom push: " + remoteMessage.getFrom());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        Map<String, String> payload = remoteMessage.getData();
        sendNotification(payload);
    }

    private void sendNotification(Map<String, String> payload) {
        NotificationCompat.Builder notificationBuilder;
        SharedPreferences sharedPrefs = Settings.get();
        // The stored value runs 1, 2 … 500 and then wraps to 0, so ids stay within 0..500, and the
        // first id with nothing stored is 1. The counter advances even for widget-only payloads,
        // which post nothing.
        int notificationId = sharedPrefs.getInt("notification_id", 0);
        notificationId = (notificationId >= 500) ? 0 : notificationId + 1;
        sharedPrefs.edit().putInt("notification_id", notificationId).apply();

        // A missing or null type becomes the empty string, which leads to the notification path at
        // the end.
        String type = "";
        if(payload.containsKey("type")){
            type = payload.get("type");
        }
        if(type == null){
            type = "";
        }
        // Switch widget update: the id is required and parsed as an int. on counts only when it is
        // exactly "1", enabled defaults to true when absent, and a missing or empty icon_number
        // becomes 0.
        if(type.contentEquals("pgm")){
            if(!payload.containsKey("id")){
                return;
            }
            int pgmId = Integer.valueOf(payload.get("id"));
            boolean pgmOn = false;
            if(payload.containsKey("on") && payload.get("on").contentEquals("1")){
                pgmOn = true;
            }
            boolean pgmEnabled = true;
            if(payload.containsKey("enabled")){
                pgmEnabled = payload.get("enabled").contentEquals("1");
            }
            String icon = "";
            if(payload.containsKey("icon_number")){
                icon = payload.get("icon_number");
            }
            if(icon == null || icon.contentEquals("")){
                icon = "0";
            }
            SwitchWidget.updateWidgetByPgm(getApplicationContext(), pgmId, pgmOn, Integer.valueOf(icon));
            return;
        }
        // Area widget update: alarmed, is_bound_to_pgm and pgm_enabled accept "1" or "true". The
        // icon number comes from the status key, with 0 for missing or empty, and status_time is a
        // base-10 long that defaults to 0. No notification is posted for this type.
        if(type.contentEquals("area")){
            if(!payload.containsKey("id")){
                return;
            }
            int areaId = Integer.valueOf(payload.get("id"));
            String alarmed = "";
            if(payload.containsKey("alarmed")){
                alarmed = payload.get("alarmed");
            }
            boolean isAlarmed = (alarmed.contentEquals("1") || alarmed.contentEquals("true"));
            String icon = "";
            if(payload.containsKey("status")){
                icon = payload.get("status");
            }
            if(icon == null || icon.contentEquals("")){
                icon = "0";
            }
            boolean canReact = false;
            if(payload.containsKey("is_bound_to_pgm")){
                canReact = (payload.get("is_bound_to_pgm").contentEquals("1") || payload.get("is_bound_to_pgm").contentEquals("true"));
            }
            boolean reactionWasOn = false;
            if(payload.containsKey("pgm_enabled")){
                reactionWasOn = (payload.get("pgm_enabled").contentEquals("1") || payload.get("pgm_enabled").contentEquals("true"));
            }
            String personName = "";
            if(payload.containsKey("last_person_name")){
                personName = payload.get("last_person_name");
            }
            long statusTime = 0;
            if(payload.containsKey("status_time")){
                statusTime = Long.parseLong(payload.get("status_time"), 10);
            }
            Context appContext = getApplicationContext();
            if(appContext == null){
                return;
            }
            AreaWidget.updateWidgetByArea(appContext, areaId, isAlarmed, Integer.valueOf(icon), canReact, reactionWasOn, statusTime,
                    personName);
            return;
        }

        // Notification path: message gives the body, icon names a folder under reactions/ used for
        // the large icon, and systemName replaces the app name as title when present.
        String messageBody = "";
        if(payload.containsKey("message")){
            messageBody = payload.get("message");
        }
        String icon = "";
        if(payload.containsKey("icon")){
            icon = payload.get("icon");
        }
        String sysName = null;
        if(payload.containsKey("systemName")){
            sysName = payload.get("systemName");
        }
        String soundValue = null;
        if(payload.containsKey("sound")){
            soundValue = payload.get("sound");
        }
        String customValue = null;
        if(payload.containsKey("customSound")){
            customValue = payload.get("customSound");
        }
        // Sound is chosen only when sound is exactly "true": the phone's default notification
        // sound, or the bundled customsound resource when customSound is "customSound.wav". Any
        // other value leaves soundUri null and the notification silent.
        Uri soundUri = null;
        if(soundValue != null && soundValue.contentEquals("true")){
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if(customValue != null && customValue.equals("customSound.wav")){
                soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.customsound);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(notifManager == null) {
                notifManager = getSystemService(NotificationManager.class);
            }
            if (notifManager == null) {
                return;
            }
            // Only the three channels below are used for posting. protegus_3_ch is deleted on each
            // call so it does not stay among the app's channels.
            notifManager.deleteNotificationChannel("protegus_3_ch");
            String defaultChannelId = "protegus_3_sound";
            String customChannelId = "protegus_3_alert";
            String mutedChannelId = "protegus_3_muted";
            // Channels are created only when absent, because an app cannot change an existing
            // channel's sound or importance.
            if(notifManager.getNotificationChannel(defaultChannelId) == null) {
                NotificationChannel defaultChan = new NotificationChannel(defaultChannelId, "Notifications (Phone default sound)", NotificationManager.IMPORTANCE_HIGH);
                defaultChan.setDescription("");
                notifManager.createNotificationChannel(defaultChan);
            }
            if(notifManager.getNotificationChannel(mutedChannelId) == null) {
                NotificationChannel mutedChan = new NotificationChannel(mutedChannelId, "Notifications (No sound)", NotificationManager.IMPORTANCE_DEFAULT);
                mutedChan.setDescription("");
                mutedChan.setSound(null, null);
                notifManager.createNotificationChannel(mutedChan);
            }
            if(notifManager.getNotificationChannel(customChannelId) == null) {
                NotificationChannel customChan = new NotificationChannel(customChannelId, "Notifications (Alert sound)", NotificationManager.IMPORTANCE_HIGH);
                customChan.setDescription("");
                customChan.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.customsound), null);
                notifManager.createNotificationChannel(customChan);
            }
            if(soundUri != null){
                // As before API 26, only customSound "customSound.wav" selects the alert channel.
                if(customValue != null && customValue.equals("customSound.wav")){
                    notificationBuilder = new NotificationCompat.Builder(this, customChannelId);
                }
                else{
                    notificationBuilder = new NotificationCompat.Builder(this, defaultChannelId);
                }
                notificationBuilder.setSound(soundUri);
            }
            else{
                // With no sound chosen, the muted channel keeps the notification silent, since on
                // Android 8+ the channel rather than the builder controls sound.
                notificationBuilder = new NotificationCompat.Builder(this, mutedChannelId);
            }
        }
        else{
            // Before Android 8 there are no channels, so sound is set on the builder alone.
            notificationBuilder = new NotificationCompat.Builder(this);
            if(soundUri != null){
                notificationBuilder.setSound(soundUri);
            }
        }
        notificationBuilder.setContentText(messageBody)
                .setSmallIcon(getSmallIcon())
                .setAutoCancel(true);

        if(sysName != null){
            notificationBuilder.setContentTitle(sysName);
        }
        else {
            notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
        }
        // The large icon starts as the round launcher icon. On Android 6+ it is replaced by
        // reactions/<icon>/icon.png under the app's files directory when that file exists and
        // decodes.
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_round);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            File folder = new File(getApplication().getFilesDir() + "/reactions/" + icon);
            if(folder.exists() && folder.isDirectory()){
                File iconFile = new File(folder.getPath() + "/icon.png");
                if(iconFile.exists()){
                    Bitmap bitmap = BitmapFactory.decodeFile(iconFile.getPath());
                    if(bitmap != null) {
                        bm = bitmap;
                    }
                }
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                // On Android 7+ a non-square bitmap is stretched to the system's large-icon width
                // and height, without filtering or keeping its aspect ratio. For example, a
                // 200×100 image becomes square when those two dimensions are equal.
                if(bm.getWidth() != bm.getHeight()){
                    int height = (int)(getResources().getDimension(android.R.dimen.notification_large_icon_height));
                    bm = Bitmap.createScaledBitmap(bm, (int)(getResources().getDimension(android.R.dimen.notification_large_icon_width)), height, false);
                }
            }
        }

        notificationBuilder.setLargeIcon(bm);
        setNotificationStyle(notificationBuilder, messageBody);

        // A non-empty path makes a tap start the OpenNotification service with that path. The
        // notification id doubles as request code, so each recent notification keeps its own
        // PendingIntent. FLAG_ONE_SHOT lets it fire once, and FLAG_IMMUTABLE is added from Android
        // 6.
        if (payload.containsKey("path")) {
            String path = payload.get("path");
            if (path != null) {
                if (!path.isEmpty()) {
                    Context context = getApplicationContext();
                    if (context != null) {
                        Intent notifIntent = new Intent(context, OpenNotification.class);
                        notifIntent.putExtra("path", path);
                        PendingIntent pIntent;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            pIntent = PendingIntent.getService(context, notificationId, notifIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                        } else {
                            pIntent = PendingIntent.getService(context, notificationId, notifIntent, PendingIntent.FLAG_ONE_SHOT);
                        }
                        notificationBuilder.setContentIntent(pIntent);
                    }
                }
            }
        }
        // Fetched again here because the cached field is only filled on the Android 8+ path.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        Notification notification = notificationBuilder.build();
        if(notification == null){
            return;
        }
        // On API 21–23 the right_icon view (looked up by name, 0 when absent) is set to INVISIBLE
        // in each content view that exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            int rightIconId = getResources().getIdentifier("right_icon", "id", android.R.class.getPackage().getName());
            if (rightIconId != 0) {
                if (notification.contentView != null) {
                    notification.contentView.setViewVisibility(rightIconId, View.INVISIBLE);
                }
                if (notification.headsUpContentView != null) {
                    notification.headsUpContentView.setViewVisibility(rightIconId, View.INVISIBLE);
                }
                if (notification.bigContentView != null) {
                    notification.bigContentView.setViewVisibility(rightIconId, View.INVISIBLE);
                }
            }
        }
        // Posting with an id that was used before replaces that older notification.
        notificationManager.notify(notificationId, notification);
    }

    /**
     * From Android 5 the dedicated notif_icon drawable is used. Earlier versions get the launcher
     * icon.
     */
    private int getSmallIcon() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return R.drawable.notif_icon;
        }
        return R.mipmap.ic_launcher;
    }

    /**
     * Sets BigTextStyle with the same text as the body, so a long message can be expanded instead
     * of cut to one line.
     */
    private void setNotificationStyle(NotificationCompat.Builder builder, String text) {
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
    }

    /**
     * Returns a BitmapDrawable's own bitmap when it has one. Otherwise it draws the drawable onto
     * a new ARGB_8888 bitmap of its intrinsic size. A drawable reporting a width or height of 0 or
     * less, such as a color drawable reporting -1, is drawn onto a 1×1 bitmap.
     */
    public Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        // Bounds are set to the whole canvas so the drawable fills the bitmap rather than drawing
        // into whatever bounds it already had.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
