/*
 * Shows the user's chat conversations as list rows and handles taps and long presses on them. Each
 * bind reads one ChatInfo: a speed row hides the face and shows a placeholder avatar picked once
 * per peer and saved in the "UserInfo" preferences. The VIP and unread markers come from the
 * conversation, the name, age and face from the user profile, and the preview text and time from
 * the latest message. A tap opens ChatActivity for the peer and marks the conversation read. A
 * long press asks for confirmation, deletes the conversation with its local messages and removes
 * the row.
 */
package com.lorrelio.sniper.main.list;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.chat.ChatActivity;
import com.lorrelio.sniper.chat.ChatAdapter;
import com.lorrelio.sniper.model.ChatInfo;
import com.lorrelio.sniper.utils.PixelUtils;
import com.lorrelio.sniper.utils.ResProvider;
import com.lorrelio.sniper.utils.picasso.PicassoUtils;
import com.lorrelio.sniper.widget.ConfirmDialog;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMUserProfile;
import com.tencent.imsdk.ext.message.TIMConversationExt;
import com.tencent.imsdk.ext.message.TIMManagerExt;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

class ChatListAdapter extends RecyclerView.Adapter<ChatItemViewHolder> {

    private final Context context;
    /**
     * Rows in display order; setChatInfos stores the caller's list itself, so a long-press delete
     * removes the entry from that same list.
     */
    private List<ChatInfo> chatInfos;
    /**
     * Built on first need and kept for the adapter's life; each avatar list gets exactly ten
     * drawables, so any index from 0 to 9 is in range.
     */
    private List<Integer> boyAvatars;
    private List<Integer> girlAvatars;

    ChatListAdapter(Context context) {
        this.context = context;
        this.chatInfos = new ArrayList<>();
    }

