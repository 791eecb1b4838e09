/*
 * Plays the video named by the video_path extra in a full-screen VideoView, hiding the system bars
 * on creation, on start, on preparation and after each completion. On completion the player
 * pauses, marks a resume as pending and seeks to 0. The seek-complete listener registered in
 * onPrepared then sees the flag and restarts playback, so the video loops. Playback pauses in
 * onPause and stops in onDestroy, and the back layout closes the screen.
 */
package com.lorrelio.sniper.activity;

import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.lorrelio.sniper.R;

public class VideoPlayActivity extends AppCompatActivity{

    private LinearLayout backButtonLayout;
    private VideoView videoView;
    /**
     * Set on completion and cleared once the seek back to the start has restarted playback.
     */
    private boolean isPendingResume = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideSystemUi();
        setContentView(R.layout.activity_vide_play);
        findViews();
        initPlayer();
    }

    protected void initPlayer(){

        String videoPath = getIntent().getStringExtra("video_path");
        // A missing or empty path is only logged, and the player is never started.
        if (videoPath != null && !"".equals(videoPath)){
            playVideo(videoPath);
            // VideoView holds this start request until the player is prepared.
            videoView.start();
            hideSystemUi();
        } else {
            Log.e("VideoPlayActivity", "afterViewFound: path null");
        }

        backButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.e("VideoPlayActivity", "onTouch: click" );
                // Returns false so the touch is not consumed.
                return false;
            }
        });
    }

    public void findViews(){
        backButtonLayout = (LinearLayout)findViewById(R.id.back);
        videoView = (VideoView)findViewById(R.id.video_view);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Nothing in this class restarts playback after a pause here.
        videoView.pause();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoView.stopPlayback();
    }


    public void playVideo(String path) {
        // A null or empty path falls back to a built-in stream address.
        if (path == null || "".equals(path)){
            path = "http://ivi.bupt.edu.cn/hls/cctv1hd.m3u8";
        }

        Log.e("VideoPlayActivity", "init: videoUrl1 = " + path);
        videoView.setVideoPath(path);
        videoView.requestFocus();

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The listener is attached to the prepared player, so the seek issued after
                // completion can resume playback.
                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        if (isPendingResume){
                            videoView.start();
                            hideSystemUi();
                            isPendingResume = false;
                        }
                    }
                });
                hideSystemUi();
            }
        });


        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {

                hideSystemUi();
                videoView.pause();
                // Set before seekTo, so the seek-complete callback sees it.
                isPendingResume = true;
                videoView.seekTo(0);
            }
        });
    }

    protected void hideSystemUi() {
        // API 12 to 18 set View.GONE as the flag. API 19 and above hide the navigation and status
        // bars in sticky immersive mode, so they hide again after a swipe reveals them. API 11 and
        // below change nothing.
        if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) { // lower api
            getWindow().getDecorView().setSystemUiVisibility(View.GONE);
        } else if (Build.VERSION.SDK_INT >= 19) {
            //for new api versions.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

}
