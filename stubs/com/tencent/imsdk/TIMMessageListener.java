// Stand-in for the Tencent IM SDK's new-message listener (see ImLocalStore).
package com.tencent.imsdk;

import java.util.List;

public interface TIMMessageListener {
    /**
     * Gets the messages that reached the signed-in user. The return value is not used: every
     * listener gets every message.
     */
    boolean onNewMessages(List<TIMMessage> msgs);
}
