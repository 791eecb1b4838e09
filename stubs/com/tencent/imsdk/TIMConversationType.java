// Stand-in for the Tencent IM SDK's conversation type: only one-to-one chats here.
package com.tencent.imsdk;

public enum TIMConversationType {
    C2C
}
