package com.facebook;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's Graph reply: only the JSON body.
 */
public class GraphResponse {

    private final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    /**
     * Null when the request had no signed-in account.
     */
    public JSONObject getJSONObject() {
        return jsonObject;
    }
}
