// Stand-in for the Tencent IM SDK's callback with a result value (see ImLocalStore).
package com.tencent.imsdk;

public interface TIMValueCallBack<T> {
    void onError(int code, String desc);

    void onSuccess(T t);
}
