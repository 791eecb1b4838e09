// The store behind the stand-in for the Tencent IM SDK (this package and ext.message), which
// cannot be had here. It keeps every account's one-to-one conversations on this device, in memory
// for the life of the process. A message sent is stored at once in the sender's conversation and,
// as an unread copy, in the peer's; the peer is not signed in (one user at a time), so the copy
// also waits for the peer's next sign-in, when it goes to the message listeners. Callbacks are
// posted to the main thread.
package com.tencent.imsdk;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class ImLocalStore {

    static final int ERR_NOT_LOGGED_IN = 1;
    static final int ERR_NO_PEER = 2;
    static final int ERR_FILE = 3;

    /** Profiles by identifier. */
    static final Map<String, TIMUserProfile> profiles = new HashMap<>();
    /** Owner -> peer -> messages, oldest first; peers in the order of their latest message. */
    private static final Map<String, LinkedHashMap<String, List<TIMMessage>>> conversations = new HashMap<>();
    /** User -> messages that reached the user while not signed in. */
    private static final Map<String, List<TIMMessage>> waiting = new HashMap<>();

    private ImLocalStore() {
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * The signed-in user's conversations that hold a message, latest activity first.
     */
    public static List<TIMConversation> conversationList() {
        List<TIMConversation> result = new ArrayList<>();
        Map<String, List<TIMMessage>> own = conversations.get(TIMManager.getInstance().getLoginUser());
        if (own != null) {
            for (String peer : own.keySet()) {
                result.add(0, new TIMConversation(TIMConversationType.C2C, peer));
            }
        }
        return result;
    }

    public static void delete(String peer) {
        Map<String, List<TIMMessage>> own = conversations.get(TIMManager.getInstance().getLoginUser());
        if (own != null) {
            own.remove(peer);
        }
    }

    /**
     * The newest count messages of the signed-in user's conversation with peer, newest first.
     */
    public static List<TIMMessage> newest(String peer, long count) {
        List<TIMMessage> all = messages(peer);
        List<TIMMessage> result = new ArrayList<>();
        for (int i = all.size() - 1; i >= 0 && result.size() < count; i--) {
            result.add(all.get(i));
        }
        return result;
    }

    public static long unreadCount(String peer) {
        long count = 0;
        for (TIMMessage msg : messages(peer)) {
            if (!msg.read) {
                count++;
            }
        }
        return count;
    }

    public static void markRead(String peer) {
        for (TIMMessage msg : messages(peer)) {
            msg.read = true;
        }
    }

    private static List<TIMMessage> messages(String peer) {
        Map<String, List<TIMMessage>> own = conversations.get(TIMManager.getInstance().getLoginUser());
        List<TIMMessage> list = own == null ? null : own.get(peer);
        return list == null ? new ArrayList<TIMMessage>() : list;
    }

    /**
     * Fills in what sending sets: the signed-in user as sender, the conversation, the time, a new
     * id, and for image elements their thumbnail and original (both the file that was set).
     */
    static void prepare(TIMConversation conversation, TIMMessage msg) {
        msg.sender = TIMManager.getInstance().getLoginUser();
        msg.self = true;
        msg.conversation = conversation;
        msg.timestamp = System.currentTimeMillis() / 1000;
        msg.msgId = UUID.randomUUID().toString();
        msg.status = TIMMessageStatus.Sending;
        for (TIMElem elem : msg.elements) {
            if (elem instanceof TIMImageElem) {
                TIMImageElem image = (TIMImageElem) elem;
                image.images.clear();
                image.images.add(new TIMImage(TIMImageType.Thumb, msg.msgId + "_thumb", image.getPath()));
                image.images.add(new TIMImage(TIMImageType.Original, msg.msgId + "_original", image.getPath()));
            }
        }
    }

    /**
     * Stores a prepared message with the sender and an unread copy with the peer, where it also
     * waits for the peer's sign-in.
     */
    static void store(TIMMessage msg) {
        String owner = msg.sender;
        String peer = msg.conversation.getPeer();
        append(owner, peer, msg);
        TIMMessage copy = new TIMMessage();
        copy.elements.addAll(msg.elements);
        copy.sender = owner;
        copy.conversation = new TIMConversation(TIMConversationType.C2C, owner);
        copy.self = false;
        copy.status = TIMMessageStatus.SendSucc;
        copy.msgId = msg.msgId;
        copy.timestamp = msg.timestamp;
        copy.read = false;
        append(peer, owner, copy);
        List<TIMMessage> list = waiting.get(peer);
        if (list == null) {
            list = new ArrayList<>();
            waiting.put(peer, list);
        }
        list.add(copy);
    }

    private static void append(String owner, String peer, TIMMessage msg) {
        LinkedHashMap<String, List<TIMMessage>> own = conversations.get(owner);
        if (own == null) {
            own = new LinkedHashMap<>();
            conversations.put(owner, own);
        }
        // Re-inserting moves the peer to the end: the latest activity.
        List<TIMMessage> list = own.remove(peer);
        if (list == null) {
            list = new ArrayList<>();
        }
        list.add(msg);
        own.put(peer, list);
    }

    /**
     * Removes and returns the messages that reached user while not signed in, oldest first.
     */
    static List<TIMMessage> takeWaiting(String user) {
        List<TIMMessage> list = waiting.remove(user);
        return list == null ? new ArrayList<TIMMessage>() : list;
    }
}
