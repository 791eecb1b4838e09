/*
 * Caches the views of one card in the liked-me grid, so the adapter can bind a user without
 * looking them up again.
 */
package com.lorrelio.sniper.main.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrelio.sniper.R;

class LikedMeViewHolder extends RecyclerView.ViewHolder{
    public TextView nameAndAge;
    public TextView desc;
    public ImageView image;
    public View cardView;
    public View likeIcon;
    public View nopeIcon;

    public LikedMeViewHolder(View itemView) {
        super(itemView);

        // Each view is found once per inflated item view; an id absent from the layout leaves its
        // field null.
        this.cardView = itemView.findViewById(R.id.cardView);
        this.nameAndAge = itemView.findViewById(R.id.item_liked_me_name_and_age);
        this.desc = itemView.findViewById(R.id.item_liked_me_des);
        this.image = itemView.findViewById(R.id.item_liked_me_image);
        this.likeIcon = itemView.findViewById(R.id.img_like);
        this.nopeIcon = itemView.findViewById(R.id.img_nope);
    }
}
