/*
 * Lists the device's videos in a three-column grid and reports a tapped video's path to the host.
 * When the view is created, loadVideos queries the media store on the main thread, fetching a mini
 * thumbnail bitmap per row and keeping videos whose file exists and whose whole-second duration is
 * from 2 to 3599. The adapter is then built over that same list. Each cell shows the stored
 * thumbnail, a mm:ss duration label and a square size computed from the screen width.
 */
package com.lorrelio.sniper.personal.select;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.base.BaseFragment;
import com.lorrelio.sniper.utils.PixelUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 视频选取界面
 *
 */

public class VideoPickFragment extends BaseFragment {

    /** 文件列表 */
    private RecyclerView videoList;
    /**
     * Filled by loadVideos before VideoAdapter is created; the adapter holds this same list.
     */
    private List<FileBean> videos;
    private VideoAdapter videoAdapter;

    /**
     * Null when the host does not implement VideoSelectListener; taps then only show the toast.
     */
    private VideoSelectListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof VideoSelectListener){
            listener = (VideoSelectListener) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.item_pick_video, container, false);
        initViews(root);
        setupList();
        return root;
    }

    private void initViews(View root) {
        videoList = (RecyclerView) root.findViewById(R.id.rv_video);
    }

    /**
     * loadVideos runs first so the list is complete before the adapter reads it.
     */
    private void setupList() {
        videos = new ArrayList<>();
        loadVideos();
        videoAdapter = new VideoAdapter(getActivity(), videos);
        videoList.setLayoutManager(new WrapContentGridLayoutManager(getActivity(), 3, GridLayoutManager.VERTICAL, false));
        videoList.setAdapter(videoAdapter);
    }

    /**
     * Reads every video row of the external media store synchronously. The thumbnail is fetched
     * for each row before the checks below, so rows that are skipped are decoded too.
     */
    private void loadVideos() {
        ContentResolver contentResolver = getActivity().getContentResolver();
        Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,null,null,null,null);
        while (cursor!=null && cursor.moveToNext()){
            String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));//文件名
            cursor.getBlob(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
            String fileDesc = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DESCRIPTION));//描述

            cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));

            int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
            Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(this.getActivity().getContentResolver(), id,
                    MediaStore.Video.Thumbnails.MINI_KIND,null);

            String duration = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));//时长（毫秒）

            // A row with no duration or a missing file is skipped.
            if (duration != null && new File(path).exists()){

                // Integer division truncates: 1999 ms gives 1 second and is dropped, 2000 ms gives
                // 2 and is kept, and 3600000 ms gives 3600 and is dropped.
                int durationSeconds = Integer.parseInt(duration)/1000;

                if (durationSeconds<3600 && durationSeconds>1){
                    FileBean bean = new FileBean();
                    FileBean.Type type = FileBean.Type.VIDEO;

                    bean.setName(fileName);
                    bean.setDesc(fileDesc);
                    bean.setFilePath(path);

                    // The duration is stored as whole seconds in text form, which formatDuration
                    // parses back.
                    bean.setDuration(durationSeconds+"");
                    bean.setThumbnail(bitmap);

                    videos.add(bean);
                }

                Collections.sort(videos, new Comparator() {
                    public int compare(Object arg0, Object arg1) {
                        FileBean s0 = (FileBean)arg0;
                        FileBean s1 = (FileBean)arg1;
                        return compareFiles(s0, s1);
                    }

                    private int compareFiles(FileBean f0, FileBean f1) {
                        return -1;
                    }
                });

            }else{
                continue;
            }

        }
        if (cursor != null){
            cursor.close();
        }
        Log.e("VideoFragment", "getAllVideos: fileBeans.size():"+videos.size() );
    }

    /**
     * 视频ViewHolder
     */
    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumb;
        public TextView duration;

        public VideoViewHolder(View itemView) {
            super(itemView);
            thumb = (ImageView) itemView.findViewById(R.id.iv_video);
            duration = (TextView) itemView.findViewById(R.id.tv_time);
        }
    }

    /**
     * Binds the FileBeans from loadVideos into square cells; spanCount repeats the grid's three
     * columns and must match it for the size maths to fit.
     */
    class VideoAdapter extends RecyclerView.Adapter {
        private Context context;
        private List<FileBean> videos;
        private int spanCount;
        private int screenWidth;

        public VideoAdapter(Context context, List<FileBean> videos) {
            this.context = context;
            this.videos = videos;
            // screenWidthDp is converted to pixels so it can be combined with the pixel gaps in
            // bindVideo.
            this.screenWidth = PixelUtils.getPxByDp(context.getResources().getConfiguration().screenWidthDp);
            this.spanCount = 3;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindVideo((VideoViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateHolder(parent, viewType);
        }

        public VideoViewHolder inflateHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video, parent, false);
            return new VideoViewHolder(view);
        }

        public void bindVideo(VideoViewHolder holder, int position) {
            final FileBean file = videos.get(position);
            holder.duration.setText(formatDuration(file.getDuration()));
            holder.thumb.setImageBitmap(file.getThumbnail());

            // Subtracts four 12dp gaps, one at each side and one between each pair of the three
            // columns, then splits the rest; if 12dp were 36px on a 1080px screen, (1080 - 144) /
            // 3 gives 312px.
            int width = (screenWidth - PixelUtils.getPxByDp(12) * (spanCount+1))/spanCount;
            ViewGroup.LayoutParams params = holder.thumb.getLayoutParams();
            params.width = width;
            params.height = width;
            holder.thumb.setLayoutParams(params);

            holder.thumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(context, "路径为"+file.getFilePath(), Toast.LENGTH_SHORT).show();
                    if (listener !=null){
                        // The listener gets the original file path of the tapped video.
                        listener.onVideoSelected(file.getFilePath());
                    }
                }
            });
        }

        /**
         * Expects whole seconds as text: 7 gives "00:07", 42 gives "00:42", and 125 gives minute 2
         * with 5 left, "02:05". Minutes are not wrapped into hours; durations kept by loadVideos
         * stay under 3600 seconds, so minutes reach at most 59.
         */
        private String formatDuration(String seconds) {
            String ret;
            int second = Integer.parseInt(seconds);
            if (second < 10) {
                ret = "00:0" + second;
            } else if (second >= 10 && second < 60) {
                ret = "00:" + second;
            } else {
                int minute = second / 60;
                int secondLeft = second % 60;

                ret = padTwoDigits(minute) + ":" + padTwoDigits(secondLeft);
            }
            return ret;
        }

        /**
         * Pads 0 to 9 with a leading zero; other values, including negatives and 10 or more, are
         * printed as they are.
         */
        public String padTwoDigits(int n) {
            return (n >= 0 && n < 10) ? "0" + Integer.toString(n) : "" + n;
        }

        @Override
        public int getItemCount() {
            return videos != null && videos.size() > 0 ? videos.size() : 0;
        }
    }

}
