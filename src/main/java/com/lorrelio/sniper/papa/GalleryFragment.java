/*
 * Shows a three-column grid of image thumbnails and opens a detail screen for the tapped image.
 * newInstance copies the given entries into the new fragment's images list. onCreateView builds
 * the RecyclerView grid and attaches ImageAdapter only when arguments exist and the list is
 * non-empty. The adapter inflates square cells, loads each smallUrl through PicassoUtils and, on
 * click, starts ImageDetailActivity with that entry's bigUrl.
 */
package com.lorrelio.sniper.papa;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.activity.ImageDetailActivity;
import com.lorrelio.sniper.base.BaseFragment;
import com.lorrelio.sniper.model.InsImageEntity;
import com.lorrelio.sniper.utils.DeviceUtils;
import com.lorrelio.sniper.utils.PixelUtils;
import com.lorrelio.sniper.utils.clicklistener.OnCoolDownClickListener;
import com.lorrelio.sniper.utils.picasso.PicassoUtils;
import com.squareup.picasso.Callback;

import java.util.ArrayList;
import java.util.List;

public class GalleryFragment extends BaseFragment {
    /**
     * This page's entries, filled by newInstance.
     */
    private ArrayList<InsImageEntity> images = new ArrayList<>();
    private RecyclerView recyclerView;

    public static GalleryFragment newInstance(ArrayList<InsImageEntity> list) {
        GalleryFragment fragment = new GalleryFragment();
        fragment.images.addAll(list);
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ins_item, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_ins);

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3, GridLayoutManager.VERTICAL, false);
        layoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(layoutManager);

        if (getArguments() != null) {
            // Reads the instance's list rather than anything in the arguments bundle; the bundle
            // only decides whether an adapter gets attached.
            List<InsImageEntity> list = images;
            if (list != null && list.size() > 0) {
                ImageAdapter adapter = new ImageAdapter(list);
                recyclerView.setAdapter(adapter);
            }
        }
        return view;
    }

    private class ImageAdapter extends RecyclerView.Adapter {
        /**
         * Same list object that the fragment's field holds.
         */
        List<InsImageEntity> images;

        public ImageAdapter(List<InsImageEntity> images) {
            this.images = images;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public ImageViewHolder createHolder(ViewGroup parent, int viewType) {
            final View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_travel_ins, parent, false);
            final ImageViewHolder holder = new ImageViewHolder(rootView);
            // Cell side is the screen width minus a 50dp total margin, split three ways. For
            // example, if getPxByDp(50) gives 150 on a 1080-pixel screen, each cell is (1080 -
            // 150) / 3 = 310 pixels square.
            int w = (DeviceUtils.getScreenWidth() - PixelUtils.getPxByDp(50.0F)) / 3;
            holder.image.getLayoutParams().height = w;
            holder.image.getLayoutParams().width = w;
            holder.itemView.setOnClickListener(new OnCoolDownClickListener() {
                @Override
                public void onClickWithCD(View view) {
                    Intent intent = new Intent(getContext(), ImageDetailActivity.class);
                    // getAdapterPosition is read at click time rather than captured at creation,
                    // so the right entry is used after the holder has been rebound to another row.
                    intent.putExtra("extra_key", images.get(holder.getAdapterPosition()).bigUrl);
                    startActivity(intent);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindImage((ImageViewHolder) holder, position);
        }

        public void bindImage(ImageViewHolder holder, int position) {
            // A null or empty smallUrl skips the network load and shows the placeholder drawable
            // directly; load failures are only logged.
            if (!TextUtils.isEmpty(images.get(position).smallUrl)) {
                PicassoUtils.with(getContext()).load(images.get(position).smallUrl).fit().centerCrop().placeholder(R.drawable.placeholder).into(holder.image, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.i(className, "---log---onError>" + e.getMessage());
                    }
                });
            } else {
                holder.image.setImageResource(R.drawable.placeholder);
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows.
            return images == null ? 0 : images.size();

        }
    }

    private class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView image;

        public ImageViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.image);
        }
    }
}
