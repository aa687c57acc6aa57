package lt.lanlelin.protegus2.requests;

import lt.lanlelin.protegus2.Settings;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Gives the server's API at the address Settings holds now.
 */
public class RequestFactory {
    public static ServerApi get() {
        return new Retrofit.Builder()
                .baseUrl(Settings.getServerAddress())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ServerApi.class);
    }
}
