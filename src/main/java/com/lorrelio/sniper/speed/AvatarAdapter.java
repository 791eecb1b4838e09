/*
 * Shows avatar images, given as drawable resource ids, in a RecyclerView with one item per id. The
 * constructor works out one item width from the screen width. onCreateViewHolder sets that width
 * on each new row's root view, and onBindViewHolder loads the drawable for each position from the
 * context's resources.
 */
package com.lorrelio.sniper.speed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.utils.DeviceUtils;
import com.lorrelio.sniper.utils.PixelUtils;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

public class AvatarAdapter extends RecyclerView.Adapter<AvatarAdapter.AvatarViewHolder>{

    private List<Integer> avatarIds;

    private Context context;

    private int itemWidth;

    public AvatarAdapter(List<Integer> avatarIds, Context context) {
        this.avatarIds = avatarIds;
        // Worked example for the width below: on a 1080 px screen where 2dp is 6 px, (1080 - 24) /
        // 5 gives 211 px. Integer division drops any remainder.
        this.context=context;
        // five items per row with 2dp gaps between them
        itemWidth = (DeviceUtils.getScreenWidth() - PixelUtils.getPxByDp(2) * 4) / 5;
    }


    @NonNull
    @Override
    public AvatarViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recycler_avatar,parent,false);
        AvatarViewHolder holder = new AvatarViewHolder(view);
        // The width goes on the R.id.root_view child found by the holder, not on itemView itself.
        ViewGroup.LayoutParams layoutParams = holder.rootView.getLayoutParams();
        layoutParams.width = itemWidth;
        holder.rootView.setLayoutParams(layoutParams);
        return  holder;
    }

    @Override
    public void onBindViewHolder(@NonNull AvatarViewHolder holder, int position) {
        // The position indexes avatarIds directly, so each entry must be a valid drawable resource
        // id.
        holder.avatarImage.setImageDrawable(context.getResources().getDrawable(avatarIds.get(position)));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the list draws no rows.
        return avatarIds!=null && avatarIds.size()>0 ? avatarIds.size():0;
    }

    class AvatarViewHolder extends RecyclerView.ViewHolder{

        RoundedImageView avatarImage;

        View rootView;

        public AvatarViewHolder(View itemView) {
            super(itemView);
            avatarImage = (RoundedImageView) itemView.findViewById(R.id.avatar);
            rootView = itemView.findViewById(R.id.root_view);
        }
    }

}
