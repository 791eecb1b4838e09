/*
 * Keeps the signed-in user's profile in the "UserInfo" shared preferences and reads parts of it
 * back. A profile object is written field by field under fixed keys. The refresh method fetches
 * the profile from the server on an IO thread, parses it on the main thread and passes it to the
 * same writer, so readers see the new values once that write is applied. The readers depend on the
 * stored types: the photo list is kept as a JSON string, while the ban fields are kept as ints. A
 * separate helper maps an index and a gender to a bundled avatar drawable.
 */
package com.lorrelio.sniper.utils;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.lorrelio.sniper.R;
import com.lorrelio.sniper.model.PictureInfo;
import com.lorrelio.sniper.model.UserProfile;

import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Holds only static methods and no fields; all shared state lives in the preferences file.
 */
public class SaveUserInfoUtils {

    /**
     * Every key is rewritten on each call, so a string field that is null in the profile clears
     * that key rather than keeping the earlier value.
     */
    public static void saveUserInfo(UserProfile response) {
        Calendar.getInstance();
        List<PictureInfo> photos = response.getPhotos();
        // All writes go through one editor and reach readers together when apply runs at the end;
        // none of them is visible before that.
        SharedPreferences.Editor editor = ResProvider.sharePreferences("UserInfo").edit();
        editor.putString("id", response.getId());
        editor.putString("name", response.getName());
        editor.putString("userPhoto", response.getUserPhoto());
        editor.putString("desc", response.getDesc());
        editor.putString("instgramId", response.getInstgramId());
        editor.putString("gender", response.getGender());
        editor.putString("imUsername", response.getImUsername());
        editor.putString("work", response.getWork());
        editor.putString("school", response.getSchool());
        editor.putString("birthYear", response.getBirthYear());
        editor.putString("city", response.getCity());
        editor.putString("longitude", response.getLongitude());
        editor.putString("latitude", response.getLatitude());
        editor.putString("district", response.getDistrict());
        editor.putString("distanceWithin", response.getDistanceWithin());
        editor.putString("lookingFor", response.getLookingFor());
        editor.putString("ageRangeStart", response.getAgeRangeStart());
        editor.putString("ageRangeEnd", response.getAgeRangeEnd());
        editor.putString("newMatchesOn", response.getNewMatchesOn());
        editor.putString("messagesOn", response.getMessagesOn());
        editor.putString("superLikesOn", response.getSuperLikesOn());
        editor.putString("inAppVibrationsOn", response.getInAppVibrationsOn());
        editor.putString("isSmartPhotoOn", response.getIsSmartPhotoOn());
        editor.putString("isInsPhotoOn", response.getIsInsPhotoOn());
        editor.putString("inAppSoundsOn", response.getInAppSoundsOn());
        editor.putString("instgramToken", response.getInstgramToken());
        editor.putString("spotifyAccessToken", response.getSpotifyAccessToken());
        editor.putString("spotifyRefreshToken", response.getSpotifyRefreshToken());
        editor.putString("isShowWorkOn", response.getIsShowWorkOn());
        editor.putString("isShowSchoolOn", response.getIsShowSchoolOn());
        editor.putString("isShowGenderOn", response.getIsShowGenderOn());
        editor.putString("showMe", response.getShowMe());
        editor.putString("shieldBadInfo", response.getShieldBadInfo());
        editor.putString("spotifyId", response.getSpotifyId());
        editor.putString("is_display", response.getIs_display());
        editor.putString("imPassword", response.getImPassword());
        editor.putString("score", response.getScore());
        // These two fields are written as ints, so any reader must use getInt for them; reading
        // them with getString would fail with a ClassCastException.
        editor.putInt("isVip", response.getIsVip());
        editor.putInt("isAddSpeed", response.getIsAddSpeed());
        editor.putString("todayViewNum", response.getTodayViewNum());
        editor.putString("todayLikeNum", response.getTodayLikeNum());
        editor.putString("viewNum", response.getViewNum());
        editor.putString("likeNum", response.getLikeNum());
        // The photo list is stored as a Gson JSON array string; an empty list becomes "[]", which
        // is the value checkIfhaveAvatar tests for.
        editor.putString("photos", new Gson().toJson(photos));
        editor.putString("avatar", response.getAvatar());
        editor.putString("info_complete",response.getInfo_complete());
        // Stored as ints because getBantime and checkIfBaned read them back with getInt and a
        // default of 0.
        editor.putInt("ban_status",response.getBan_status());
        editor.putInt("ban_end_time",response.getBan_end_time());
        editor.putString("expansionSearch", response.getExpansionSearch());
        editor.putString("recommend_status", response.getRecommend_status());
        // apply updates the in-memory values at once and writes to disk in the background, so the
        // call returns without waiting on storage and reports no failure.
        editor.apply();
    }

    /**
     * Returns before the request finishes and gives the caller no result; callers see new values
     * only by reading the preferences later.
     */
    public static void UpdateUserInfo() {
        DataService dataService = RESTfulFactory.getInstance().createJson(DataService.class);
        // The request runs on the IO scheduler and its callbacks run on the Android main thread,
        // so saveUserInfo is called from the main thread.
        dataService.getUserInfo().
                subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<JSONObject>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed request is only logged, and the stored profile stays as it was.
                        Log.e("ant", "UpdateUserInfo1 onError: " + e.toString());
                    }

