/*
 * Opens the fullscreen activity at the path carried in its intent, as the push service's
 * notifications request when tapped, and marks that the path came from a notification. Intents
 * without a path extra are ignored.
 */
package lt.lanlelin.protegus2.services;

import android.app.IntentService;
import android.content.Intent;

import lt.lanlelin.protegus2.FullscreenActivity;

public class OpenNotification extends IntentService {

    public OpenNotification() {
        super("OpenNotification");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null){
            return;
        }
        if(!intent.hasExtra("path")){
            return;
        }
        String path = intent.getStringExtra("path");
        Intent openPathIntent = new Intent(this, FullscreenActivity.class);
        openPathIntent.putExtra("path", path);
        openPathIntent.putExtra("path_from_notification", true);
        // FLAG_ACTIVITY_NEW_TASK is required because a service has no activity task to start into.
        openPathIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(openPathIntent);
    }
}
