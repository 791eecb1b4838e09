package com.lorrelio.sniper.utils.service;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A Retrofit callback that also hears upload progress (from FileRequestBody); a reply goes to
 * onSuccess.
 */
public abstract class RetrofitCallback<T> implements Callback<T> {

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        onSuccess(call, response);
    }

    public abstract void onSuccess(Call<T> call, Response<T> response);

    /**
     * @param total    bytes to send
     * @param progress bytes sent so far
     */
    public abstract void onLoading(long total, long progress);
}
