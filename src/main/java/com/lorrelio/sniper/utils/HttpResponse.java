package com.lorrelio.sniper.utils;

/**
 * The server's reply envelope {"code": int, "msg": string, "data": T}; code 1 means success.
 */
public class HttpResponse<T> {
    private int code;
    private String msg;
    private T data;

    public T getData() {
        return data;
    }
}
