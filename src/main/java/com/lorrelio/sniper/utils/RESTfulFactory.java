package com.lorrelio.sniper.utils;

import android.text.TextUtils;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.model.UserInfoFromService;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit services of the app server, with rx.Observable results. The base URL is the setting
 * R.string.base_url; requests to it carry the session token as query parameter "token" unless
 * they already have one. Absolute URLs elsewhere (R.string.instagram_url) get no token.
 */
public class RESTfulFactory {
    private static RESTfulFactory instance;

    private final Retrofit retrofit;
    private final Retrofit jsonRetrofit;

    private RESTfulFactory() {
        final String baseUrl = ResProvider.string(R.string.base_url);
        final String instagramUrl = ResProvider.string(R.string.instagram_url);
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        HttpUrl url = request.url();
                        String token = UserInfoFromService.getInstance().getToken();
                        // the Instagram stand-in may share the host of the app server
                        if (!TextUtils.isEmpty(token) && url.toString().startsWith(baseUrl)
                                && !url.toString().startsWith(instagramUrl) && url.queryParameter("token") == null) {
                            request = request.newBuilder()
                                    .url(url.newBuilder().addQueryParameter("token", token).build())
                                    .build();
                        }
                        return chain.proceed(request);
                    }
                })
                .build();
        // JSONObject results are parsed by JsonResponseBodyConverter, everything else by Gson
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(new JsonConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        jsonRetrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(new JsonConverterFactory())
                .build();
    }

    public static synchronized RESTfulFactory getInstance() {
        if (instance == null) {
            instance = new RESTfulFactory();
        }
        return instance;
    }

    /**
     * Results are HttpResponse<T> envelopes mapped by Gson, or JSONObject.
     */
    public <S> S create(Class<S> service) {
        return retrofit.create(service);
    }

    /**
     * Results are org.json.JSONObject (null for a body that is not a JSON object).
     */
    public <S> S createJson(Class<S> service) {
        return jsonRetrofit.create(service);
    }

    /**
     * Answers JSONObject result types with JsonResponseBodyConverter.
     */
    private static class JsonConverterFactory extends Converter.Factory {
        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            if (type == JSONObject.class) {
                return new JsonResponseBodyConverter<JSONObject>();
            }
            return null;
        }
    }
}
