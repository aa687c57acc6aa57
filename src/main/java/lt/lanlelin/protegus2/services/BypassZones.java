/*
 * Runs a zone-bypass request for one area on a worker thread and reports the outcome as a local
 * broadcast on the area widget action. The system id, area id, PIN, operation step and list of
 * zone ids come from the starting intent. Every reply echoes the operation step. The reply takes
 * one of four forms: a connection error, the server's error text, an HTTP status code, or a plain
 * acknowledgement.
 */
package lt.lanlelin.protegus2.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import lt.lanlelin.protegus2.requests.RequestFactory;
import lt.lanlelin.protegus2.serialized_objects.ZoneBypass;

import retrofit2.Call;
import retrofit2.Response;

public class BypassZones extends IntentService {
    static final String TAG = "BYPASS_ZONES";
    static final boolean D = false;

    public BypassZones() {
        super("IntentServiceBypassZones");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Missing id extras default to 0. The PIN, step and zone list are null when absent and
            // are passed on unchanged.
            int systemId = intent.getIntExtra("systemIdExtra", 0);
            int areaId = intent.getIntExtra("targetIdExtra", 0);
            String pin = intent.getStringExtra("areaPinExtra");
            String opStep = intent.getStringExtra("operationStepExtra");
            ArrayList<String> zones_to_bypass = intent.getStringArrayListExtra("zones_to_bypass");
            Call<ZoneBypass> call = RequestFactory.get().bypassZones(systemId, areaId, pin, zones_to_bypass);
            Response<ZoneBypass> response = null;
            try {
                // execute() runs the call synchronously, which onHandleIntent allows because it
                // runs off the main thread. When it throws, response stays null and the block
                // below is skipped, so only the connection-error broadcast goes out.
                response = call.execute();
            } catch (Exception e) {
                DoLog(e.getMessage());
                Intent bypassIntent = new Intent("lt.lanlelin.protegus2.area.widget").putExtra("operationStepExtra", opStep).putExtra("connectionErrorExtra", true);
                LocalBroadcastManager.getInstance(this).sendBroadcast(bypassIntent);
            }
            if (response != null) {
                try {
                    // This is the HTTP-level check. The body's own isSuccess() then separates an
                    // accepted bypass from one the server refused, and a refusal gets its error
                    // text attached.
                    if (response.isSuccess()) {
                        ZoneBypass result = response.body();
                        Intent bypassIntent = new Intent("lt.lanlelin.protegus2.area.widget").putExtra("operationStepExtra", opStep);
                        if (!result.isSuccess()) {
                            bypassIntent.putExtra("errorExtra", result.getError());
                        }
                        LocalBroadcastManager.getInstance(this).sendBroadcast(bypassIntent);
                        return;
                    }
                    Intent bypassIntent = new Intent("lt.lanlelin.protegus2.area.widget").putExtra("operationStepExtra", opStep).putExtra("requestErrorExtra", Integer.toString(response.code()));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(bypassIntent);
                    DoLog("Request failed");
                } catch (Exception e2) {
                    DoLog(e2.getMessage());
                    // A reply that cannot be read, such as an empty body, still gets an answer.
                    Intent bypassIntent = new Intent("lt.lanlelin.protegus2.area.widget").putExtra("operationStepExtra", opStep).putExtra("errorExtra", "App error");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(bypassIntent);
                }
            }
        }
    }

    /**
     * Writes to the log under TAG only while D is true.
     */
    private void DoLog(String msg) {
        if (D) {
            Log.i(TAG, msg);
        }
    }
}
