package com.lorrelio.sniper.main.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.widget.CircleImgView;

/**
 * Holds the views for one chat list row; speedIcon and placeholderIcon are only shown for speed
 * conversations.
 */
class ChatItemViewHolder extends RecyclerView.ViewHolder {

    public CircleImgView icon;
    public TextView name;
    public TextView age;
    public TextView desc;
    public TextView time;
    public TextView unreadCount;

    public View speedIcon;
    /**
     * placeholderIcon takes the placeholder avatar, while icon takes the profile face.
     */
    public CircleImgView placeholderIcon;

    public View vipIcon;

    public ChatItemViewHolder(View itemView) {
        super(itemView);

        icon = itemView.findViewById(R.id.item_chat_list_icon);
        name = itemView.findViewById(R.id.item_chat_list_name);
        age = itemView.findViewById(R.id.item_chat_list_age);
        desc = itemView.findViewById(R.id.item_chat_list_des);
        time = itemView.findViewById(R.id.item_chat_list_time);
        unreadCount = itemView.findViewById(R.id.item_chat_list_number);

        speedIcon = itemView.findViewById(R.id.speed);
        placeholderIcon = itemView.findViewById(R.id.item_chat_vertil_icon);

        vipIcon = itemView.findViewById(R.id.iv_vip);

    }
}
