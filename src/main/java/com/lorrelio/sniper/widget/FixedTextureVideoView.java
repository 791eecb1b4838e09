/*
 * Owns one MediaPlayer at a time; openVideo creates it whenever a URI is set and replaces it for
 * each new URI. Calls made before preparation are recorded in startWhenPrepared and
 * seekWhenPrepared, and the internal prepared listener applies them before it calls the caller's
 * listener. The player's life is tied to the surface: losing the texture releases the player, and
 * a new texture either attaches to the current player or reopens the stored URI. The video's
 * reported size and the view's size meet in updateTransform, which runs again whenever either of
 * them changes.
 */
package com.lorrelio.sniper.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

/**
 * TextureView that plays one video the way VideoView does. setFixedSize fixes the view's size, and
 * the video fills it centre-cropped. A start before the video is prepared takes effect once it is.
 */
public class FixedTextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * Null before a URI is set, after stopPlayback and after the surface is destroyed; start,
     * pause, isPlaying and seekTo use it only while prepared is true.
     */
    private MediaPlayer mediaPlayer;
    private Surface surface;
    private Uri uri;
    private boolean prepared;
    /**
     * releasePlayer leaves this flag alone, so a video that was started plays again once the
     * surface returns and the player is rebuilt, from position 0 unless a seek is still pending.
     */
    private boolean startWhenPrepared;
    /**
     * Milliseconds; 0 means no seek is pending, and a pending seek to 0 simply plays from the
     * start.
     */
    private int seekWhenPrepared;
    private int fixedWidth, fixedHeight;
    private int videoWidth, videoHeight;
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnErrorListener onErrorListener;

    public FixedTextureVideoView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public FixedTextureVideoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public FixedTextureVideoView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSurfaceTextureListener(this);
    }

    public void setFixedSize(int width, int height) {
        fixedWidth = width;
        fixedHeight = height;
        // requestLayout makes onMeasure apply the new size, and onSizeChanged then fits the video
        // again.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (fixedWidth > 0 && fixedHeight > 0) {
            setMeasuredDimension(fixedWidth, fixedHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Every size change, including the first layout, recomputes the crop.
        updateTransform();
    }

    public void setVideoURI(Uri uri) {
        this.uri = uri;
        // A seek pending for the previous video must not carry over, whereas startWhenPrepared is
        // kept, so a new URI plays at once if the last video was started.
        seekWhenPrepared = 0;
        openVideo();
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void start() {
        if (prepared) {
            // The flag is set even when the player starts right away, so a player rebuilt after
            // the surface comes back starts too.
            mediaPlayer.start();
        }
        startWhenPrepared = true;
    }

    public void pause() {
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        startWhenPrepared = false;
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public void seekTo(int msec) {
        if (prepared) {
            mediaPlayer.seekTo(msec);
        } else {
            seekWhenPrepared = msec;
        }
    }

    /**
     * Stops and releases the player; the video has to be set again to play.
     */
    public void stopPlayback() {
        releasePlayer();
        // With the URI cleared, onSurfaceTextureAvailable finds nothing to reopen.
        uri = null;
        startWhenPrepared = false;
    }

    private void openVideo() {
        if (uri == null) {
            return;
        }
        // Any previous player is reset and released first, so only one exists at a time.
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnVideoSizeChangedListener(sizeChangedListener);
        mediaPlayer.setOnErrorListener(errorListener);
        try {
            mediaPlayer.setDataSource(getContext(), uri);
            // Without a surface yet, it is attached in onSurfaceTextureAvailable.
            if (surface != null) {
                mediaPlayer.setSurface(surface);
            }
            // prepareAsync returns at once; preparedListener runs when the player is ready.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // A failing setDataSource or prepareAsync takes the same path as a player error:
            // startWhenPrepared is cleared and the caller's error listener is told.
            errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        // Zero sizes make updateTransform do nothing until the new video reports its size.
        videoWidth = 0;
        videoHeight = 0;
    }

    /**
     * Scales the stretched texture so that the video keeps its aspect ratio and covers the view.
     */
    private void updateTransform() {
        int width = getWidth();
        int height = getHeight();
        if (videoWidth == 0 || videoHeight == 0 || width == 0 || height == 0) {
            return;
        }
        // For a 1080×1080 view and a 1920×1080 video, scale = max(1080/1920 = 0.5625, 1080/1080 =
        // 1) = 1, the larger factor, so the video covers the view.
        float scale = Math.max((float) width / videoWidth, (float) height / videoHeight);
        Matrix matrix = new Matrix();
        // The texture is first stretched to the view, so each axis is divided by the view's size:
        // sx = 1920 × 1 / 1080 ≈ 1.78 and sy = 1; scaling about the centre crops the sides evenly.
        matrix.setScale(videoWidth * scale / width, videoHeight * scale / height, width / 2f, height / 2f);
        setTransform(matrix);
    }

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            // A seek to 0 is skipped because a freshly prepared player already starts there.
            if (seekWhenPrepared != 0) {
                mp.seekTo(seekWhenPrepared);
                seekWhenPrepared = 0;
            }
            // Started before the listener runs, so a pause from the listener sticks.
            if (startWhenPrepared) {
                mp.start();
            }
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(mp);
            }
        }
    };

    private final MediaPlayer.OnVideoSizeChangedListener sizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            // This can arrive before or after onPrepared, and again if the stream's size changes;
            // a 0×0 report leaves the transform unchanged.
            videoWidth = width;
            videoHeight = height;
            updateTransform();
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            startWhenPrepared = false;
            if (onErrorListener != null) {
                onErrorListener.onError(mp, what, extra);
            }
            // Handled here, so the player does not go on to completion.
            return true;
        }
    };

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Wraps the texture once; the Surface is released again in onSurfaceTextureDestroyed.
        surface = new Surface(surfaceTexture);
        // A player already exists when the URI was set before the texture appeared; otherwise
        // openVideo reopens the stored URI, as after a destroyed surface, or returns at once when
        // there is none.
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        } else {
            openVideo();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    /**
     * Like VideoView, the player goes with the surface; a new surface opens the video again.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        releasePlayer();
        surface.release();
        surface = null;
        // True lets TextureView release the texture at once, since nothing draws into it any more.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
