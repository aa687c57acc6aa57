/*
 * Runs one pgm switch request synchronously on the IntentService worker thread and reports the
 * outcome as a single local broadcast. The reply intent is built before the request, carrying the
 * widget id and pgm id. So an HTTP failure, a server error, an exception and a success all go out
 * on the same action with the same identifiers.
 */
package lt.lanlelin.protegus2.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import lt.lanlelin.protegus2.requests.RequestFactory;
import lt.lanlelin.protegus2.serialized_objects.GetOutputStatusResult;

import retrofit2.Response;

/**
 * Switches one pgm for action "set". It replies as GetOutputStatus does, on the output widget
 * action with subAction "pgmSwitch", but every reply, the errors included, carries the pgm in
 * targetIdExtra, so that the caller can tell which request has ended.
 */
public class SetOutputStatus extends IntentService {
    static final String TAG = "SET_PGM_STATUS";
    /**
     * DoLog logs only while this is true.
     */
    static final boolean D = false;

    public SetOutputStatus() {
        super("SetOutputStatus");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents, and intents with any other action, end here without sending a broadcast.
        if (intent == null || !"set".equals(intent.getAction())) {
            return;
        }
        // Missing extras read as 0.
        int widgetId = intent.getIntExtra("androidWidgetidExtra", 0);
        int pgmId = intent.getIntExtra("targetIdExtra", 0);
        int systemId = intent.getIntExtra("systemIdExtra", 0);
        Intent reply = new Intent("lt.lanlelin.protegus2.output.widget").putExtra("subAction", "pgmSwitch")
                .putExtra("androidWidgetidExtra", widgetId)
                .putExtra("targetIdExtra", pgmId);
        try {
            Response<GetOutputStatusResult> response = RequestFactory.get().setPgmStatus(systemId, pgmId).execute();
            GetOutputStatusResult result = response.body();
            // A non-2xx status is reported only by its code; for example, 404 becomes
            // requestErrorExtra "404". The body goes unused in that case.
            if (!response.isSuccess()) {
                reply.putExtra("requestErrorExtra", Integer.toString(response.code()));
            } else if (!result.isSuccess()) {
                reply.putExtra("errorExtra", result.getError());
            } else {
                reply.putExtra("widgetIconIdExtra", result.getIcon())
                        .putExtra("pgmStateExtra", result.isOn())
                        .putExtra("enabled", result.isEnabled())
                        .putExtra("systemIdExtra", result.getSystem_id());
            }
        } catch (Exception e) {
            // Any exception from building or executing the call sets only connectionErrorExtra.
            DoLog(e.getMessage());
            reply.putExtra("connectionErrorExtra", true);
        }
        // Runs after every path through the try, so each "set" intent produces exactly one reply.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private void DoLog(String msg) {
        if (D) {
            Log.i(TAG, msg);
        }
    }
}
