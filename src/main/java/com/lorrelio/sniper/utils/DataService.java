/*
 * Declares the server API as a Retrofit interface, where each method maps to one HTTP call and
 * returns an RxJava Observable that emits the parsed body. Relative paths resolve against the base
 * URL of the Retrofit instance that builds it. Many calls yield a raw JSONObject, while others
 * yield an HttpResponse wrapping a model type. Several paths are shared by overloads that differ
 * only in their parameters.
 */
package com.lorrelio.sniper.utils;

import com.lorrelio.sniper.model.PictureInfo;
import com.lorrelio.sniper.model.UserInfoFromService;
import com.lorrelio.sniper.model.UserInformationList;

import java.util.Map;

import okhttp3.MultipartBody;

import org.json.JSONObject;

import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

import rx.Observable;

public interface DataService {
    @GET
    Observable<JSONObject> getInstagramPhotos(@Url String url);

    @GET("login")
    Observable<JSONObject> login(@Query("phone") String phoneNum);

    /**
     * Uses the same login path as the phone-only form and adds code, but the result is decoded
     * into a typed HttpResponse.
     */
    @GET("login")
    Observable<HttpResponse<UserInfoFromService>> login(@Query("phone") String phoneNum, @Query("code") String code);

    @GET("login")
    Observable<HttpResponse<UserInfoFromService>> login(@Query("phone") String mobile, @Query("fbPhoneToken") String fbPhoneToken, @Query("isFB") String isFB);

    @GET("likedMe")
    Observable<HttpResponse<UserInformationList>> getLikedMe();

    @GET("matches")
    Observable<HttpResponse<UserInformationList>> getMatches();

    /**
     * afterUser is a primitive, so it is always sent; the overload below sends coordinates
     * instead.
     */
    @GET("recommend")
    Observable<JSONObject> getHomeItemList(@Query("token") String token, @Query("afterUser") int afterUser);

    @GET("recommend")
    Observable<JSONObject> getHomeItemList(@Query("token") String token, @Query("latitude") String latitude, @Query("longitude") String longitude);

    @GET("like")
    Observable<JSONObject> like(@Query("user_id") String user_id, @Query("type") int type);

    @GET("unLike")
    Observable<JSONObject> unMatches(@Query("user_id") String user_id);

    /**
     * pid goes in the URL query, while the file is sent as the multipart body.
     */
    @POST("updatePhotos")
    @Multipart
    Observable<HttpResponse<PictureInfo>> updatePhotos(@Query("pid") String pid, @Part MultipartBody.Part file);

    @GET("deletePhoto")
    Observable<JSONObject> deletePhotos(@Query("pid") String pid);

    @POST("uploadPhoto")
    @Multipart
    Observable<HttpResponse<PictureInfo>> uploadPhoto(@Part MultipartBody.Part file);

    @GET("fbLogin")
    Observable<HttpResponse<UserInfoFromService>> registerToServiceWithFacebook(@Query("token") String token);

    @GET("userInfo")
    Observable<JSONObject> getUserInfo();

    /**
     * With encoded = false, Retrofit URL-encodes each key and the toString of each value; a null
     * key or value makes it throw.
     */
    @GET("updateInfo")
    Observable<JSONObject> updateInfo(@QueryMap(encoded = false) Map<String, Object> options);

    @Multipart
    @POST("addVideo")
    Observable<JSONObject> addVideo(@Part MultipartBody.Part file);

    @GET("getHomeList")
    Observable<JSONObject> getHomeJson(@Query("version") int version);

    /**
     * The fixed type=1 in the path is sent alongside user_id; getSpeedStatus calls the same path
     * with type=0.
     */
    @GET("speedLike?type=1")
    Observable<JSONObject> clickLike(@Query("user_id") String user_id);

    @GET("speedLike?type=0")
    Observable<JSONObject> getSpeedStatus(@Query("user_id") String userId);

    @GET("speedRecommend?type=0")
    Observable<JSONObject> openSpeedMatch();

    @GET("speedTalk?type=0")
    Observable<JSONObject> openChatNow(@Query("user_id") String user_id);

    @GET("speedTalk?type=1")
    Observable<JSONObject> getSpeedChatList();

    @GET("speedRecommend?type=1")
    Observable<JSONObject> startSearchSpeed();

    @GET("access_token")
    Observable<JSONObject> getAccessToken(@Query("grant_type") String grant_type, @Query("code") String code, @Query("access_token") String access_token);

    /**
     * Uses the same access_token path as the GET overload, but posts a single multipart part
     * instead of query parameters.
     */
    @Multipart
    @POST("access_token")
    Observable<JSONObject> getAccessToken(@Part MultipartBody.Part param);

    @Multipart
    @POST("changeAvatar")
    Observable<JSONObject> changeAvatar(@Part MultipartBody.Part param);
}
