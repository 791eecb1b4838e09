/*
 * Drives a one-to-one chat with a single peer over the Tencent IM SDK and pushes the results to a
 * ChatView. The constructor opens the C2C conversation for the peer's identifier, registers a
 * listener for incoming messages, loads up to 100 history messages and starts loading the peer's
 * details. release must be called later to unregister that listener. Text, image and custom
 * messages all go out through the same conversation; picked images are first resolved to a file
 * path through the content resolver. Peer details come from two places: the IM profile supplies
 * the nickname and face URL, and the app's user cache, filled from the matches request when the
 * peer is missing, supplies the user information.
 */
package com.lorrelio.sniper.chat;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.main.UserInfoCache;
import com.lorrelio.sniper.model.ChatMessage;
import com.lorrelio.sniper.model.UserInformation;
import com.lorrelio.sniper.model.UserInformationList;
import com.lorrelio.sniper.utils.DataService;
import com.lorrelio.sniper.utils.HttpResponse;
import com.lorrelio.sniper.utils.RESTfulFactory;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMFriendshipManager;
import com.tencent.imsdk.TIMImageElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageListener;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMUserProfile;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.message.TIMConversationExt;
import com.tencent.imsdk.ext.message.TIMManagerExt;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ChatPresenter {
    private ChatView view;
    /**
     * Fixed at construction to the peer's C2C conversation; every instance send method goes
     * through it.
     */
    private final TIMConversation conversation;
    private Context context;
    /**
     * Set by loadUserProfile from the user cache; stays null until a lookup finds the peer.
     */
    private UserInformation currentUser;
    /**
     * Holds the last profile passed to applyUserProfile.
     */
    private TIMUserProfile userProfile;
    private String logTag = "chatPresenter";
    private final TIMMessageListener messageListener;

    public ChatPresenter(final String identify, Context context, ChatView view){
        this.context = context;
        Log.e("msc","identify = "+identify);
        conversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, identify);
        this.view = view;
        // This listener is registered with the global manager on every construction, and removed
        // by release. It forwards only messages sent by this peer in a C2C conversation.
        messageListener = new TIMMessageListener() {
            @Override
            public boolean onNewMessages(List<TIMMessage> list) {
                List<ChatMessage> datas = new ArrayList<>();
                for(TIMMessage msg:list){
                    // Every new message reaches this listener, but only this peer's C2C messages
                    // are kept; all others are dropped here.
                    if(msg.getSender().equals(identify) && msg.getConversation().getType() == TIMConversationType.C2C){
                        ChatMessage message = new ChatMessage();
                        message.setMessage(msg);
                        // Inserting at index 0 reverses the batch: messages a then b arrive in the
                        // list as b then a.
                        datas.add(0,message);
                    }
                }
                if(datas.size()>0){
                    ChatPresenter.this.view.appendMessages(datas);
                }
                return false;
            }
        };
        // The manager is global, so this listener keeps receiving messages until release removes
        // it.
        TIMManager.getInstance().addMessageListener(messageListener);
        loadHistory();
        if(identify != null){
            loadUserProfile(identify);
        }
    }

    /**
     * Sends the view's current input as one text element. Success and failure are only logged;
     * neither clears the input nor adds the message to the list.
     */
    public void sendInputText(){
        // Null or empty input sends nothing.
        if(view.getInputText() == null || "".equals(view.getInputText()))
            return;
        TIMMessage msg = new TIMMessage();
        TIMTextElem elem = new TIMTextElem();
        elem.setText(view.getInputText());
        // A non-zero result from addElement means the element was not added, so the message is
        // never sent.
        if(msg.addElement(elem) != 0) {
            Log.d("msc","addElement failed");
            return;
        }
        conversation.sendMessage(msg, new TIMValueCallBack() {
            @Override
            public void onError(int i, String s) {
                Log.e("msc","send message failed. code: "+i+" errmsg: "+s);
            }

            @Override
            public void onSuccess(Object o) {
                logSent((TIMMessage) o);
            }

            public void logSent(TIMMessage msg){
                Log.e("msc","SendMsg ok\n"+msg.getMsg().getSender());
            }
        });
    }

    /**
     * Works like sendInputText, but with text from the caller and no empty check.
     */
    public void sendText(String text){
        TIMMessage msg = new TIMMessage();
        TIMTextElem elem = new TIMTextElem();
        elem.setText(text);
        if(msg.addElement(elem) != 0) {
            Log.d("msc","addElement failed");
            return;
        }
        conversation.sendMessage(msg, new TIMValueCallBack() {
            @Override
            public void onError(int i, String s) {
                Log.e("msc","send message failed. code: "+i+" errmsg: "+s);
            }

            @Override
            public void onSuccess(Object o) {
                logSent((TIMMessage) o);
            }

            public void logSent(TIMMessage msg){
                Log.e("msc","SendMsg ok\n"+msg.getMsg().getSender());
            }
        });
    }

    /**
     * Sends a custom element whose data is the bytes of a fixed marker string and whose
     * description is a readable line. Unlike the other senders, it uses sendOnlineMessage.
     */
    public void sendLikeMessage(){
        TIMMessage msg = new TIMMessage();
        TIMCustomElem elem = new TIMCustomElem();
        elem.setData("speedMatch_like".getBytes());
        elem.setDesc("A friend from Speed likes you.");
        if(msg.addElement(elem) != 0) {
            Log.d(logTag,"addElement failed");
            return;
        }
        conversation.sendOnlineMessage(msg, new TIMValueCallBack() {
            @Override
            public void onError(int i, String s) {
                Log.d(logTag,"send message failed. code: "+i+" errmsg: "+s);
            }

            @Override
            public void onSuccess(Object o) {
                logSent((TIMMessage) o);
            }

            public void logSent(TIMMessage msg){
                Log.e("msc","SendMsg ok\n"+msg.getMsg().getSender());
            }
        });
    }

    /**
     * The message is appended to the list at once, before the send finishes. On success the whole
     * history is reloaded through loadHistory.
     */
    public void sendImage(String path){
        TIMMessage msg = new TIMMessage();
        TIMImageElem imgElem = new TIMImageElem();
        imgElem.setPath(path);
        imgElem.setLevel(1);
        if(msg.addElement(imgElem) != 0) {
            Log.d(logTag,"addElement failed");
            return;
        }
        conversation.sendMessage(msg, new TIMValueCallBack() {
            @Override
            public void onError(int i, String s) {
                Log.e(logTag,"send message failed. code: "+i+" errmsg: "+s);
            }

            @Override
            public void onSuccess(Object o) {
                logSent((TIMMessage) o);
            }

            public void logSent(TIMMessage msg){
                Log.e(logTag,"SendMsg ok");
                loadHistory();
            }
        });
        // A one-element list, because appendMessages takes a list.
        List<ChatMessage> datas = new ArrayList<>();
        ChatMessage message = new ChatMessage();
        message.setMessage(msg);
        datas.add(0,message);
        if(datas.size()>0){
            view.appendMessages(datas);
        }
    }

    /**
     * Fetches up to 100 messages of this conversation through the extension wrapper and passes
     * them as one list to showMessages.
     */
    public void loadHistory(){
        // With no logged-in user, a toast is shown and the login screen opened instead of
        // querying history.
        String loginId = TIMManager.getInstance().getLoginUser();
        if(loginId == null || "".equals(loginId)){
            Toast.makeText(context, context.getResources().getString(R.string.login_error), Toast.LENGTH_SHORT).show();
            view.goToLogin();
            return;
        }
        final List<ChatMessage> datas = new ArrayList<>();
        TIMConversationExt conversationExt = new TIMConversationExt(conversation);
        conversationExt.getMessage(100, null, new TIMValueCallBack() {
            @Override
            public void onError(int i, String s) {
                Log.e("msc","error "+s);
                // On failure the login is checked again. A missing login sends the user to the
                // login screen; any other error is only logged.
                String loginId = TIMManager.getInstance().getLoginUser();
                if(loginId == null || "".equals(loginId)){
                    Toast.makeText(context, context.getResources().getString(R.string.login_error), Toast.LENGTH_SHORT).show();
                    view.goToLogin();
                }
            }
            @Override
            public void onSuccess(Object o) {
                handleHistory((List<TIMMessage>) o);
            }

            public void handleHistory(List<TIMMessage> messages){
                for(int i = 0; i < messages.size();i++){
                    final TIMMessage msg = messages.get(i);
                    ChatMessage message = new ChatMessage();
                    message.setMessage(msg);
                    // Each entry stores the timestamp of the entry after it in the list, and the
                    // last entry gets -1. For m0, m1, m2: m0 gets m1's timestamp, m1 gets m2's,
                    // and m2 gets -1.
                    if(i == messages.size()-1){
                        message.setLastMessageTime(-1);
                    }else{
                        message.setLastMessageTime(messages.get(i + 1).timestamp());
                    }
                    datas.add(message);
                }
                view.showMessages(datas);
            }
        });
    }

    /**
     * Resolves the intent's URI by querying its data column directly, with no document handling.
     */
    public void sendImageFromIntent(Intent data){
        Uri uri = data.getData();
        sendImage(queryDataColumn(uri, null));
    }

    /**
     * Turns a picked image's URI into a file path and sends it. Document URIs from the media and
     * downloads providers are resolved by id, and other content URIs are queried directly. Any
     * other URI leaves the path null, and that null is passed on to sendImage.
     */
    @TargetApi(19)
    public void sendPickedImage(Intent data){
        String imagePath = null;
        Uri uri=data.getData();
        Log.d("uri=intent.getData :"+"",uri+"");
        //如果是document类型的uri则通过document id处理
        if(DocumentsContract.isDocumentUri(context, uri)){
            String docId = DocumentsContract.getDocumentId(uri);
            Log.d("getDocumentId(uri) :"+"",docId+"");
            Log.d("uri.getAuthority() :"+"",uri.getAuthority()+"");

            if("com.android.providers.media.documents".equals(uri.getAuthority())){
                // A media document id has the form type:id. For "image:42" this yields "42" and
                // the selection "_id=42".
                String id = docId.split(":")[1]; //解析出数字格式的id
                String selection = MediaStore.Images.Media._ID + "=" + id;
                imagePath = queryDataColumn(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,selection);
            }else if("com.android.providers.downloads.documents".equals(uri.getAuthority())){
                // A download document id is numeric, or on newer Android "raw:" and the file's
                // path, or "msf:" and the image's media store id.
                if(docId.startsWith("raw:")){
                    // For "raw:/storage/a.jpg" the path is "/storage/a.jpg".
                    imagePath = docId.substring(4);
                }else{
                    // For "msf:17" this is the media store's external images URI with id 17. A
                    // plain numeric id such as "123" is appended to the public downloads URI
                    // instead.
                    Uri uri2 = docId.startsWith("msf:")
                            ? ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.valueOf(docId.substring(4)))
                            : ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                    imagePath = queryDataColumn(uri2,null);
                }
            }
        }else if("content".equalsIgnoreCase(uri.getScheme())){//如果是content类型的URI则使用普通方式处理
            imagePath = queryDataColumn(uri, null);
        }
        sendImage(imagePath);
    }

    /**
     * Returns the media data column of the first row matched by uri and selection. It returns null
     * when the query gives no cursor or no rows. A null selection matches every row of the URI.
     * The cursor is closed before returning.
     */
    private String queryDataColumn(Uri uri,String selection){
        String imagePath=null;
        Cursor cursor=context.getContentResolver().query(uri, null, selection, null, null);
        if(cursor!=null){
            if(cursor.moveToFirst()){
                imagePath=cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return imagePath;
    }

    /**
     * Starts the IM profile request, whose result later arrives through applyUserProfile, then
     * looks the peer up in the app's user cache. The cache key is the account text before
     * "unimserver"; for "42unimserver" it is "42".
     */
    public void loadUserProfile(final String account){
        List<String> users = new ArrayList<>();//List<String> | 要查询的用户列表
        users.add(account);
        TIMFriendshipManager.getInstance().getUsersProfile(users, new TIMValueCallBack() {
            @Override
            public void onError(int i, String s) {
                Log.e("msc","error  "+s);
            }

            @Override
            public void onSuccess(Object o) {
                handleProfiles((List<TIMUserProfile>) o);
            }

            public void handleProfiles(List<TIMUserProfile> items){
                for(TIMUserProfile item: items){
                    applyUserProfile(item);
                }
            }
        });
        // Without the marker no lookup is made, and currentUser keeps its earlier value.
        if(account.contains("unimserver")){
            currentUser = UserInfoCache.getInstance().findUser(account.substring(0,account.indexOf("unimserver")));
        }
        if(currentUser != null){
            Log.e("msc","getUserInfo: \n"+currentUser.getId()+"\n"+currentUser.getName());
            view.showUserInfo(currentUser);
        }else{
            // On a cache miss, the matches list is fetched on an IO thread and added to the cache,
            // and the lookup is repeated on the main thread. Errors and completion are ignored, so
            // a failed request shows nothing.
            RESTfulFactory.getInstance().create(DataService.class).getMatches()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                        }

                        @Override
                        public void onNext(Object o) {
                            handleResponse((HttpResponse<UserInformationList>) o);
                        }

                        public void handleResponse(HttpResponse<UserInformationList> response){
                            List<UserInformation> users = response.getData().getList();
                            UserInfoCache.getInstance().addUsers(users);
                            currentUser = UserInfoCache.getInstance().findUser(account.substring(0,account.indexOf("unimserver")));
                            view.showUserInfo(currentUser);
                        }
                    });
        }
    }

    /**
     * The nickname goes to setNickName and the face URL to setFaceUrl, in that order.
     */
    public void applyUserProfile(TIMUserProfile profile) {
        userProfile = profile;
        String name = userProfile.getNickName();
        String pic = userProfile.getFaceUrl();
        view.setNickName(name);
        view.setFaceUrl(pic);
    }

    /**
     * Keeps the view's has-input flag in step with the text on every change; the before and after
     * hooks do nothing.
     */
    public void bindInputWatcher(EditText inputText){
        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty means false, non-empty means true.
                if(s == null || s.length() <= 0){
                    view.setHasInput(false);
                }else{
                    view.setHasInput(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Must be called when the chat screen ends; otherwise the manager keeps this listener and the
     * view it references.
     */
    public void release(){
        TIMManager.getInstance().removeMessageListener(messageListener);
    }

    public UserInformation getCurrentUser(){
        return currentUser;
    }

    /**
     * Static and independent of any presenter instance: it opens the peer's C2C conversation
     * itself. It sends one message holding the text and then a custom element whose data is a
     * fixed marker. If either element cannot be added, nothing is sent. After a successful send,
     * the conversation and its local messages are deleted on this device.
     */
    public static void sendVipMessage(final String identify, String text){
        TIMConversation conversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, identify);
        TIMMessage msg = new TIMMessage();
        TIMTextElem textElem = new TIMTextElem();
        textElem.setText(text);
        TIMCustomElem customElem = new TIMCustomElem();
        customElem.setData("vipMessage".getBytes());
        if(msg.addElement(textElem) != 0) {
            Log.d("msc","addElement failed");
            return;
        }
        if(msg.addElement(customElem) != 0){
            Log.d("msc","addElement failed");
            return;
        }
        conversation.sendMessage(msg, new TIMValueCallBack() {
            @Override
            public void onError(int i, String s) {
                Log.e("msc","send message failed. code: "+i+" errmsg: "+s);
            }

            @Override
            public void onSuccess(Object o) {
                logSent((TIMMessage) o);
            }

            public void logSent(TIMMessage msg){
                Log.e("msc","SendMsg ok\n"+msg.getMsg().getSender());
                TIMManagerExt.getInstance().deleteConversationAndLocalMsgs(TIMConversationType.C2C, identify);
            }
        });
    }
}
