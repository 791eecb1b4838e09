/*
 * Holds the views of one chat row, looked up by id once when the holder is created, so an adapter
 * can fill a row without searching its layout again. The time header, left-side and right-side
 * views are all kept together; which of them a row shows is decided outside this class.
 */
package com.lorrelio.sniper.chat;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.widget.roundedimageview.CustomImageView;

public class ChatViewHolder extends RecyclerView.ViewHolder {

    public LinearLayout timeLayout;
    public TextView timeText;
    public ImageView leftIcon,leftIconAlt;
    public LinearLayout leftLayout;
    public CustomImageView leftPic;
    public TextView leftMsg;
    public RelativeLayout rightLayout;
    public CustomImageView rightPic;
    public TextView rightMsg;

    /**
     * The item layout must contain these ids. A missing id leaves the matching field null, because
     * findViewById returns null and casting null succeeds.
     */
    public ChatViewHolder(View itemView) {
        super(itemView);
        timeLayout = (LinearLayout) itemView.findViewById(R.id.item_chat_time);
        timeText = (TextView) itemView.findViewById(R.id.item_chat_time_text);
        leftIcon = (ImageView) itemView.findViewById(R.id.item_chat_left_icon);
        leftIconAlt = (ImageView) itemView.findViewById(R.id.item_chat_left_icon1);
        leftLayout = (LinearLayout) itemView.findViewById(R.id.item_chat_left);
        leftPic = (CustomImageView) itemView.findViewById(R.id.item_chat_left_pic);
        leftMsg = (TextView) itemView.findViewById(R.id.item_chat_left_msg);
        rightLayout = (RelativeLayout) itemView.findViewById(R.id.item_chat_right);
        rightPic = (CustomImageView) itemView.findViewById(R.id.item_chat_right_pic);
        rightMsg = (TextView) itemView.findViewById(R.id.item_chat_right_msg);
    }
}
