package lt.lanlelin.protegus2;

import android.app.Application;
import android.content.SharedPreferences;

/**
 * The app's Application. It keeps itself, so that services and widgets reach the app's settings
 * and texts with no activity open.
 */
public class Settings extends Application {
    private static Settings app;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
    }

    public static SharedPreferences get() {
        return app.getSharedPreferences("settings", MODE_PRIVATE);
    }

    /**
     * The alarm server's address, ending in "/": its web app and its API.
     */
    public static String getServerAddress() {
        return get().getString("server_address", app.getString(R.string.server_address));
    }

    /**
     * The app's text for a translation key: the string resource of that name, else the key itself.
     */
    public static String getTranslation(String key) {
        int id = app.getResources().getIdentifier(key, "string", app.getPackageName());
        return id == 0 ? key : app.getString(id);
    }
}
