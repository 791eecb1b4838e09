/*
 * Retrofit converter that reads the whole response body as a string and parses it into a
 * JSONObject, returning null when the text is not valid JSON.
 */
package com.lorrelio.sniper.utils;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Converter;

final class JsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {

    @Override
    public T convert(ResponseBody responseBody) throws IOException {
        T t = null;
        try {
            t = (T) new JSONObject(responseBody.string());
        } catch (JSONException e) {
        }
        return t;
    }
}
