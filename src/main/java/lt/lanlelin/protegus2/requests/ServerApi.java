/*
 * Declares the Retrofit calls made to the alarm server. RequestFactory builds them against the
 * address in Settings, so each path is resolved relative to it. Every reply type extends
 * ServerResult, which carries the success and error fields.
 */
package lt.lanlelin.protegus2.requests;

import java.util.ArrayList;

import lt.lanlelin.protegus2.serialized_objects.AreaList;
import lt.lanlelin.protegus2.serialized_objects.AreaStatus;
import lt.lanlelin.protegus2.serialized_objects.GetOutputStatusResult;
import lt.lanlelin.protegus2.serialized_objects.ZoneBypass;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The alarm server's API, relative to the server address in Settings.
 */
public interface ServerApi {
    @FormUrlEncoded
    @POST("api/bypass")
    Call<ZoneBypass> bypassZones(@Field("system_id") int systemId, @Field("area_id") int areaId,
                                 @Field("pin") String pin, @Field("zones") ArrayList<String> zones);

    @GET("api/areas")
    Call<AreaList> getAreaList();

    /**
     * area_id travels in the query string, not in a form body.
     */
    @GET("api/area")
    Call<AreaStatus> getAreaStatus(@Query("area_id") int areaId);

    /**
     * The pgm id is taken as text here, while setPgmStatus takes an int.
     */
    @GET("api/pgm")
    Call<GetOutputStatusResult> getPgmStatus(@Query("pgm_id") String pgmId);

    /**
     * Switches the pgm over and answers with its new state.
     */
    @FormUrlEncoded
    @POST("api/pgm/set")
    Call<GetOutputStatusResult> setPgmStatus(@Field("system_id") int systemId, @Field("pgm_id") int pgmId);
}
