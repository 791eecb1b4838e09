// Stand-in for the Tencent IM SDK's conversation: a handle on (type, peer); the messages are in
// ImLocalStore under the signed-in user.
package com.tencent.imsdk;

import java.io.File;

public class TIMConversation {

    private final TIMConversationType type;
    private final String peer;

    TIMConversation(TIMConversationType type, String peer) {
        this.type = type;
        this.peer = peer;
    }

    public String getPeer() {
        return peer;
    }

    public TIMConversationType getType() {
        return type;
    }

    /**
     * Stores the message before returning (status Sending), then reports on the main thread with
     * status SendSucc.
     */
    public void sendMessage(final TIMMessage msg, final TIMValueCallBack<TIMMessage> callBack) {
        if (!canSend(msg, callBack)) {
            return;
        }
        ImLocalStore.prepare(this, msg);
        ImLocalStore.store(msg);
        ImLocalStore.post(new Runnable() {
            @Override
            public void run() {
                msg.status = TIMMessageStatus.SendSucc;
                callBack.onSuccess(msg);
            }
        });
    }

    /**
     * An online message is stored nowhere and reaches only a peer who is signed in at that moment;
     * on one device the peer never is while this user is, so it is dropped.
     */
    public void sendOnlineMessage(final TIMMessage msg, final TIMValueCallBack<TIMMessage> callBack) {
        if (!canSend(msg, callBack)) {
            return;
        }
        ImLocalStore.prepare(this, msg);
        ImLocalStore.post(new Runnable() {
            @Override
            public void run() {
                msg.status = TIMMessageStatus.SendSucc;
                callBack.onSuccess(msg);
            }
        });
    }

    private boolean canSend(TIMMessage msg, final TIMValueCallBack<TIMMessage> callBack) {
        int code = 0;
        String desc = null;
        if ("".equals(TIMManager.getInstance().getLoginUser())) {
            code = ImLocalStore.ERR_NOT_LOGGED_IN;
            desc = "not logged in";
        } else if (peer == null || "".equals(peer)) {
            code = ImLocalStore.ERR_NO_PEER;
            desc = "no peer";
        } else {
            for (TIMElem elem : msg.elements) {
                if (elem instanceof TIMImageElem) {
                    String path = ((TIMImageElem) elem).getPath();
                    if (path == null || !new File(path).isFile()) {
                        code = ImLocalStore.ERR_FILE;
                        desc = "no image file: " + path;
                    }
                }
            }
        }
        if (desc == null) {
            return true;
        }
        final int errorCode = code;
        final String errorDesc = desc;
        ImLocalStore.post(new Runnable() {
            @Override
            public void run() {
                callBack.onError(errorCode, errorDesc);
            }
        });
        return false;
    }
}
