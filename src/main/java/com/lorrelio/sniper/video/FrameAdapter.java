/*
 * Feeds a horizontal list of video frame thumbnails: each item is inflated from a layout,
 * optionally given a fixed width, and filled by Picasso from a file URI built from the stored
 * prefix plus the item's file name. Each image is rotated by the stored rotation and passed
 * through a ratio transformation sized from 80 by 120 dp. The setters only store state that the
 * next bind reads, so they should be called before items are bound.
 */
package com.lorrelio.sniper.video;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.utils.PixelUtils;
import com.lorrelio.sniper.utils.picasso.PicassoUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * RecyclerView相关属性:
 * （1）一页的item个数：10，宽度固定
 * （2）图片高度适配
 */

public class FrameAdapter extends RecyclerView.Adapter {
    /**
     * Owned by the caller; a null list is reported as zero items.
     */
    private List<FrameItem> frames;
    private Context context;
    private String imagePrefix;
    /**
     * Width in pixels forced onto each thumbnail; -1, or any value at or below 0, leaves the
     * layout width unchanged.
     */
    private int frameWidth = -1;
    private float thumbRotation = 0;
    public FrameAdapter(Context context, List<FrameItem> frames) {
        this.context = context;
        this.frames = frames;
    }

    public void setThumbRotation(float rotation) {
        this.thumbRotation = rotation;
    }

    public void setImagePrefix(String prefix) {
        this.imagePrefix = "file://" + prefix;
    }
    /**
     *
     * @param width 缩略图宽度
     */
    public void setFrameWidth(int width) {
        frameWidth = width;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindHolder((FrameViewHolder) viewHolder, i);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup,i);
    }

    @Override
    public int getItemCount() {

        return frames == null ? 0 : frames.size();
    }

    public FrameViewHolder createHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_video_edit_fram, viewGroup, false);
        FrameViewHolder holder = new FrameViewHolder(view);
        return holder;
    }

    public void bindHolder(FrameViewHolder holder, int i)  {
        if(frameWidth>0){
            ViewGroup.LayoutParams layoutParams = holder.imageView.getLayoutParams();
            layoutParams.width = frameWidth;
            holder.imageView.setLayoutParams(layoutParams);
        }
        Picasso.get().load(imagePrefix + frames.get(i).getPath()).rotate(thumbRotation).transform(new PicassoUtils.RatioTransformation(new int[]{PixelUtils.getPxByDp(80), PixelUtils.getPxByDp(120)})).into(holder.imageView);
    }
    class FrameViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;

        public FrameViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.img);
        }

    }
}
