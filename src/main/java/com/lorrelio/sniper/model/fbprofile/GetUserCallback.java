/*
 * Adapts a Facebook GraphRequest.Callback to a simpler listener that receives a User. The
 * constructor builds the callback once, and getCallback hands out that same instance to be
 * attached to a GraphRequest. When a response arrives, its JSON body is parsed by jsonToUser and
 * the result is forwarded to the IGetUserResponse given at construction.
 */
package com.lorrelio.sniper.model.fbprofile;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.lorrelio.sniper.model.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUserCallback {

    private IGetUserResponse mGetUserResponse;
    private GraphRequest.Callback mCallback;

    public interface IGetUserResponse {
        void onCompleted(User user);
    }

    public GetUserCallback(IGetUserResponse getUserResponse) {
        mGetUserResponse = getUserResponse;
        mCallback = new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                User user = null;
                try {
                    final JSONObject json = response.getJSONObject();
                    // A missing JSON body returns early, so the listener is not called at all in
                    // this case.
                    if (json == null) {
                        return;
                    }
                    user = jsonToUser(json);
                } catch (final JSONException e) {
                    // not handling the exception
                }

                // This is reached after a JSONException too, with user still null, so the listener
                // must accept a null User.
                mGetUserResponse.onCompleted(user);
            }
        };
    }

    private User jsonToUser(JSONObject json) throws JSONException {
        final String picture = json.getJSONObject("picture").getJSONObject("data").getString("url");
        final String name = json.getString("name");
        final String first_name = json.getString("first_name");
        final String last_name = json.getString("last_name");
        final String id = json.getString("id");
        // Email is the only optional key. A missing picture, name, id or permissions entry throws
        // JSONException instead.
        String email = null;
        if (json.has("email")) {
            email = json.getString("email");
        }

        final StringBuilder sb = new StringBuilder();
        final JSONArray jsonArray = json.getJSONObject("permissions").getJSONArray("data");
        sb.append("Permissions:\n");
        // Writes one "permission: status" line per entry. For example, two entries give
        // "Permissions:\npublic_profile: granted\nemail: declined\n".
        for (int i = 0; i < jsonArray.length(); i++) {
            sb.append(jsonArray.getJSONObject(i).get("permission")).append(": ")
                    .append(jsonArray.getJSONObject(i).get("status")).append("\n");
        }
        final String permissions = sb.toString();
        return new User(picture, name, first_name, last_name, id, email, permissions);
    }

    public GraphRequest.Callback getCallback() {
        return mCallback;
    }

}
