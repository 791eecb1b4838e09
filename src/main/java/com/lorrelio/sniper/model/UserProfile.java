/*
 * Mirrors the signed-in user's own server record, with one getter per field and no setters, so
 * every value comes only from the JSON mapping. Most settings, switches and counters are strings,
 * and callers compare or parse them as text; only isVip, isAddSpeed, ban_status and ban_end_time
 * are ints. LoginActivity reads three fields from it after a sign-in. It uses imUsername and
 * imPassword as the IM identifier and signature, and treats a null or empty name as an unfinished
 * profile that needs setup.
 */
package com.lorrelio.sniper.model;

import java.util.List;

/**
 * The signed-in user's own profile, the data of the userInfo reply; field names are the JSON keys.
 */
public class UserProfile {
    private String id;
    /**
     * A null or empty value sends a fresh sign-in to profile setup rather than to the main screen.
     */
    private String name;
    private String userPhoto;
    private String desc;
    private String instgramId;
    private String gender;
    /**
     * The IM identifier: LoginActivity passes it to the TLS and IM logins and stores it as
     * UserInfo's id.
     */
    private String imUsername;
    private String work;
    private String school;
    /**
     * Year first, e.g. "1990".
     */
    private String birthYear;
    private String city;
    private String longitude;
    private String latitude;
    private String district;
    /**
     * The search settings distanceWithin, lookingFor and the age range stay as strings, so a
     * caller parses them before doing arithmetic, e.g. "18" to 18.
     */
    private String distanceWithin;
    private String lookingFor;
    private String ageRangeStart;
    private String ageRangeEnd;
    /**
     * The switches from here to inAppSoundsOn are strings, not booleans, so a caller compares them
     * as text. MyProfileActivity, for example, shows the Instagram id only when the stored
     * isInsPhotoOn equals "1".
     */
    private String newMatchesOn;
    private String messagesOn;
    private String superLikesOn;
    private String inAppVibrationsOn;
    private String isSmartPhotoOn;
    private String isInsPhotoOn;
    private String inAppSoundsOn;
    private String instgramToken;
    private String spotifyAccessToken;
    private String spotifyRefreshToken;
    private String isShowWorkOn;
    private String isShowSchoolOn;
    private String isShowGenderOn;
    private String showMe;
    private String shieldBadInfo;
    private String spotifyId;
    private String is_display;
    /**
     * Used as the IM user signature: LoginActivity passes it to both logins and to
     * UserInfo.setUserSig.
     */
    private String imPassword;
    private String score;
    /**
     * The view and like counts are strings; Integer.parseInt throws on a null or empty one, so
     * check before parsing.
     */
    private String todayViewNum;
    private String todayLikeNum;
    private String viewNum;
    private String likeNum;
    private String avatar;
    /**
     * Profile completeness, 0 to 100.
     */
    private String info_complete;
    private String expansionSearch;
    private String recommend_status;
    /**
     * 0 = not VIP.
     */
    private int isVip;
    /**
     * Being ints, these four read 0 rather than null when never assigned.
     */
    private int isAddSpeed;
    private int ban_status;
    private int ban_end_time;
    /**
     * Nothing here copies the list, and it has no setter.
     */
    private List<PictureInfo> photos;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUserPhoto() {
        return userPhoto;
    }

    public String getDesc() {
        return desc;
    }

    public String getInstgramId() {
        return instgramId;
    }

    public String getGender() {
        return gender;
    }

    public String getImUsername() {
        return imUsername;
    }

    public String getWork() {
        return work;
    }

    public String getSchool() {
        return school;
    }

    public String getBirthYear() {
        return birthYear;
    }

    public String getCity() {
        return city;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getDistrict() {
        return district;
    }

    public String getDistanceWithin() {
        return distanceWithin;
    }

    public String getLookingFor() {
        return lookingFor;
    }

    public String getAgeRangeStart() {
        return ageRangeStart;
    }

    public String getAgeRangeEnd() {
        return ageRangeEnd;
    }

    public String getNewMatchesOn() {
        return newMatchesOn;
    }

    public String getMessagesOn() {
        return messagesOn;
    }

    public String getSuperLikesOn() {
        return superLikesOn;
    }

    public String getInAppVibrationsOn() {
        return inAppVibrationsOn;
    }

    public String getIsSmartPhotoOn() {
        return isSmartPhotoOn;
    }

    public String getIsInsPhotoOn() {
        return isInsPhotoOn;
    }

    public String getInAppSoundsOn() {
        return inAppSoundsOn;
    }

    public String getInstgramToken() {
        return instgramToken;
    }

    public String getSpotifyAccessToken() {
        return spotifyAccessToken;
    }

    public String getSpotifyRefreshToken() {
        return spotifyRefreshToken;
    }

    public String getIsShowWorkOn() {
        return isShowWorkOn;
    }

    public String getIsShowSchoolOn() {
        return isShowSchoolOn;
    }

    public String getIsShowGenderOn() {
        return isShowGenderOn;
    }

    public String getShowMe() {
        return showMe;
    }

    public String getShieldBadInfo() {
        return shieldBadInfo;
    }

    public String getSpotifyId() {
        return spotifyId;
    }

    public String getIs_display() {
        return is_display;
    }

    public String getImPassword() {
        return imPassword;
    }

    public String getScore() {
        return score;
    }

    public String getTodayViewNum() {
        return todayViewNum;
    }

    public String getTodayLikeNum() {
        return todayLikeNum;
    }

    public String getViewNum() {
        return viewNum;
    }

    public String getLikeNum() {
        return likeNum;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getInfo_complete() {
        return info_complete;
    }

    public String getExpansionSearch() {
        return expansionSearch;
    }

    public String getRecommend_status() {
        return recommend_status;
    }

    public int getIsVip() {
        return isVip;
    }

    public int getIsAddSpeed() {
        return isAddSpeed;
    }

    public int getBan_status() {
        return ban_status;
    }

    public int getBan_end_time() {
        return ban_end_time;
    }

    public List<PictureInfo> getPhotos() {
        return photos;
    }
}
