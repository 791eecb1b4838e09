// Stand-in for the Tencent IM SDK's message send status.
package com.tencent.imsdk;

public enum TIMMessageStatus {
    Sending,
    SendSucc
}
