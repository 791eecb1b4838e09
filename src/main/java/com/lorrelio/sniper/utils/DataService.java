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

import rx.d_2;

/**
 * Retrofit endpoints are resolved against the client's base URL, except getInstagramPhotos, which
 * takes a full URL per call.
 */
public interface DataService {
    @GET
    d_2<JSONObject> getInstagramPhotos(@Url String url);

    @GET("login")
    d_2<JSONObject> login(@Query("phone") String phoneNum);

    /**
     * The three login overloads share one path and differ only in the query parameters sent.
     */
    @GET("login")
    d_2<HttpResponse<UserInfoFromService>> login(@Query("phone") String phoneNum, @Query("code") String code);

    @GET("login")
    d_2<HttpResponse<UserInfoFromService>> login(@Query("phone") String mobile, @Query("fbPhoneToken") String fbPhoneToken, @Query("isFB") String isFB);

    @GET("likedMe")
    d_2<HttpResponse<UserInformationList>> getLikedMe();

    @GET("matches")
    d_2<HttpResponse<UserInformationList>> getMatches();

    @GET("recommend")
    d_2<JSONObject> getHomeItemList(@Query("token") String token, @Query("afterUser") int afterUser);

    @GET("recommend")
    d_2<JSONObject> getHomeItemList(@Query("token") String token, @Query("latitude") String latitude, @Query("longitude") String longitude);

    @GET("like")
    d_2<JSONObject> like(@Query("user_id") String user_id, @Query("type") int type);

    @GET("unLike")
    d_2<JSONObject> unMatches(@Query("user_id") String user_id);

    /**
     * pid is sent as a query parameter alongside the multipart file part.
     */
    @POST("updatePhotos")
    @Multipart
    d_2<HttpResponse<PictureInfo>> updatePhotos(@Query("pid") String pid, @Part MultipartBody.Part file);

    @GET("deletePhoto")
    d_2<JSONObject> deletePhotos(@Query("pid") String pid);

    @POST("uploadPhoto")
    @Multipart
    d_2<HttpResponse<PictureInfo>> uploadPhoto(@Part MultipartBody.Part file);

    @GET("fbLogin")
    d_2<HttpResponse<UserInfoFromService>> registerToServiceWithFacebook(@Query("token") String token);

    @GET("userInfo")
    d_2<JSONObject> getUserInfo();

    /**
     * Values in options are encoded by Retrofit, so callers pass raw text.
     */
    @GET("updateInfo")
    d_2<JSONObject> updateInfo(@QueryMap(encoded = false) Map<String, Object> options);

    @Multipart
    @POST("addVideo")
    d_2<JSONObject> addVideo(@Part MultipartBody.Part file);

    @GET("getHomeList")
    d_2<JSONObject> getHomeJson(@Query("version") int version);

    /**
     * The fixed type in the path selects the action, so clickLike and getSpeedStatus hit the same
     * endpoint with type 1 and 0.
     */
    @GET("speedLike?type=1")
    d_2<JSONObject> clickLike(@Query("user_id") String user_id);

    @GET("speedLike?type=0")
    d_2<JSONObject> getSpeedStatus(@Query("user_id") String userId);

    @GET("speedRecommend?type=0")
    d_2<JSONObject> openSpeedMatch();

    @GET("speedTalk?type=0")
    d_2<JSONObject> openChatNow(@Query("user_id") String user_id);

    @GET("speedTalk?type=1")
    d_2<JSONObject> getSpeedChatList();

    @GET("speedRecommend?type=1")
    d_2<JSONObject> startSearchSpeed();

    @GET("access_token")
    d_2<JSONObject> getAccessToken(@Query("grant_type") String grant_type, @Query("code") String code, @Query("access_token") String access_token);

    @Multipart
    @POST("access_token")
    d_2<JSONObject> getAccessToken(@Part MultipartBody.Part param);

    @Multipart
    @POST("changeAvatar")
    d_2<JSONObject> changeAvatar(@Part MultipartBody.Part param);
}
