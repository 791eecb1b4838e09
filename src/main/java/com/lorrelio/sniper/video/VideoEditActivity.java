/*
 * Runs a video trimming screen: it plays the video named by the path extra, decodes thumbnail
 * frames into a temporary folder with FFmpegTool and shows them in a horizontal list under a range
 * bar. The bar's position plus the list's scroll offset, divided by the strip's total width, gives
 * start and end times in milliseconds that a repeating runnable uses to loop playback. The cut
 * button clips that window, crops it to the shown video area and returns the path in the
 * video_path extra. Times stay unset until bar width, strip width and media duration are all
 * known.
 */
package com.lorrelio.sniper.video;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.jni.FFmpegTool;
import com.lorrelio.sniper.utils.FileUtil;
import com.lorrelio.sniper.utils.TypeChange;
import com.lorrelio.sniper.widget.ScrollableVideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoEditActivity extends AppCompatActivity implements RangeBar.OnRangeBarChangeListener {
    private final String TAG = VideoEditActivity.class.getSimpleName();
    private RecyclerView recyclerView;
    private RangeBar rangeBar;
    private FrameLayout frameContainer;
    private ScrollableVideoView videoView;
    private String videoPath;
    private ExecutorService executor;
    private long duration;               //视频时长，单位为ms
    private String imageDir;
    /**
     * Static, so it is shared by every instance; it is false while a clip or crop started here is
     * running, and cut clicks are refused meanwhile.
     */
    public static boolean clipAvailable = true;
    private FFmpegTool ffmpegTool;
    private FrameAdapter frameAdapter;
    /**
     * Minimum number of thumbnails, used when the video is short.
     */
    private final int initialCount = 10;  //缩略图初始个数
    /**
     * Number of thumbnails that fit across the range bar; each item's width is the bar width
     * divided by this.
     */
    private final int defaultCount = 10;  //缩略图初始个数
    private int frameCount = 0;        //缩略图总个数
    private LinearLayoutManager layoutManager;
    private int firstVisible = 0;
    private int lastVisible = 0;
    private int rangeStartIndex = 0;
    private int rangeEndIndex = 10;
    /**
     * Selection start in milliseconds; holds 10 until a range is applied or the list scrolls.
     */
    private int startTime = defaultCount;
    /**
     * Selection end in milliseconds; 0 means no range has been computed yet, and the cut button
     * does nothing while it is 0.
     */
    private int rangeEnd;
    /**
     * 获取视频这部分的画面样式这里滑动的画面坐标x,可以获取进行相关裁剪操作
     */
    private float rangeStart;
    /**
     * 左右边框的宽度
     */
    private float rangeWidth;
    /**
     * Strip width in pixels, the item width times the frame count, set on window focus.
     */
    private int totalWidth;
    private int itemWidth;
    /**
     * 记录滚动的偏移量
     */
    private int scrollOffset;
    private Handler handler;
    private ImageView cutButton;
    private String clipDir;
    private String clippedPath;
    /**
     * Set on the first accepted cut, so later clicks on this screen only show the wait message.
     */
    private boolean clipping = false;
    private boolean scrolledToStart;
    private boolean rangeApplied;
    /**
     * Lets the first scroll event after a range exists update the times without seeking the video.
     */
    private boolean skipNextSeek = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_edit);
        executor = Executors.newFixedThreadPool(3);
        // Views must be bound before the cut button listener is attached.
        bindViews();
        setupCutButton();

        // Permission requests are asynchronous; setup continues without waiting for the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        }
        handler = new Handler();
        initPaths();
        if (isFinishing()) {
            return;
        }
        // frameCount is set here and must be ready before setupRecycler builds the frame list.
        initVideoInfo();
        setupRecycler();
        prepareImageDir();
        // Removing first keeps only one copy of the loop scheduled.
        handler.removeCallbacks(progressRunnable);
        handler.post(progressRunnable);

    }

    private void initVideoInfo() {
        duration = VideoMetadata.getDuration(videoPath);
        rangeBar.setmTickCount(11);
        rangeBar.setVideoDuration(duration);
        // Two thumbnails per second plus one, with at least ten: 12345 ms gives 24690 / 1000 = 24,
        // plus 1 is 25; 3000 ms gives 7, so ten are used.
        if (duration * 2 / 1000 + 1 > initialCount) {
            frameCount = (int) (duration * 2 / 1000 + 1);
        } else {
            frameCount = initialCount;
        }
        ffmpegTool = FFmpegTool.getInstance(this);
    }

    private void initPaths() {

        clipDir = FileUtil.getClipeVideoVideoFilePath() + "clicp" + File.separator;

        videoPath = getIntent().getStringExtra("path");

        // onCreate stops after this finish().
        if (!new File(videoPath).exists()) {
            Toast.makeText(this, "视频文件不存在", Toast.LENGTH_SHORT).show();
            finish();
        }

        // Thumbnails for this session go to a fresh folder named by the current time in seconds;
        // the folder path ends with a separator so file names can be appended.
        String tempName = "temp" + System.currentTimeMillis() / 1000;
        String dir = FileUtil.getClipeVideoImageFilePath() + File.separator + tempName + File.separator;
        imageDir = dir;
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    private void setupCutButton() {
        cutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No range exists yet, so the click is ignored.
                if (rangeEnd == 0) {
                    return;
                } else if (!clipAvailable) {
                    Toast.makeText(VideoEditActivity.this, getResources().getString(R.string.wait), Toast.LENGTH_SHORT).show();
                } else {
                    if (!clipping) {
                        videoView.getVideoView().pause();
                        clipping = true;
                        // Times are cut to whole seconds with a minimum length of one: start 2500
                        // ms and end 7900 ms clip from second 2 for 5 seconds, and a window under
                        // one second still clips 1 second.
                        clipVideo(startTime / 1000, (rangeEnd - startTime) / 1000 >= 1 ? (rangeEnd - startTime) / 1000 : 1);
                        // Stops the playback loop so it does not seek while clipping.
                        handler.removeCallbacks(progressRunnable);
                    } else {
                        Toast.makeText(VideoEditActivity.this, getResources().getString(R.string.wait), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

    }
    // 每100ms检查一次播放位置，首次或超出选区终点时跳回选区起点
    private Runnable progressRunnable = new Runnable() {
        int currentPosition;
        int mediaDuration;
        @Override
        public void run() {
            currentPosition = videoView.getVideoView().getCurrentPosition(); // 当前播放位置
            mediaDuration = videoView.getVideoView().getDuration();
            int progress = (currentPosition * 100) / mediaDuration;
            // rangeApplied is false only before the first pass, which forces one seek to the
            // start; a rangeEnd of 0 turns off the end check.
            if (!rangeApplied || (rangeEnd > 0 && currentPosition > rangeEnd)) {
                rangeApplied = true;
                videoView.setTime(startTime);
            }
            // Reposts itself until it is removed by the cut click or by onDestroy.
            handler.postDelayed(progressRunnable, 100);
        }
    };
    private void bindViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        rangeBar = (RangeBar) findViewById(R.id.rangeBar);
        frameContainer = (FrameLayout) findViewById(R.id.fram);
        videoView = (ScrollableVideoView) findViewById(R.id.uVideoView);
        cutButton = (ImageView) findViewById(R.id.video_cut);
    }

    private void setupRecycler() {
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is attached to the list only after thumbnails are decoded.
        frameAdapter = new FrameAdapter(this, createFrameList());
        frameAdapter.setImagePrefix(imageDir);
        // Rotation metadata is a string; it becomes the angle Picasso rotates each thumbnail by.
        frameAdapter.setThumbRotation(TypeChange.object2Float(VideoMetadata.getRotation(videoPath)));
        recyclerView.addOnScrollListener(scrollListener);
        videoView.setVideoPath(videoPath);
        videoView.getVideoView().start();
        rangeBar.setOnRangeBarChangeListener(this);
        // Preparing the media makes the duration available, which is one of the values
        // applyRangeToVideo waits for.
        videoView.setOnMediaPreparedListener(new ScrollableVideoView.OnMediaPreparedListener() {
            @Override
            public void onMediaPrepared() {
                applyRangeToVideo();
            }
        });
    }

    private void applyRangeToVideo() {
        // Waits until the bar has reported a width, the strip has a width and the media has a
        // duration; the zero checks also keep totalWidth out of the divisor.
        if (rangeWidth == 0 || totalWidth == 0 || videoView.getVideoView().getDuration() <= 0) {
            return;
        }
        // Positions are fractions of the strip: with width 2500, start 100, offset 400, range
        // width 500 and a 12000 ms video, start is 0.2 or 2400 ms and end is 0.4 or 4800 ms.
        float startFraction = (rangeStart + scrollOffset) / totalWidth;
        float widthFraction = rangeWidth / totalWidth;
        int mediaDuration = videoView.getVideoView().getDuration();
        // This local shadows the field, which is set through this below.
        int startTime = (int) (mediaDuration * startFraction);
        int endTime = (int) ((startFraction + widthFraction) * mediaDuration);
        this.startTime = startTime;
        this.rangeEnd = endTime;
        videoView.setTime(startTime);
    }

    private void prepareImageDir() {
        File file = new File(imageDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        generateThumbnails();
    }

    private void generateThumbnails() {
        // Decoding runs on its own thread so setup returns at once.
        if (frameCount > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String outDir = imageDir;
                    outDir = outDir.replaceAll(File.separator,"/");
                    outDir = Uri.fromFile(new File(outDir)).getPath();
                    // new File drops the trailing slash, so it is added back after the URI
                    // conversion.
                    if (outDir != null && !outDir.endsWith("/")) {
                        outDir = outDir + "/";
                    }
                    String inputPath = videoPath;
                    inputPath = inputPath.replaceAll(File.separator,"/");
                    inputPath = Uri.fromFile(new File(inputPath)).getPath();
                    // The adapter, whose items are named temp0.jpg onward in this folder, is
                    // attached once the decode reports back, whether or not it succeeded.
                    ffmpegTool.decodToImageWithCall(inputPath, outDir, 0, frameCount, new FFmpegTool.VideoResult() {
                        @Override
                        public void clipResult(int result, String format, String videoPath, boolean success, int mediaInfo) {
                            recyclerView.setAdapter(frameAdapter);
                        }
                    });
                }
            }).start();
        }
    }

    private void clipVideo(final int time, final int duration) {
        File file = new File(clipDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        // Set before the work is queued so a second click anywhere is refused at once.
        VideoEditActivity.clipAvailable = false;
        Toast.makeText(VideoEditActivity.this, "开始截取视频", Toast.LENGTH_SHORT).show();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final String path = clipDir + File.separator + "clip" + (System.currentTimeMillis() / 1000) + ".mp4";
                // Cropping follows a successful clip, using the locally built path; a failed clip
                // closes the editor with no result.
                ffmpegTool.clipVideo(videoPath, path, time, duration, 2, new FFmpegTool.VideoResult() {
                    @Override
                    public void clipResult(int result, String format, String videoPath, boolean success, int mediaInfo) {
                        String msg = success ? "截取视频完成" : "截取视频失败";
                        // videoPath here is the callback's parameter, not the source video field.
                        clippedPath = videoPath;
                        Toast.makeText(VideoEditActivity.this, msg, Toast.LENGTH_SHORT).show();
                        if (!success) {
                            VideoEditActivity.clipAvailable = true;
                            finish();
                            return;
                        }
                        // The crop size and offset come from the view's current video size and
                        // position, truncated to ints.
                        float[] posVideo = videoView.getVideoPosition();
                        float[] sizeVideo = videoView.getVideoViewWidthAndHeight();
                        cutVideoAndFinish(path, (int) sizeVideo[0], (int) sizeVideo[1], (int) posVideo[0], (int) posVideo[1]);
                    }
                });
            }
        });
    }
    /**
     * A width and height of -1 mean no crop, and the clip itself is returned. Otherwise the
     * intermediate clip is deleted and the crop path is returned once the callback fires, unless
     * the crop failed.
     */
    private void cutVideoAndFinish(final String videoPath, final int width, final int height, final int x, final int y) {
        File file = new File(clipDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        Toast.makeText(VideoEditActivity.this, "开始裁剪视频", Toast.LENGTH_SHORT).show();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final String path = clipDir + File.separator + "clipSize" + (System.currentTimeMillis() / 1000) + ".mp4";
                if ((width == -1) && (height == -1)) {
                    VideoEditActivity.clipAvailable = true;
                    Intent intent = new Intent();
                    intent.putExtra("video_path", videoPath);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    ffmpegTool.cutVideo(videoPath, path, width, height, x, y, new FFmpegTool.VideoResult() {
                        @Override
                        public void clipResult(int result, String format, String outputPath, boolean success, int mediaInfo) {
                            String msg = success ? "裁剪视频完成" : "裁剪视频失败";
                            clippedPath = outputPath;
                            Toast.makeText(VideoEditActivity.this, msg, Toast.LENGTH_SHORT).show();
                            // Reset on both outcomes so a later cut can start.
                            VideoEditActivity.clipAvailable = true;
                            File file = new File(videoPath);
                            if (file.exists()) {
                                file.delete();
                            }
                            Intent intent = new Intent();
                            intent.putExtra("video_path", path);
                            if (success) {
                                setResult(Activity.RESULT_OK, intent);
                            }
                            finish();
                        }
                    });
                }
            }
        });
    }
    /**
     * Names follow the index, temp0.jpg to temp(frameCount-1).jpg, so frameCount must be set
     * before this runs.
     */
    public List<FrameItem> createFrameList() {
        List<FrameItem> frameItemsList = new ArrayList<FrameItem>();
        for (int i = 0; i < frameCount; i++) {
            frameItemsList.add(new FrameItem(i, "temp" + i + ".jpg"));
        }
        return frameItemsList;
    }
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Visible positions are read only when scrolling stops.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                firstVisible = layoutManager.findFirstVisibleItemPosition();      //可视范围内的第一个item
                lastVisible = layoutManager.findLastVisibleItemPosition();        //可视范围内的最后一个item
            }
            updateRange();
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Until the bar reports a width, dx is not added to scrollOffset.
            if (rangeWidth == 0) {
                return;
            }
            // scrollOffset is the total horizontal scroll in pixels; it is added to the bar's
            // start so the times follow the strip, using the same fractions as applyRangeToVideo.
            scrollOffset += dx;
            float left = (rangeStart + scrollOffset) / totalWidth;
            float range = rangeWidth / totalWidth;
            int mediaDuration = videoView.getVideoView().getDuration();
            int startTime = (int)(mediaDuration * left);
            int endTime = (int)((left + range) * mediaDuration);
            rangeEnd = endTime;
            VideoEditActivity.this.startTime = startTime;
            if (skipNextSeek) {
                skipNextSeek = false;
                return;
            }
            videoView.setTime(startTime);
        }
    };

    @Override
    public void onIndexesChanged(RangeBar rangeBar, int indexStart, int indexEnd) {
        rangeStartIndex = indexStart;
        rangeEndIndex = indexEnd;
        updateRange();
    }

    @Override
    public void onPositionsChanged(float startPosition, float rangeWidth) {
        this.rangeStart = startPosition;
        this.rangeWidth = rangeWidth;
        applyRangeToVideo();
        // The list is reset to its start once, on the first position report, and only if it has
        // been laid out.
        if (!scrolledToStart) {
            scrolledToStart = true;
            if (recyclerView != null && recyclerView.getWidth() != 0) {
                recyclerView.scrollTo(0, 0);
            }
        }
    }

    private void updateRange() {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // For example, a 1080 px bar gives items of 108 px, and 25 frames make a 2700 px
            // strip; this reruns on each focus gain.
            itemWidth = rangeBar.getMeasuredWidth() / defaultCount;
            totalWidth = itemWidth * frameCount;
            // Only items bound after this take the new width.
            frameAdapter.setFrameWidth(itemWidth);
            applyRangeToVideo();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.getVideoView().pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoView.getVideoView().stopPlayback();
        // Stops the looping runnable, which would otherwise keep posting itself.
        handler.removeCallbacks(progressRunnable);
    }
    /**
     * Takes a View so it can serve as a click handler; it just closes the screen.
     */
    public void back(View view) {
        finish();
    }
}