                    @SuppressLint("ResourceAsColor")
                    @Override
                    public void onNext(JSONObject Json) {
                        // The whole response is turned back into a string because
                        // JsonUtils.getUserProfile takes text, not the JSONObject.
                        String jstring = Json.toString();
                        // The response carries passwords and tokens, so its body is not logged
                        Log.e("ant", "UpdateUserInfo in MyProfileActivity onNext");
                        try {
                            // getInt throws JSONException when "code" is missing or is not a
                            // number, which skips the save and lands in the catch below.
                            int jsoncode = Json.getInt("code");
                            Log.e("SaveUserInfoUtils", "onNext: jsoncode:  " + jsoncode);
                            // Only a code of 1 counts as success; any other code leaves the stored
                            // profile untouched.
                            if (jsoncode == 1) {
                                UserProfile response = JsonUtils.getUserProfile(jstring);
                                // A null result from the parser also means nothing is saved.
                                if (response != null) {
                                    SaveUserInfoUtils.saveUserInfo(response);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Returns false only when the stored photo string is exactly "[]", the form of an empty list.
     * If no profile has been saved yet, the getString default is returned, and a null list is
     * stored by Gson as "null"; both of these count as having an avatar.
     */
    public static boolean checkIfhaveAvatar(){
        SharedPreferences sp = ResProvider.sharePreferences("UserInfo");
        String json = sp.getString("photos", "");
        if (json.equals("[]")) {
            return false;
        } else {
            return true;
        }
    }

    //获取封禁结束时间
    public static int getBantime() {
        int ban_endtime = 0;
        SharedPreferences sp = ResProvider.sharePreferences("UserInfo");
        // Returns the stored int as it is, without conversion, or 0 when no profile has been
        // saved.
        ban_endtime = sp.getInt("ban_end_time", 0);
        if(ban_endtime == 0){
            return ban_endtime;
        }else{
            return ban_endtime;
        }
    }



    //获取封禁状态
    public static int checkIfBaned() {
        int ban_status = 0;
        SharedPreferences sp = ResProvider.sharePreferences("UserInfo");
        // 0 is returned both when the stored status is 0 and when no profile has been saved.
        ban_status = sp.getInt("ban_status", 0);
        if(ban_status == 0){
            return ban_status;
        }else{
            return ban_status;
        }
    }

    /**
     * 根据随机数获取头像的id
     * @param randomIndex index of the avatar, 0 to 9
     * @param gender 1 for the boy avatars, otherwise the girl avatars
     * @return drawable id of the avatar, or the placeholder for an index out of range
     */
    public static int getIdFromRandomIndex(int randomIndex,int gender) {
        int id;
        // The index is shifted by one so that index 0 picks case 1. For example, randomIndex 4
        // with gender 1 gives case 5 and avater_boy_05, while randomIndex 10 or -1 gives case 11
        // or 0 and falls to the placeholder.
        switch (randomIndex + 1) {
            case 1:
                // Only gender 1 picks the boy set; any other value, including 0 or 2, picks the
                // girl set.
                if (gender == 1) {
                    id = R.drawable.avater_boy_01;
                } else {
                    id = R.drawable.avater_girl_01;
                }
                break;
            case 2:
                if (gender == 1) {
                    id = R.drawable.avater_boy_02;
                } else {
                    id = R.drawable.avater_girl_02;
                }
                break;
            case 3:
                if (gender == 1) {
                    id = R.drawable.avater_boy_03;
                } else {
                    id = R.drawable.avater_girl_03;
                }
                break;
            case 4:
                if (gender == 1) {
                    id = R.drawable.avater_boy_04;
                } else {
                    id = R.drawable.avater_girl_04;
                }
                break;
            case 5:
                if (gender == 1) {
                    id = R.drawable.avater_boy_05;
                } else {
                    id = R.drawable.avater_girl_05;
                }
                break;
            case 6:
                if (gender == 1) {
                    id = R.drawable.avater_boy_06;
                } else {
                    id = R.drawable.avater_girl_06;
                }
                break;
            case 7:
                if (gender == 1) {
                    id = R.drawable.avater_boy_07;
                } else {
                    id = R.drawable.avater_girl_07;
                }
                break;
            case 8:
                if (gender == 1) {
                    id = R.drawable.avater_boy_08;
                } else {
                    id = R.drawable.avater_girl_08;
                }
                break;
            case 9:
                if (gender == 1) {
                    id = R.drawable.avater_boy_09;
                } else {
                    id = R.drawable.avater_girl_09;
                }
                break;
            case 10:
                if(gender == 1){
                    id = R.drawable.avater_boy_10;
                }else{
                    id = R.drawable.avater_girl_10;
                }
                break;
            // Reached for any index outside 0 to 9, so the method returns the placeholder instead
            // of failing on a bad index.
            default:
                id = R.drawable.placeholder;
                break;
        }
        return id;
    }

}
