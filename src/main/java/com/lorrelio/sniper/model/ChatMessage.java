/*
 * Pairs a Tencent IM TIMMessage with a separate lastMessageTime value. The time is set on its own
 * and is not derived from the message in this class.
 */
package com.lorrelio.sniper.model;

import com.tencent.imsdk.TIMMessage;

public class ChatMessage {

    public TIMMessage getMessage() {
        return message;
    }

    public void setMessage(TIMMessage message) {
        this.message = message;
    }

    private TIMMessage message;
    public long getLastMessageTime() {
        return lastMessageTime;
    }

    public void setLastMessageTime(long lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    private long lastMessageTime;

}
