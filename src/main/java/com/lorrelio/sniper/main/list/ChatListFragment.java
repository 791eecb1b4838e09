/*
 * Shows the user's one-to-one conversations, rebuilt from the IM SDK on each resume and on each
 * new message that MessageEvent reports. loadData gives each peer one row, comparing peers without
 * regard to case, and marks a row VIP when its latest message has a custom "vipMessage" element.
 * It also reports the unread total to the listener. Rows reach the adapter only after the peers'
 * profiles load. A server request then marks peers that have a speed chat running, and the list
 * redraws. The fragment observes MessageEvent from view creation to view destruction.
 */
package com.lorrelio.sniper.main.list;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.reflect.TypeToken;
import com.lorrelio.sniper.R;
import com.lorrelio.sniper.base.BaseFragment;
import com.lorrelio.sniper.model.ChatInfo;
import com.lorrelio.sniper.model.SpeedUserInfo;
import com.lorrelio.sniper.utils.DataService;
import com.lorrelio.sniper.utils.JsonUtils;
import com.lorrelio.sniper.utils.MessageEvent;
import com.lorrelio.sniper.utils.RESTfulFactory;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMFriendshipManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMUserProfile;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.message.TIMConversationExt;
import com.tencent.imsdk.ext.message.TIMManagerExt;

import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Implements Observer so that MessageEvent can call update when a message arrives.
 */
public class ChatListFragment extends BaseFragment implements Observer {

    private RecyclerView recycler;
    private ChatListAdapter adapter;

