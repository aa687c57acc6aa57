/*
 * Fetches one area's status for an area widget on a worker thread and answers with a local
 * broadcast on the area widget action. The widget id, area id and operation step from the starting
 * intent are echoed back with the reply. A successful reply copies the server's area fields into
 * extras. Other outcomes send a connection error, the server's error and logged-in value, an HTTP
 * status code, or a generic app error.
 */
package lt.lanlelin.protegus2.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import lt.lanlelin.protegus2.requests.RequestFactory;
import lt.lanlelin.protegus2.serialized_objects.AreaStatus;

import retrofit2.Call;
import retrofit2.Response;

public class GetAreaStatus extends IntentService {
    static final String TAG = "GET_AREA_STATUS";
    static final boolean D = false;

    public GetAreaStatus() {
        super("IntentServiceGetAreaStatus");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null){
            // Missing ids default to 0 and a missing step to null, and they are sent back as
            // received.
            int widgetId = intent.getIntExtra("androidWidgetidExtra", 0);
            String opStep = intent.getStringExtra("operationStepExtra");
            int areaId = intent.getIntExtra("targetIdExtra", 0);

            Call<AreaStatus> call = RequestFactory.get().getAreaStatus(areaId);
            Response<AreaStatus> response = null;
            try {
                // Synchronous call. On failure response stays null, so only the connection-error
                // broadcast is sent and the response block is skipped.
                response = call.execute();
            } catch (Exception e) {
                DoLog(e.getMessage());
                Intent errorIntent = new Intent("lt.lanlelin.protegus2.area.widget").putExtra("androidWidgetidExtra", widgetId)
                        .putExtra("operationStepExtra", opStep)
                        .putExtra("targetIdExtra", areaId)
                        .putExtra("connectionErrorExtra", true);
                LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
            }
            if (response != null) {
                try {
                    if (response.isSuccess()) {
                        DoLog("Area status received, updating icon.");
                        AreaStatus result = response.body();
                        if (result.isSuccess()) {
                            Integer systemId = result.getSystem_id();
                            // areaId is replaced by the id the server reports, so the success
                            // broadcast names the server's area. The error branches below still
                            // see the requested id, because this path returns first.
                            areaId = result.getArea_id();
                            String iconId = result.getStatus();
                            boolean askForPin = result.isAsk_for_pin();
                            boolean stayAwake = result.isNo_stay_sleep();
                            boolean areaAlarmed = result.isAlarmed();
                            boolean canReact = result.isReact();
                            boolean usePin = result.isUsePassword();
                            // Bound-to-pgm and pgm-enabled come back as integers and are sent as
                            // true only when equal to 1. noStaySleepExtra takes isNo_stay_sleep
                            // unchanged.
                            Intent widgetIntent = new Intent("lt.lanlelin.protegus2.area.widget").putExtra("targetIdExtra", areaId)
                                    .putExtra("systemIdExtra", systemId).putExtra("androidWidgetidExtra", widgetId)
                                    .putExtra("widgetIconIdExtra", iconId).putExtra("widgetTypeExtra", "areaWidgetType")
                                    .putExtra("askForPinExtra", askForPin).putExtra("noStaySleepExtra", stayAwake)
                                    .putExtra("operationStepExtra", opStep).putExtra("areaIdAlarmedExtra", areaAlarmed)
                                    .putExtra("canReactExtra", canReact).putExtra("usePasswordExtra", usePin)
                                    .putExtra("areaIsBoundToPgmExtra", result.isAreaBoundToPgm() == 1)
                                    .putExtra("pgmIsEnabledExtra", result.isPgmEnabled() == 1)
                                    .putExtra("useAwayExtra", result.isUseAway());
                            LocalBroadcastManager.getInstance(this).sendBroadcast(widgetIntent);
                            return;
                        }
                        // An unsuccessful body sends the server's error text and its logged-in
                        // value alongside the widget id, area id and step.
                        DoLog("Failed to get area status. " + result.getError());
                        Intent widgetIntent = new Intent("lt.lanlelin.protegus2.area.widget");
                        widgetIntent.putExtra("androidWidgetidExtra", widgetId);
                        widgetIntent.putExtra("targetIdExtra", areaId);
                        widgetIntent.putExtra("errorExtra", result.getError());
                        widgetIntent.putExtra("operationStepExtra", opStep);
                        widgetIntent.putExtra("error_not_logged_inExtra", result.getLoggedIn());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(widgetIntent);
                    } else {
                        // Non-2xx status: the HTTP code is sent as a string in requestErrorExtra,
                        // e.g. 500 becomes "500".
                        Intent errorIntent = new Intent("lt.lanlelin.protegus2.area.widget").putExtra("androidWidgetidExtra", widgetId)
                                .putExtra("targetIdExtra", areaId).putExtra("operationStepExtra", opStep)
                                .putExtra("requestErrorExtra", Integer.toString(response.code()));
                        LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
                    }
                } catch (Exception e2) {
                    DoLog(e2.getMessage());

                    // An exception while reading the reply, such as an empty body, sends App error
                    // with only the step attached, without the widget or area id.
                    Intent widgetIntent = new Intent("lt.lanlelin.protegus2.area.widget");
                    widgetIntent.putExtra("errorExtra", "App error");
                    widgetIntent.putExtra("operationStepExtra", opStep);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(widgetIntent);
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
