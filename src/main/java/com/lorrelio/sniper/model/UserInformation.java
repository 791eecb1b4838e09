/*
 * Holds another user's profile exactly as the server's JSON gives it, with every scalar kept as a
 * string. Callers therefore parse numbers, years and flags themselves, e.g. taking "1990" from
 * birthYear or comparing gender with "1". The class and its PictureInfo list are both
 * Serializable, so a whole user can be written out in one piece.
 */
package com.lorrelio.sniper.model;

import java.io.Serializable;
import java.util.List;

/**
 * A user shown on cards, matches and liked-me lists; field names are the JSON keys. SpeedUserInfo
 * adds user_id, virtualAvatar and endTime, so those names must not be declared here.
 */
public class UserInformation implements Serializable {
    /**
     * id, avatar, gender, imUsername, latitude, longitude, time and photos have getters only, so
     * they are set solely by the JSON mapping.
     */
    private String id;
    private String name;
    private String avatar;
    /**
     * Year first, e.g. "1990"; readers use the first four characters.
     */
    private String birthYear;
    private String city;
    private String desc;
    /**
     * "1" male, "2" female.
     */
    private String gender;
    private String imUsername;
    private String instgramId;
    private String instgramToken;
    /**
     * "1" when the Instagram gallery is shown.
     */
    private String isInsPhotoOn;
    /**
     * Coordinates stay strings, so a caller parses them before using them as numbers.
     */
    private String latitude;
    private String longitude;
    private String school;
    /**
     * Match time in epoch seconds.
     */
    private String time;
    private String work;
    /**
     * A getter with no setter; callers receive the list itself.
     */
    private List<PictureInfo> photos;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Setters exist only for name, birthYear, city, desc, the Instagram fields, school and work;
     * each replaces the value with no checks, so null or "" are accepted.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getBirthYear() {
        return birthYear;
    }

    public void setBirthYear(String birthYear) {
        this.birthYear = birthYear;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getGender() {
        return gender;
    }

    public String getImUsername() {
        return imUsername;
    }

    public String getInstgramId() {
        return instgramId;
    }

    public void setInstgramId(String instgramId) {
        this.instgramId = instgramId;
    }

    public String getInstgramToken() {
        return instgramToken;
    }

    public void setInstgramToken(String instgramToken) {
        this.instgramToken = instgramToken;
    }

    public String getIsInsPhotoOn() {
        return isInsPhotoOn;
    }

    public void setIsInsPhotoOn(String isInsPhotoOn) {
        this.isInsPhotoOn = isInsPhotoOn;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getSchool() {
        return school;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public String getTime() {
        return time;
    }

    public String getWork() {
        return work;
    }

    public void setWork(String work) {
        this.work = work;
    }

    public List<PictureInfo> getPhotos() {
        return photos;
    }
}
