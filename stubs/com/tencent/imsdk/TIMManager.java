// Stand-in for the Tencent IM SDK's entry point: sign-in, conversations and message listeners,
// all on this device (see ImLocalStore).
package com.tencent.imsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TIMManager {

    private static final TIMManager instance = new TIMManager();

    private String loginUser = "";
    private TIMUserConfig userConfig;
    private final List<TIMMessageListener> listeners = new ArrayList<>();

    public static TIMManager getInstance() {
        return instance;
    }

    /**
     * Nothing to start: the store is in memory.
     */
    public boolean init(Context context, TIMSdkConfig config) {
        return true;
    }

    /**
     * Accepted and not kept: a message for a user who is not signed in waits in the store and
     * reaches the message listeners at that user's sign-in, so no offline push is made.
     */
    public void setOfflinePushListener(TIMOfflinePushListener listener) {
    }

    public void setOfflinePushSettings(TIMOfflinePushSettings settings) {
    }

    public void setUserConfig(TIMUserConfig config) {
        userConfig = config;
    }

    public void addMessageListener(TIMMessageListener listener) {
        listeners.add(listener);
    }

    public void removeMessageListener(TIMMessageListener listener) {
        listeners.remove(listener);
    }

    /**
     * "" when nobody is signed in.
     */
    public String getLoginUser() {
        return loginUser;
    }

    public TIMConversation getConversation(TIMConversationType type, String peer) {
        return new TIMConversation(type, peer);
    }

    /**
     * Signs identifier in at once, whatever the signature, replacing any user signed in. Then, on
     * the main thread: the callback, the connection listener's onConnected, and each message that
     * reached this user meanwhile, one at a time, to every message listener.
     */
    public void login(String identifier, String userSig, final TIMCallBack callBack) {
        if (identifier == null || "".equals(identifier)) {
            ImLocalStore.post(new Runnable() {
                @Override
                public void run() {
                    callBack.onError(ImLocalStore.ERR_NOT_LOGGED_IN, "no identifier");
                }
            });
            return;
        }
        loginUser = identifier;
        final List<TIMMessage> received = ImLocalStore.takeWaiting(identifier);
        final TIMConnListener connListener = userConfig != null ? userConfig.connListener : null;
        ImLocalStore.post(new Runnable() {
            @Override
            public void run() {
                callBack.onSuccess();
                if (connListener != null) {
                    connListener.onConnected();
                }
                for (TIMMessage msg : received) {
                    for (TIMMessageListener listener : new ArrayList<>(listeners)) {
                        listener.onNewMessages(Collections.singletonList(msg));
                    }
                }
            }
        });
    }

    public void logout(final TIMCallBack callBack) {
        loginUser = "";
        ImLocalStore.post(new Runnable() {
            @Override
            public void run() {
                callBack.onSuccess();
            }
        });
    }
}
