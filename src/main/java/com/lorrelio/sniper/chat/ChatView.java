/*
 * Callbacks a chat screen implements: it supplies the chat id and displays user info, errors,
 * message lists, loading state and input text changes.
 */
package com.lorrelio.sniper.chat;

import com.lorrelio.sniper.model.ChatMessage;
import com.lorrelio.sniper.model.UserInformation;

import java.util.List;

public interface ChatView {

    String getChatId();

    void showUserInfo(UserInformation info);

    void showError(String message);

    void showMessages(List<ChatMessage> messages);

    void setLoading(boolean loading);

    void clearInput();

    void setInputText(String text);

    void appendMessages(List<ChatMessage> msgs);

}
