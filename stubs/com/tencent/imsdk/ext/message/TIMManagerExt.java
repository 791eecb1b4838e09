// Stand-in for the Tencent IM SDK's conversation-list extension (see
// com.tencent.imsdk.ImLocalStore).
package com.tencent.imsdk.ext.message;

import com.tencent.imsdk.ImLocalStore;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;

import java.util.List;

public class TIMManagerExt {

    private static final TIMManagerExt instance = new TIMManagerExt();

    public static TIMManagerExt getInstance() {
        return instance;
    }

    /**
     * The signed-in user's conversations that hold a message, latest activity first; empty when
     * nobody is signed in.
     */
    public List<TIMConversation> getConversationList() {
        return ImLocalStore.conversationList();
    }

    /**
     * Removes the signed-in user's conversation with peer and its messages; the peer keeps theirs.
     */
    public boolean deleteConversationAndLocalMsgs(TIMConversationType type, String peer) {
        ImLocalStore.delete(peer);
        return true;
    }
}
