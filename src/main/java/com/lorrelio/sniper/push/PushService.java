/*
 * Retrofit declarations of the push endpoints, each returning an RxJava Observable of the JSON
 * reply. Two of them register a push token and timezone at addPush, one also sending a version,
 * and fetchPush sends delivery or open receipts.
 */
package com.lorrelio.sniper.push;

import org.json.JSONObject;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface PushService {
    @GET("addPush")
    Observable<JSONObject> registerPush(@Query("pushToken") String pushToken, @Query("timezone") int timezone);

    @GET("user/getPush")
    Observable<JSONObject> fetchPush(@Query("type") int type, @Query("messageid") String messageId);//type=1,确认到达；type=2，确认打开

    @GET("addPush")
    Observable<JSONObject> registerPushWithVersion(@Query("pushToken") String pushToken, @Query("timezone") int timezone, @Query("version") String version);
}