    ////没有聊天数据时，显示的View //////
    private View emptyView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chat_list, container, false);
        initViews(rootView);
        return rootView;
    }

    private void initViews(View view) {
        recycler = view.findViewById(R.id.fragment_chat_list_view);
        emptyView = view.findViewById(R.id.no_chat_desc);
        setupRecycler();
    }

    private void setupRecycler() {
        // The adapter is created with each new view, so setChatInfos and markSpeedChats always
        // reach the adapter that the current recycler shows.
        adapter = new ChatListAdapter(getContext());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recycler.setLayoutManager(layoutManager);
        recycler.setAdapter(adapter);
        // Registered with each new view, and removed in onDestroyView.
        MessageEvent.getInstance().addObserver(this);
    }

    @Override
    public void onDestroyView() {
        MessageEvent.getInstance().deleteObserver(this);
        super.onDestroyView();
    }

    public void loadData() {

        List<TIMConversation> conversationList = TIMManagerExt.getInstance().getConversationList();
        List<ChatInfo> data = new ArrayList<>();

        // Peers that already have a row; this same list is sent to the profile request.
        List<String> identifyList = new ArrayList<>();

        long unreadMsg = 0;
        Log.e("msc", "conversationList.size = " + conversationList.size());
        for (TIMConversation conversation : conversationList) {
            ChatInfo chatInfo = new ChatInfo();
            String peer = conversation.getPeer();

            // Peers are compared without regard to case, so for example "abc" after "ABC" gets no
            // second row.
            boolean isContain = false;
            for (String s : identifyList) {
                if (s.toUpperCase().equals(peer.toUpperCase())) {
                    isContain = true;
                    break;
                }
            }
            if (!isContain) {
                // Only C2C conversations get a row; conversations of any other type are skipped.
                if (conversation.getType() == TIMConversationType.C2C) {
                    Log.e("msc", "getPeer = " + peer);
                    chatInfo.setConversation(conversation);
                    data.add(chatInfo);
                    identifyList.add(peer);
                }
            }

            // Unread messages are counted for every conversation, including those skipped above as
            // duplicates or as not C2C.
            TIMConversationExt ext = new TIMConversationExt(conversation);
            unreadMsg += ext.getUnreadMessageNum();

            List<TIMMessage> timMessages = ext.getLastMsgs(1);
            if (timMessages != null && timMessages.size() > 0) {
                TIMMessage messages = timMessages.get(0);

                // The last custom element in the latest message decides: "vipMessage" sets VIP and
                // any other content clears it; with no custom element the flag is not set here.
                for (int i = 0; i < messages.getElementCount(); i++) {
                    TIMElem elem = messages.getElement(i);
                    TIMElemType type = elem.getType();
                    //自定义消息
                    if (type == TIMElemType.Custom) {
                        Log.e(className, "getData: data" + ((TIMCustomElem) elem).getData());
                        byte[] data1 = ((TIMCustomElem) elem).getData();
                        // The custom payload is decoded with the platform's default charset before
                        // it is compared.
                        String result = new String(data1);
                        if (result.equals("vipMessage")) {
                            chatInfo.setIfShowVIP(true);
                        } else {
                            chatInfo.setIfShowVIP(false);
                        }
                    } else if (type == TIMElemType.Text) {
                        TIMTextElem textElem = (TIMTextElem) elem;
                    }
                }
            }
        }
        // The empty view depends only on the number of C2C rows found, and is set before the
        // profiles load.
        if (data.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        // The listener is optional; when none is set, the unread total is dropped.
        if (unreadListener != null) {
            unreadListener.onUnreadCountChanged(unreadMsg);
        }
        // The adapter is updated after profiles load; when no peer is found the rows are
        // cleared at once.
        if (identifyList.size() > 0) {
            // If the profile request fails, the adapter keeps the rows from the previous load.
            TIMFriendshipManager.getInstance().getUsersProfile(identifyList, new TIMValueCallBack() {
                @Override
                public void onError(int code, String desc) {
                    Log.e("msc", "error  " + desc);
                }

                @Override
                public void onSuccess(Object result) {
                    updateProfiles((List<TIMUserProfile>) result);
                }

                // Each returned profile is matched to its row by peer id without regard to case;
                // the identifier saved as imUsername is the key the adapter uses for the stored
                // placeholder avatar.
                public void updateProfiles(List<TIMUserProfile> userProfiles) {
                    // update info
                    for (TIMUserProfile userProfile : userProfiles) {
                        String identifier = userProfile.getIdentifier();
                        Log.e("msc", "identifier = " + identifier);
                        for (int i = 0; i < data.size(); i++) {
                            ChatInfo chatInfo1 = data.get(i);
                            if (chatInfo1.getConversation().getPeer().toUpperCase().equals(identifier.toUpperCase())) {
                                chatInfo1.setUserProfile(userProfile);
                                chatInfo1.setImUsername(userProfile.getIdentifier());
                                data.set(i, chatInfo1);
                            }

                        }
                    }
                    // Rows are shown first without speed marks; markSpeedChats then marks the same
                    // ChatInfo objects and redraws.
                    if (adapter != null) {
                        adapter.setChatInfos(data);
                    }
                    markSpeedChats(data);
                }
            });
        } else if (adapter != null) {
            adapter.setChatInfos(data);
        }
    }

    /**
     * Marks the rows whose peer has a speed chat still running with its end time and user id, so
     * that the chat opens with its countdown.
     */
    private void markSpeedChats(final List<ChatInfo> data) {
        // The request runs on the io scheduler and its result arrives on the main thread; on error
        // it only logs, and the rows stay unmarked.
        RESTfulFactory.getInstance().createJson(DataService.class).getSpeedChatList().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Log.e("speedMatch", "getSpeedChatList onError: " + e.toString());
            }

            @Override
            public void onNext(Object o) {
                JSONObject jsonObject = (JSONObject) o;
                // Only a response whose "code" is "1" marks rows.
                if (jsonObject == null || !"1".equals(jsonObject.optString("code"))) return;
                Type type = new TypeToken<ArrayList<SpeedUserInfo>>() {
                }.getType();
                List<SpeedUserInfo> speedUsers = JsonUtils.getTypeListFromData(type, jsonObject);
                // Each row is checked against each speed user by peer, ignoring case. A row is
                // never unmarked here, but each load builds new ChatInfo objects, so old marks do
                // not carry over.
                for (ChatInfo chatInfo : data) {
                    for (SpeedUserInfo speedUser : speedUsers) {
                        if (chatInfo.getConversation().getPeer().equalsIgnoreCase(speedUser.getImUsername())) {
                            chatInfo.setIfShowSpeed(true);
                            chatInfo.setEndTime(speedUser.getEndTime());
                            chatInfo.setUser_id(speedUser.getUser_id());
                        }
                    }
                }
                if (adapter != null) {
                    // A full redraw, since any number of rows may have changed.
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only TIMMessage arguments trigger a reload, and each such message rebuilds the whole
        // list.
        if (o instanceof MessageEvent && arg instanceof TIMMessage) {
            TIMMessage timMessage = (TIMMessage) arg;

            for (int i = 0; i < timMessage.getElementCount(); i++) {
                TIMElem timElem = timMessage.getElement(i);
                Log.e(className, "update: " + timElem.getType().name());
            }
            loadData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume picks up read and deleted conversations after returning from
        // ChatActivity.
        loadData();
    }

    public void setUnreadListener(UnreadCountListener unreadListener) {
        this.unreadListener = unreadListener;
    }

    private ChatListFragment.UnreadCountListener unreadListener;

    public interface UnreadCountListener {
        void onUnreadCountChanged(long unreadMsg);
    }

}