    @Override
    public ChatItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_list, parent, false);
        return new ChatItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChatItemViewHolder holder, int position) {
        // position comes from RecyclerView and is always below getItemCount, which is
        // chatInfos.size().
        ChatInfo chatInfo = chatInfos.get(position);
        chatInfo.getEndTime();
        if (chatInfo.isIfShowSpeed()) {
            holder.speedIcon.setVisibility(View.VISIBLE);
            holder.placeholderIcon.setVisibility(View.VISIBLE);
            holder.icon.setVisibility(View.GONE);
            // a random placeholder avatar is picked once per user and remembered
            int avatarRes = ResProvider.sharePreferences("UserInfo").getInt(chatInfos.get(position).getImUsername(), -1);
            String gender = ResProvider.sharePreferences("UserInfo").getString("gender", "1");
            // Math.random() lies in [0, 1), so multiplying by 10 and truncating gives 0 to 9; for
            // example 0.734 gives 7, the eighth of the ten avatars.
            int random = (int) (Math.random() * 10);
            Log.e("tag", "onBindViewHolder:gender " + gender + " random = " + random);
            // A gender of "2" picks from the boy avatars and "1" from the girl avatars; any other
            // value leaves avatarRes at -1 when nothing is stored.
            if (avatarRes == -1 && "2".equals(gender)) {
                if (boyAvatars == null) {
                    boyAvatars = new ArrayList<>();
                    boyAvatars.add(R.drawable.avater_boy_01);
                    boyAvatars.add(R.drawable.avater_boy_02);
                    boyAvatars.add(R.drawable.avater_boy_03);
                    boyAvatars.add(R.drawable.avater_boy_04);
                    boyAvatars.add(R.drawable.avater_boy_05);
                    boyAvatars.add(R.drawable.avater_boy_06);
                    boyAvatars.add(R.drawable.avater_boy_07);
                    boyAvatars.add(R.drawable.avater_boy_08);
                    boyAvatars.add(R.drawable.avater_boy_09);
                    boyAvatars.add(R.drawable.avater_boy_10);
                }
                avatarRes = boyAvatars.get(random);
                // Saving the choice under the peer makes later binds find it, so the same peer
                // keeps the same avatar rather than getting a new random one on each bind.
                ResProvider.sharePreferences("UserInfo").edit().putInt(chatInfos.get(position).getImUsername(), avatarRes).apply();
            } else if(avatarRes == -1 && "1".equals(gender)) {
                if (girlAvatars == null) {
                    girlAvatars = new ArrayList<>();
                    girlAvatars.add(R.drawable.avater_girl_01);
                    girlAvatars.add(R.drawable.avater_girl_02);
                    girlAvatars.add(R.drawable.avater_girl_03);
                    girlAvatars.add(R.drawable.avater_girl_04);
                    girlAvatars.add(R.drawable.avater_girl_05);
                    girlAvatars.add(R.drawable.avater_girl_06);
                    girlAvatars.add(R.drawable.avater_girl_07);
                    girlAvatars.add(R.drawable.avater_girl_08);
                    girlAvatars.add(R.drawable.avater_girl_09);
                    girlAvatars.add(R.drawable.avater_girl_10);
                }
                avatarRes = girlAvatars.get(random);
                ResProvider.sharePreferences("UserInfo").edit().putInt(chatInfos.get(position).getImUsername(), avatarRes).apply();
            }

            // The placeholder is scaled by RatioTransformation to a 48dp square, the same size
            // used for the face image below, and heyoo_place_photo shows while it loads.
            PicassoUtils.with(context).load(avatarRes).placeholder(R.drawable.heyoo_place_photo).transform(new PicassoUtils.RatioTransformation
                    (new int[]{PixelUtils.getPxByDp(48), PixelUtils.getPxByDp(48)})).into(holder.placeholderIcon);
        } else {
            // INVISIBLE keeps the speed icon's space in the layout, while the placeholder icon is
            // GONE and takes none.
            holder.speedIcon.setVisibility(View.INVISIBLE);
            holder.placeholderIcon.setVisibility(View.GONE);
            holder.icon.setVisibility(View.VISIBLE);
        }

        // INVISIBLE rather than GONE keeps the VIP badge's space, so the rest of the row does not
        // shift between VIP and non-VIP rows.
        if (chatInfo.isIfShowVIP()) {
            holder.vipIcon.setVisibility(View.VISIBLE);
        } else {
            holder.vipIcon.setVisibility(View.INVISIBLE);
        }

        final TIMConversation conversation = chatInfo.getConversation();
        final TIMConversationExt ext = new TIMConversationExt(conversation);
        // The unread count comes from the conversation extension; zero hides the badge, and for
        // example 3 shows the text "3".
        final long unreadMessage = ext.getUnreadMessageNum();
        if (unreadMessage == 0) {
            holder.unreadCount.setVisibility(View.INVISIBLE);
        } else {
            holder.unreadCount.setVisibility(View.VISIBLE);
            holder.unreadCount.setText(String.valueOf(unreadMessage));
        }

        TIMUserProfile userProfile = chatInfo.getUserProfile();
        // Without a loaded profile, the name, age and face views are not touched in this bind.
        if (userProfile != null) {
            String name = userProfile.getNickName();
            long age = userProfile.getBirthday();
            String faceUrl = userProfile.getFaceUrl();

            // String.valueOf turns a null nickname into the text "null" rather than throwing.
            holder.name.setText(String.valueOf(name));
            // Age is this year minus the birthday field, so this only gives an age if that field
            // holds a birth year.
            holder.age.setText(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - age));

            // Speed rows already show the placeholder in placeholderIcon, so the face is loaded only
            // for rows that are not speed rows.
            if (null != faceUrl && !"".equals(faceUrl) && !chatInfo.isIfShowSpeed()) {
                //从网上加载图片
                PicassoUtils.with(context).load(faceUrl).placeholder(R.drawable.heyoo_place_photo).transform(new PicassoUtils.RatioTransformation
                        (new int[]{PixelUtils.getPxByDp(48), PixelUtils.getPxByDp(48)})).into(holder.icon);
            } else {
                // A reused row would otherwise keep the face of the peer it showed before.
                PicassoUtils.with(context).load(R.drawable.heyoo_place_photo).into(holder.icon);
            }
        }


        // At most one message, the latest, is fetched for the preview text and time. Without one,
        // a reused row shows neither, not those of the conversation it showed before.
        List<TIMMessage> timMessages = ext.getLastMsgs(1);
        // The preview and time are reset first, so they stay empty when no latest message is
        // returned.
        holder.desc.setVisibility(View.GONE);
        holder.time.setText("");
        if (timMessages != null && chatInfos.size() > 0) {
            for (TIMMessage messages : timMessages) {

                // Text elements add their text and image elements add the chat_image string; every
                // other element type adds nothing. For example, a text "hi" followed by an image
                // gives "hi" plus that string.
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < messages.getElementCount(); i++) {
                    switch (messages.getElement(i).getType()) {
                        case Text:
                            builder.append(((TIMTextElem) messages.getElement(i)).getText());
                            break;
                        case Image:
                            builder.append(context.getResources().getString(R.string.chat_image));
                            break;
                    }

                    /**
                     * 设置时间
                     */
                    String time = ChatAdapter.formatTime(messages.timestamp());
                    holder.time.setText(time);
                    Log.e("msc", "yyyyMMdd = " + time);
                }

                String des = builder.toString();
                Log.e("msc", des);
                // An empty preview, for example from a message with only custom elements, hides
                // the description line.
                if ("".equals(des)) {
                    holder.desc.setVisibility(View.GONE);
                } else {
                    holder.desc.setVisibility(View.VISIBLE);
                    holder.desc.setText(des);
                }

            }

        }

        // A new listener is set on each bind and captures this bind's conversation and chatInfo,
        // so a recycled row opens the conversation it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ChatActivity.class);
                // The peer id always goes in as "identify"; the speed end time and user id are
                // added only for speed rows, and the VIP flag only when it is set.
                intent.putExtra("identify", conversation.getPeer());
                if (chatInfo.isIfShowSpeed()) {
                    intent.putExtra("endTime", chatInfo.getEndTime());
                    intent.putExtra("user_id", chatInfo.getUser_id());
                }
                if (chatInfo.isIfShowVIP()) {
                    intent.putExtra("isIfshowVIP", chatInfo.isIfShowVIP());
                }
                intent.putExtra("isfromChatList","1");
                context.startActivity(intent);

                // The conversation is marked read after the chat opens; errors are ignored, and
                // the badge shows the new count only when the row is bound again.
                ext.setReadMessage(null, new TIMCallBack() {
                    @Override
                    public void onSuccess() {
                        Log.e("msc", "message is read");
                    }

                    @Override
                    public void onError(int i, String s) {
                    }
                });
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ConfirmDialog.show(ResProvider.string(R.string.delete), true, context, new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm() {

                        // The conversation is the one long-pressed. A reload while the dialog
                        // was open may have moved its row or rebound this holder, so the row is
                        // found by its peer at confirm time.
                        String identify = conversation.getPeer();
                        final TIMManagerExt timManagerExt = TIMManagerExt.getInstance();
                        // Deletion uses the C2C type, matching loadData in the fragment, which
                        // gives rows only to C2C conversations.
                        timManagerExt.deleteConversationAndLocalMsgs(TIMConversationType.C2C, identify);

                        // Only the first row with that peer is removed; the break stops the loop
                        // right after remove shifts the later indexes, and notifyItemRemoved
                        // updates just that row.
                        for (int index = 0; index < chatInfos.size(); index++) {
                            if (chatInfos.get(index).getConversation().getPeer().equals(identify)) {
                                chatInfos.remove(index);
                                ChatListAdapter.this.notifyItemRemoved(index);
                                break;
                            }
                        }

                    }

                    @Override
                    public void onCancel() {

                    }
                });
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });

    }

    @Override
    public int getItemCount() {
        // An empty list gives 0 rows.
        if (chatInfos != null && chatInfos.size() > 0) {
            return chatInfos.size();
        }

        return 0;
    }

    /**
     * The old list is cleared before the reference is swapped, so the new list must be a different
     * object, as the new list built by each loadData is; passing the current list back would empty
     * it.
     */
    public void setChatInfos(List<ChatInfo> chatInfos) {
        this.chatInfos.clear();
        this.chatInfos = chatInfos;
        notifyDataSetChanged();
    }
}
