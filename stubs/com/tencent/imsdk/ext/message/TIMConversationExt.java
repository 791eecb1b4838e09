// Stand-in for the Tencent IM SDK's conversation extension: history and unread marks of the
// signed-in user's conversation (see com.tencent.imsdk.ImLocalStore).
package com.tencent.imsdk.ext.message;

import com.tencent.imsdk.ImLocalStore;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMValueCallBack;

import java.util.List;

public class TIMConversationExt {

    private final TIMConversation conversation;

    public TIMConversationExt(TIMConversation conversation) {
        this.conversation = conversation;
    }

    /**
     * Reports the newest count messages, newest first, on the main thread. The app always passes a
     * null lastMsg (start from the newest).
     */
    public void getMessage(int count, TIMMessage lastMsg, final TIMValueCallBack<List<TIMMessage>> callBack) {
        final List<TIMMessage> result = ImLocalStore.newest(conversation.getPeer(), count);
        ImLocalStore.post(new Runnable() {
            @Override
            public void run() {
                callBack.onSuccess(result);
            }
        });
    }

    /**
     * The messages received and not yet marked read.
     */
    public long getUnreadMessageNum() {
        return ImLocalStore.unreadCount(conversation.getPeer());
    }

    /**
     * The newest count messages, newest first; empty when there is none.
     */
    public List<TIMMessage> getLastMsgs(long count) {
        return ImLocalStore.newest(conversation.getPeer(), count);
    }

    /**
     * Marks every message of the conversation read. The app always passes a null lastRead (all).
     */
    public void setReadMessage(TIMMessage lastRead, final TIMCallBack callBack) {
        ImLocalStore.markRead(conversation.getPeer());
        ImLocalStore.post(new Runnable() {
            @Override
            public void run() {
                callBack.onSuccess();
            }
        });
    }
}
