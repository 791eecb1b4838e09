/*
 * Shows a video inside a 9:16 frame and lets the user drag it to choose which part stays visible.
 * setVideoPath records the video's pixel size. Each layout of the inner view then sizes it to fill
 * the frame's height when the video is wider than 9:16, or the frame's width otherwise, so it
 * overflows on one axis only. dispatchTouchEvent turns drags into a translation along that axis,
 * kept within the frame, and two getters express the result in video pixels. setTime and the
 * completion listener share seekPosition and resumeAfterSeek to resume and loop playback.
 */
package com.lorrelio.sniper.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.lorrelio.sniper.R;

import java.io.File;

public class ScrollableVideoView extends FrameLayout {

    private FrameLayout rootLayout;
    private CustomVideoView videoView;
    /**
     * This is the size of the 9:16 frame, set in onMeasure and read by the drag, layout and size
     * code.
     */
    private int containerWidth, containerHeight;
    private int videoWidth, videoHeight;
    private float touchX, touchY;
    private OnMediaPreparedListener mediaPreparedListener;

    public ScrollableVideoView(Context context) {
        super(context);
        initView(context);
    }

    public ScrollableVideoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ScrollableVideoView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.layout_scroll_video_view, this);
        videoView = (CustomVideoView) findViewById(R.id.video_view);
        rootLayout = (FrameLayout) findViewById(R.id.root_layout);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        containerHeight = MeasureSpec.getSize(heightMeasureSpec);
        // The frame width comes from the height alone; for example, a height of 1920 gives 1080.
        // The width offered by the parent is only logged.
        containerWidth = (int) (containerHeight * 9f / 16f);
        Log.e("ScrollableVideoView", "onMeasure: " + width + "  " + containerHeight);
        ViewGroup.LayoutParams params = rootLayout.getLayoutParams();
        params.width = containerWidth;
        params.height = containerHeight;
        rootLayout.setLayoutParams(params);
    }

    private boolean init = false;

    /**
     * Set before each seek made here, and cleared by the seek-complete listener once it restarts
     * playback.
     */
    boolean resumeAfterSeek = false;


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The event is never passed to super, so child views, the media controller included,
        // receive no touches.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:

                // DOWN falls through to the end, which records the start point for the next MOVE.
                break;
            case MotionEvent.ACTION_MOVE:
                // A right edge equal to the frame width means the video was fitted to the width
                // and can only overflow vertically.
                if (videoView.getRight() == containerWidth) {
                    float y = ev.getY();
                    float dy = y - touchY;
                    // Past an edge, the view is snapped back to it. Otherwise the new translation
                    // is applied, except that a value above 0 becomes 0 and one below minus the
                    // overflow keeps the old value.
                    if (videoView.getY() > 0) {
                        videoView.setY(0);
                        return true;
                    } else if (videoView.getBottom() + videoView.getY() < containerHeight) {
                        videoView.setY(-(videoView.getBottom() - containerHeight));
                    } else {
                        videoView.setTranslationY(videoView.getTranslationY() + dy > 0
                                ? 0
                                : (videoView.getTranslationY() + dy < -(videoView.getBottom() - containerHeight)) ? videoView.getTranslationY() : videoView.getTranslationY() + dy);
                        touchY = y;
                    }
                } else if (videoView.getBottom() == containerHeight) {
                    float x = ev.getX();
                    float dx = x - touchX;
                    if (videoView.getX() > 0) {
                        videoView.setX(0);
                    } else if (videoView.getRight() + videoView.getX() < containerWidth) {
                        videoView.setX(-(videoView.getRight() - containerWidth));
                    } else {
                        videoView.setTranslationX(videoView.getTranslationX() + dx > 0
                                ? 0
                                : (videoView.getTranslationX() + dx < -(videoView.getRight() - containerWidth)) ? videoView.getTranslationX() : videoView.getTranslationX() + dx);
                        touchX = x;
                    }
                    // This return skips the shared update below, so in this branch only touchX
                    // follows the finger.
                    return true;
                }
                break;
            default:
                return true;
        }
        touchX = ev.getX();
        touchY = ev.getY();
        return true;
    }

    private int seekPosition;

    public float[] getVideoPosition() {
        float xOffset, yOffset;
        // A video wider than 9:16 fills the height and scrolls sideways; videoHeight 0 divides by
        // zero.
        if ((float) videoWidth / videoHeight > 9f / 16) {
            // times is the display scale. For example, a 1920×1080 video shown 1280 wide gives
            // 2/3, so translationX -300 becomes an x offset of 450 video pixels; the other axis is
            // not scaled.
            float times = (float) videoView.getWidth() / videoWidth;
            xOffset = -videoView.getTranslationX() / times;
            yOffset = -videoView.getTranslationY();
        } else {
            float times = (float) videoView.getHeight() / videoHeight;
            xOffset = -videoView.getTranslationX();
            yOffset = -videoView.getTranslationY() / times;
        }
        return new float[]{xOffset, yOffset};
    }

    public float[] getVideoViewWidthAndHeight() {
        float[] widthAndHeight;
        if ((float) videoWidth / videoHeight > 9f / 16) {
            // The crop has the frame's 9:16 shape at full video height; for example, 720 high
            // gives 405 wide.
            float width = (float) containerWidth * videoHeight / containerHeight;
            widthAndHeight = new float[]{width, videoHeight};

        } else {
            float width = videoWidth;
            // The height is the frame-shaped span of the full video width, capped at the video
            // height.
            float height = containerHeight * ((float) videoWidth / containerWidth) > videoHeight
                    ? videoHeight
                    : containerHeight * ((float) videoWidth / containerWidth);
            widthAndHeight = new float[]{width, height};
        }
        // The pair {-1, -1} signals that the crop covers the whole video.
        if (widthAndHeight[0] == videoWidth && widthAndHeight[1] == videoHeight) {
            return new float[]{-1, -1};
        } else {
            return widthAndHeight;
        }
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    public void setTime(int time) {
        // Playback pauses for the seek, and the seek-complete listener set in onPrepared restarts
        // it.
        videoView.pause();
        resumeAfterSeek = true;
        videoView.seekTo(time);
        // Remembered so that each completion loops back to this time.
        seekPosition = time;
    }

    public void loadVideoSize(String videoUrl) {
        MediaPlayer mediaPlayer = MediaPlayer.create(getContext(), Uri.fromFile(new File(videoUrl)));
        // No player is made for a file that cannot be played, and its size stays unknown.
        if (mediaPlayer != null) {
            setVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
            // The player was made only to read the size.
            mediaPlayer.release();
        }
    }

    public void setVideoPath(String videoUrl) {
        Log.e("ScrollableVideoView", "init: videoUrl1 = " + videoUrl);
        // Sources starting with "http" are not probed here; a size of 1280×720 is assumed.
        if (videoUrl.startsWith("http")) {
            setVideoSize(1280, 720);
        } else {
            // The size is set before the path, so the layout listener below already has it.
            loadVideoSize(videoUrl);
        }
        videoView.setVideoPath(videoUrl);
        videoView.requestFocus();
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        if (resumeAfterSeek) {
                            videoView.start();
                            resumeAfterSeek = false;
                        }
                    }
                });
                // Playback starts as soon as the media is ready, before the listener is told.
                if (!videoView.isPlaying()) {
                    videoView.start();
                }
                if (mediaPreparedListener != null) {
                    mediaPreparedListener.onMediaPrepared();
                }
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Instead of stopping, playback seeks back to the last time passed to setTime (0
                // if none) and resumes when the seek completes.
                videoView.pause();
                resumeAfterSeek = true;
                videoView.seekTo(seekPosition);
            }
        });
        videoView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Log.e("ScrollableVideoView", "onLayoutChange: " + oldBottom + "  " + bottom + "  "
                        + oldRight + "  " + right);
                // A file that cannot be played has no size, and the view keeps its own.
                if (videoWidth == 0 || videoHeight == 0) {
                    return;
                }
                // Sizes use integer arithmetic: 1280×720 in a 405×720 frame gives 1280×720, and
                // 720×1280 gives 405×720.
                if ((float) videoWidth / videoHeight > 9f / 16) {
                    videoView.setFixedSize(videoWidth * containerHeight / videoHeight, containerHeight);
                    videoView.requestLayout();
                } else {
                    videoView.setFixedSize(containerWidth, containerWidth * videoHeight / videoWidth);
                    videoView.requestLayout();
                }

            }
        });
        videoView.setMediaController(new MediaController(getContext()));
    }

    public CustomVideoView getVideoView() {
        return videoView;
    }

    public void setOnMediaPreparedListener(OnMediaPreparedListener mediaPreparedListener) {
        this.mediaPreparedListener = mediaPreparedListener;
    }

    public interface OnMediaPreparedListener {
        void onMediaPrepared();
    }


}
