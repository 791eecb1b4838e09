// Stand-in for the Tencent IM SDK's message. The sender, conversation, id, time and status are
// filled in when it is sent (see ImLocalStore).
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;

public class TIMMessage {

    final List<TIMElem> elements = new ArrayList<>();
    String sender;
    TIMConversation conversation;
    boolean self;
    TIMMessageStatus status = TIMMessageStatus.Sending;
    String msgId;
    long timestamp;
    boolean read = true;

    /**
     * Always 0: the element is attached.
     */
    public int addElement(TIMElem elem) {
        elements.add(elem);
        return 0;
    }

    public int getElementCount() {
        return elements.size();
    }

    public TIMElem getElement(int i) {
        return elements.get(i);
    }

    public String getSender() {
        return sender;
    }

    public TIMConversation getConversation() {
        return conversation;
    }

    public boolean isSelf() {
        return self;
    }

    public TIMMessageStatus status() {
        return status;
    }

    public String getMsgId() {
        return msgId;
    }

    /**
     * The send time in seconds.
     */
    public long timestamp() {
        return timestamp;
    }

    /**
     * The sender's profile as last set with modifyProfile, or null.
     */
    public TIMUserProfile getSenderProfile() {
        return ImLocalStore.profiles.get(sender);
    }

    /**
     * The message itself; the app only reads its sender.
     */
    public TIMMessage getMsg() {
        return this;
    }
}
