package lt.lanlelin.protegus2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The app's main screen: the alarm server's web app, full screen, at the intent's "path" when it
 * carries one. While it is open it takes the app's general broadcasts: log lines and the push
 * token, which it keeps in Settings under "fcm_token".
 */
public class FullscreenActivity extends Activity {

    private final BroadcastReceiver generalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String subAction = intent.getStringExtra("subAction");
            if ("logSubAction".equals(subAction)) {
                Log.i(intent.getStringExtra("tagExtra"), intent.getStringExtra("messageExtra"));
            } else if ("fcmTokenSubAction".equals(subAction)) {
                Settings.get().edit().putString("fcm_token", intent.getStringExtra("fcmTokenExtra")).apply();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        LocalBroadcastManager.getInstance(this).registerReceiver(generalReceiver, new IntentFilter("lt.lanlelin.protegus2.general"));

        String url = Settings.getServerAddress();
        String path = getIntent().getStringExtra("path");
        if (path != null) {
            url += path;
        }
        webView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(generalReceiver);
        super.onDestroy();
    }
}
