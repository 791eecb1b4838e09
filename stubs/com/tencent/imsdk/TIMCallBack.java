// Stand-in for the Tencent IM SDK's result callback (see ImLocalStore).
package com.tencent.imsdk;

public interface TIMCallBack {
    void onError(int code, String desc);

    void onSuccess();
}
