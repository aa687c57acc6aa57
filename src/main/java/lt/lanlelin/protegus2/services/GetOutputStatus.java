/*
 * Fetches one output's on/off state for a switch widget on a worker thread and answers with a
 * local broadcast on the output widget action. Every reply carries subAction pgmSwitch and the
 * widget id from the starting intent. The state, enabled flag, icon and system id come from the
 * server, while the output id sent back is the one requested.
 */
package lt.lanlelin.protegus2.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import lt.lanlelin.protegus2.requests.RequestFactory;
import lt.lanlelin.protegus2.serialized_objects.GetOutputStatusResult;

import retrofit2.Call;
import retrofit2.Response;

public class GetOutputStatus extends IntentService {
    static final String TAG = "GET_PGM_STATUS";
    static final boolean D = false;

    public GetOutputStatus() {
        super("GetOutputStatus");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            int widgetId = intent.getIntExtra("androidWidgetidExtra", 0);
            // Both ids default to 0 when the extra is missing. The output id goes to the API as a
            // decimal string, e.g. 12 becomes "12".
            int pgmId = intent.getIntExtra("targetIdExtra", 0);
            DoLog("Getting current status of pgm " + pgmId);
            Call<GetOutputStatusResult> call = RequestFactory.get().getPgmStatus(String.valueOf(pgmId));
            Response<GetOutputStatusResult> response = null;
            try {
                // Synchronous call. A thrown exception leaves response null, so only the
                // connection-error broadcast below goes out.
                response = call.execute();
            } catch (Exception e) {
                DoLog(e.getMessage());
                Intent errorIntent = new Intent("lt.lanlelin.protegus2.output.widget").putExtra("subAction", "pgmSwitch")
                        .putExtra("androidWidgetidExtra", widgetId)
                        .putExtra("connectionErrorExtra", true);
                LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
            }
            if (response != null) {
                try {
                    if (response.isSuccess()) {
                        DoLog("Pgm status received, updating icon.");
                        GetOutputStatusResult result = response.body();
                        // The HTTP call succeeded, and the body's own flag now decides between the
                        // state payload and the server's error text.
                        if (result.isSuccess()) {
                            boolean pgmIsOn = result.isOn();
                            boolean pgmIsEnabled = result.isEnabled();
                            String iconId = result.getIcon();
                            Integer systemId = result.getSystem_id();
                            // The enabled flag travels under the plain key enabled, unlike the
                            // other extras here.
                            Intent widgetIntent = new Intent("lt.lanlelin.protegus2.output.widget").putExtra("subAction", "pgmSwitch")
                                    .putExtra("widgetIconIdExtra", iconId)
                                    .putExtra("pgmStateExtra", pgmIsOn)
                                    .putExtra("enabled", pgmIsEnabled)
                                    .putExtra("targetIdExtra", pgmId)
                                    .putExtra("systemIdExtra", systemId).putExtra("androidWidgetidExtra", widgetId);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(widgetIntent);
                            return;
                        }
                        // A reply marked unsuccessful sends the server's error text and returns,
                        // so the HTTP error broadcast below is not sent as well.
                        Intent errorIntent = new Intent("lt.lanlelin.protegus2.output.widget")
                                .putExtra("subAction", "pgmSwitch")
                                .putExtra("androidWidgetidExtra", widgetId)
                                .putExtra("errorExtra", result.getError());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
                        return;
                    }
                    // Reached only for a non-2xx status, whose code is sent as a string, e.g. 404
                    // becomes "404".
                    Intent errorIntent = new Intent("lt.lanlelin.protegus2.output.widget").putExtra("subAction", "pgmSwitch").putExtra("androidWidgetidExtra", widgetId)
                            .putExtra("requestErrorExtra", Integer.toString(response.code()));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
                } catch (Exception e2) {
                    // An exception while reading the response, such as an empty body, gives a
                    // generic "App error" reply.
                    DoLog(e2.getMessage());
                    Intent errorIntent = new Intent("lt.lanlelin.protegus2.output.widget").putExtra("subAction", "pgmSwitch")
                            .putExtra("androidWidgetidExtra", widgetId)
                            .putExtra("errorExtra", "App error");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
                }
            }

        }
    }

    /**
     * Logs under TAG only while D is true.
     */
    private void DoLog(String msg) {
        if (D) {
            Log.i(TAG, msg);
        }
    }
}
