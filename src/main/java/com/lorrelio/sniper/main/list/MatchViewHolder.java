/*
 * Holds the views of one row in the matches list, found once when the row is inflated, so
 * MatchesAdapter can bind a user to it again and again.
 */
package com.lorrelio.sniper.main.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.widget.CircleImgView;

class MatchViewHolder extends RecyclerView.ViewHolder{
    public TextView name;
    public TextView age;
    public TextView desc;
    public TextView time;
    /**
     * Shown by the adapter while the match has no opened-chat mark in the preferences, and hidden
     * otherwise.
     */
    public TextView newBadge;
    public CircleImgView icon;

    public MatchViewHolder(View itemView) {
        super(itemView);

        this.name = itemView.findViewById(R.id.item_matches_name);
        this.age = itemView.findViewById(R.id.item_matches_age);
        this.desc = itemView.findViewById(R.id.item_matches_des);
        this.time = itemView.findViewById(R.id.item_matches_time);
        this.newBadge = itemView.findViewById(R.id.item_matches_new);
        this.icon = itemView.findViewById(R.id.item_matches_icon);
    }
}
