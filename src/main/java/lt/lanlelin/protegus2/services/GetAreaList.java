/*
 * Fetches the user's area list on a worker thread and reports it as a local broadcast on the
 * area-list result action. A successful reply carries the areas under the list key. A reply the
 * server marks unsuccessful carries the server's logged-in value instead.
 */
package lt.lanlelin.protegus2.services;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import lt.lanlelin.protegus2.requests.RequestFactory;
import lt.lanlelin.protegus2.serialized_objects.AreaList;

import retrofit2.Call;
import retrofit2.Response;

public class GetAreaList extends IntentService {
    public GetAreaList() {
        super("GetAreaList");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent carries no parameters; it only triggers the request.
        if (intent != null) {
            Call<AreaList> call = RequestFactory.get().getAreaList();
            try {
                Response<AreaList> response = call.execute();
                // A non-2xx response sends no broadcast, so receivers get no reply then.
                if (response.isSuccess()) {
                    AreaList list = response.body();
                    // The body's own success flag decides between sending the areas and sending
                    // the logged-in value.
                    if(list.isSuccess()) {
                        Intent areasIntent = new Intent("lt.lanlelin.protegus2.areaListResult");
                        areasIntent.putExtra("list", list.getAreas());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(areasIntent);
                    }
                    else{
                        Intent areasIntent = new Intent("lt.lanlelin.protegus2.areaListResult");
                        areasIntent.putExtra("error_not_logged_inExtra", list.getLoggedIn());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(areasIntent);
                    }
                }
            } catch (Exception e) {
                DoLog(e.getMessage());
                // A failed request or an unreadable reply is answered as a connection error.
                Intent areasIntent = new Intent("lt.lanlelin.protegus2.areaListResult");
                areasIntent.putExtra("connectionErrorExtra", true);
                LocalBroadcastManager.getInstance(this).sendBroadcast(areasIntent);
            }
        }
    }

    /**
     * Discards its message; nothing is logged.
     */
    private void DoLog(String msg) {
    }
}
