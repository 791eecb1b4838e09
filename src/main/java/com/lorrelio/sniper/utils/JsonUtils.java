/*
 * Turns JSON text from server responses into model objects with Gson, mostly by parsing with
 * org.json first and handing a sub-object's text to Gson. Parse failures caught here are printed,
 * not rethrown, and the method returns null, an empty or partial list, or a default-constructed
 * object instead. Three helpers expect a wrapper object carrying code, msg and data keys.
 */
package com.lorrelio.sniper.utils;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.lorrelio.sniper.model.SpeedUserInfo;
import com.lorrelio.sniper.model.UserInformation;
import com.lorrelio.sniper.model.UserProfile;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * Each element is parsed on its own, so one that Gson rejects is skipped and the rest kept; a
     * non-object element ends the loop with what was parsed so far, and text that is not a JSON
     * array gives an empty list.
     */
    public static <T> List<T> getListFromArrayJson(Class<T> clz, String jsonData) {
        List<T> list = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(jsonData);
            for(int i = 0; i < jsonArray.length(); i++){
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                try {
                    list.add(new Gson().fromJson(jsonObject.toString(), clz));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }

    public static <T> T getInfo(Class<T> clz, String jsonData) throws IllegalAccessException, InstantiationException {
        T t = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            // code and msg must be present, since getInt and getString throw on a missing key and
            // the catch then leaves the result null; the same holds when data is not an object.
            int code = jsonObject.getInt("code");
            String msg = jsonObject.getString("msg");
            JSONObject data = jsonObject.getJSONObject("data");
            try {
                t = new Gson().fromJson(data.toString(), clz);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return t;
    }

    public static UserProfile getUserProfile(String jsonData) {
        // This default-constructed profile is returned when the wrapper cannot be parsed; a Gson
        // failure on data is not caught here.
        UserProfile userProfile = new UserProfile();
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            int code = jsonObject.getInt("code");
            String msg = jsonObject.getString("msg");
            JSONObject data = jsonObject.getJSONObject("data");
            userProfile = new Gson().fromJson(data.toString(), UserProfile.class);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return userProfile;
    }

    public static <T> ArrayList<T> getTypeListFromData(Type type, JSONObject jsonObject) {
        ArrayList<T> list = null;
        try {
            // A null object or empty data value returns null, and a missing data key ends in the
            // catch with null too; the type must describe the list Gson builds.
            if(jsonObject != null && !TextUtils.isEmpty(jsonObject.getString("data"))) {
                list = new Gson().fromJson(jsonObject.getString("data"), type);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }

    public static <T> ArrayList<T> getTypeListFromData(Type type, String jsonData) {
        ArrayList<T> list = null;
        try {
            // Null or empty text returns null without calling Gson; a Gson failure is caught and
            // also yields null.
            if(!TextUtils.isEmpty(jsonData)) {
                list = new Gson().fromJson(jsonData, type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Nothing is caught here, so a Gson failure reaches the caller.
     */
    public static <T> T getAccessToken(JSONObject jsonObject, Class<T> clz) {
        return new Gson().fromJson(jsonObject.toString(), clz);
    }

    /**
     * Gson turns a list into a JSON array, so it is parsed as one; null on a parse failure.
     */
    public static JSONArray getJsonFromListData(List<UserInformation> userInformation) {
        String json = new Gson().toJson(userInformation);
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonArray;
    }

    public static SpeedUserInfo getSpeedUser(String jsonData) {
        SpeedUserInfo speedUserInfo = new SpeedUserInfo();

        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            int code = jsonObject.getInt("code");
            String msg = jsonObject.getString("msg");
            JSONObject dataObj = jsonObject.getJSONObject("data");
            int limit = dataObj.getInt("limit");
            // A limit of 0 parses the nested user object; any other value logs and returns null,
            // while a JSON failure returns the default-constructed SpeedUserInfo from above.
            if(limit == 0) {
                speedUserInfo = new Gson().fromJson(dataObj.getJSONObject("user").toString(), SpeedUserInfo.class);
            } else {
                Log.e("JsonUtils", "getSpeedUser: 该账户已被限制");
                speedUserInfo = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return speedUserInfo;
    }
}
