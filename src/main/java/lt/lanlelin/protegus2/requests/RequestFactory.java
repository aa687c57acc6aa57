package lt.lanlelin.protegus2.requests;

import lt.lanlelin.protegus2.Settings;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Gives the server's API at the address Settings holds now, made again only when that changes.
 */
public class RequestFactory {
    private static String address;
    private static ServerApi api;

    public static synchronized ServerApi get() {
        String current = Settings.getServerAddress();
        if (api == null || !current.equals(address)) {
            api = new Retrofit.Builder()
                    .baseUrl(current)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ServerApi.class);
            address = current;
        }
        return api;
    }
}
