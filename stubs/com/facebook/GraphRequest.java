package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's Graph request. Only the "me" request is served, answered here
 * from the account of the given token: id, name, first_name, last_name, picture.data.url and
 * permissions.data (public_profile granted), no email. The picture URL points at a host that
 * never resolves, so loading it fails like any missing picture.
 */
public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final Callback callback;

    private GraphRequest(AccessToken accessToken, Callback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, Callback callback) {
        return new GraphRequest(accessToken, callback);
    }

    /**
     * The reply comes later on the main thread; without a token its JSON body is null.
     */
    public void executeAsync() {
        final GraphResponse response = new GraphResponse(accessToken == null ? null : me(accessToken.getUserId()));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private static JSONObject me(String userId) {
        try {
            JSONObject permission = new JSONObject()
                    .put("permission", "public_profile")
                    .put("status", "granted");
            return new JSONObject()
                    .put("id", userId)
                    .put("name", "Device User")
                    .put("first_name", "Device")
                    .put("last_name", "User")
                    .put("picture", new JSONObject().put("data",
                            new JSONObject().put("url", "https://picture.invalid/" + userId + ".jpg")))
                    .put("permissions", new JSONObject().put("data", new JSONArray().put(permission)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
