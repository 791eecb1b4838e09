/*
 * Callbacks a chat screen implements: it supplies the typed text and displays user info, the
 * peer's face and nickname, message lists and whether there is input, and opens the login screen.
 */
package com.lorrelio.sniper.chat;

import com.lorrelio.sniper.model.ChatMessage;
import com.lorrelio.sniper.model.UserInformation;

import java.util.List;

public interface ChatView {

    String getInputText();

    void showUserInfo(UserInformation info);

    void setFaceUrl(String faceUrl);

    void showMessages(List<ChatMessage> messages);

    void setHasInput(boolean hasInput);

    void goToLogin();

    void setNickName(String nickName);

    void appendMessages(List<ChatMessage> msgs);

}
