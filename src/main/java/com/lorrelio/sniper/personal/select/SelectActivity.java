/*
 * Lets the user pick a video or a photo from a paged view and returns the choice to the caller. A
 * selected photo opens ClipFragment in the fragment_container overlay, and the saved crop comes
 * back through onClipDone as the filePath extra. A selected video goes to VideoEditActivity under
 * request 10086, and its video_path is passed on. In setup mode (the isfromSetup extra) the video
 * tab and indicator are hidden. Tab taps, page swipes and highlightTab keep the text colours and
 * the animated indicator line in step, with currentTab recording where the line sits.
 */
package com.lorrelio.sniper.personal.select;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.base.BaseActivity;
import com.lorrelio.sniper.utils.PixelUtils;
import com.lorrelio.sniper.video.VideoEditActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 选择界面
 */
public class SelectActivity extends BaseActivity implements ClipCallback, PhotoSelectListener, VideoSelectListener {
    private ViewPager viewPager;
    private TextView tvPhoto;
    private TextView tvVideo;
    private View lineView;


    private List<Fragment> fragments;
    private FragmentPagerAdapter pagerAdapter;
    /**
     * -1 means the indicator has not been placed yet, and moveIndicator then positions it without
     * animation.
     */
    private int currentTab = -1;

    private Fragment photoFragment;
    private Fragment videoFragment;

    private boolean isFromSetup;


    @Override
    protected void afterViewFound() {
        // Relies on findViews having filled the view fields first.
        isFromSetup = getIntent().getBooleanExtra("isfromSetup", false);
        fragments = new ArrayList<>();

        // In setup mode the photo fragment is the only page.
        if (isFromSetup) {
            tvVideo.setVisibility(View.GONE);
            lineView.setVisibility(View.GONE);
        } else {
            // Outside setup mode the video page comes first, so page 0 is video and page 1 is
            // photo.
            videoFragment = new VideoPickFragment();
            fragments.add(videoFragment);

        }

        photoFragment = new PhotoPickFragment();
        fragments.add(photoFragment);

        // Serves the prebuilt fragments by position; getCount reads the list's size, so the list
        // must not change after setAdapter.
        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }


        };
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab highlight in step with swipes; any position other than 1
                // highlights the video tab.
                switch (position) {
                    case 0:
                        highlightTab(tvVideo);
                        break;
                    case 1:
                        highlightTab(tvPhoto);
                        break;
                    default:
                        highlightTab(tvVideo);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        tvPhoto.setSelected(true);

        tvPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                highlightTab(tvPhoto);
                // Highlights first, then scrolls. The resulting onPageSelected calls highlightTab
                // again with the same tab, which moveIndicator ignores because currentTab already
                // matches.
                viewPager.setCurrentItem(1, true);
            }
        });
        tvVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                highlightTab(tvVideo);
                viewPager.setCurrentItem(0, true);
            }
        });
        // Called last so the indicator is placed at the first page's position without animation.
        highlightTab(isFromSetup ? tvPhoto : tvVideo);

    }

    @Override
    public void setContentView() {
        setFullScreen();
        setContentView(R.layout.activity_select);
    }


    /**
     * 设置全屏
     */
    protected void setFullScreen() {
        //隐藏虚拟按键
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.GONE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat on, hides the navigation bar in sticky immersive mode, so a swipe brings
            // it back briefly and it hides again.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }


    @Override
    public void setUpPresenter() {

    }

    @Override
    public void findViews() {
        viewPager = findViewById(R.id.vp_select);
        tvPhoto = findViewById(R.id.tv_photo);
        tvVideo = findViewById(R.id.tv_video);
        lineView = findViewById(R.id.line);
    }

    /**
     * Only tvPhoto and tvVideo are handled, and any other view changes nothing. Photo maps to
     * indicator index 1 and video to 0.
     */
    private void highlightTab(TextView view) {
        if (view == tvPhoto) {
            tvPhoto.setTextColor(Color.parseColor("#de000000"));
            tvVideo.setTextColor(Color.parseColor("#8a000000"));
            moveIndicator(1);
        } else if (view == tvVideo) {
            tvPhoto.setTextColor(Color.parseColor("#8a000000"));
            tvVideo.setTextColor(Color.parseColor("#de000000"));
            moveIndicator(0);
        }
    }

    private void moveIndicator(int index) {

        // Converts the screen width in dp to pixels. Example with 1080 px and a 60 px line:
        // quarterX 270, threeQuarterX 810, videoStartX 240, photoStartX 780. threeQuarterX divides
        // before multiplying, so 1082 px still gives 270*3 = 810. The line needs a fixed width in
        // the layout, because MATCH_PARENT or WRAP_CONTENT read as negative values from
        // getLayoutParams().width.
        int pxWidth = PixelUtils.getPxByDp(getResources().getConfiguration().screenWidthDp);
        //屏幕宽度1/4位置
        int quarterX = pxWidth / 4;
        int threeQuarterX = pxWidth / 4 * 3;

        //lineView宽度
        int lineWidth = lineView.getLayoutParams().width;
        // 指示线动画分析得到两个关键的开始位置
        int videoStartX = quarterX - (lineWidth / 2);
        int photoStartX = threeQuarterX - (lineWidth / 2);
        Log.e(TAG, "setLine: lineWidth = " + lineWidth + "  videoStartX = " + videoStartX + "  photoStartX = " + photoStartX);


        ValueAnimator animator = null;

        // Does nothing when the line is already at index. The first call places the line at
        // videoStartX whatever the index, and later changes animate between the two start points
        // over 300 ms.
        if (currentTab != index) {
            if (currentTab == -1) {
                lineView.setX(videoStartX);
            } else if (index == 0) {
                animator = ObjectAnimator.ofFloat(photoStartX, videoStartX).setDuration(300);
            } else if (index == 1) {
                animator = ObjectAnimator.ofFloat(videoStartX, photoStartX).setDuration(300);
            }
            // Updated before the animation runs, so a tab change during the animation starts a new
            // one from the other fixed start point.
            currentTab = index;
            if (animator != null) {
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float x = (float) animation.getAnimatedValue();
                        lineView.setX(x);
                    }
                });
                animator.start();
            }
        }


    }

    public void back(View view) {
        finish();
    }


    @Override
    protected void onDestroy() {
        Log.e(TAG, "onDestroy: ");
        super.onDestroy();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The photo page's loader asked with code 111 on this activity; the page loads again
        // itself, and the pages stay as they are.
        if (requestCode == 111 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "onRequestPermissionsResult: 已授权，拉取数据");
            photoFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            Log.e(TAG, "onRequestPermissionsResult: 未授权，不作处理");
        }
    }


    @Override
    public void onClipDone(String outPath) {
        // Returns only when the saved file exists; otherwise nothing happens and the crop overlay
        // stays open.
        if (outPath != null) {
            File f = new File(outPath);
            if (f.exists()) {
                Intent intent = new Intent();
                intent.putExtra("filePath", outPath);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    public void onClipCanceled() {
        // Hides the overlay but leaves ClipFragment attached, and the next photo selection
        // replaces it.
        findViewById(R.id.fragment_container).setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back closes the crop overlay first and leaves the screen only when the overlay is
        // hidden.
        if (findViewById(R.id.fragment_container).getVisibility() == View.VISIBLE) {
            findViewById(R.id.fragment_container).setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPhotoSelected(String imagePath) {
        Fragment f = new ClipFragment();
        Bundle b = new Bundle();
        b.putString("path", imagePath);
        f.setArguments(b);
        findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
        // Each selection replaces any previous ClipFragment. commitAllowingStateLoss lets the
        // commit run even after the activity state is saved, and the transaction is lost if the
        // activity is then recreated.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, f).commitAllowingStateLoss();
    }


    @Override
    public void onVideoSelected(String videoPath) {
        Intent intent = new Intent(SelectActivity.this, VideoEditActivity.class);
        intent.putExtra("path", videoPath);
        // onActivityResult matches 10086 to forward the edited video.
        startActivityForResult(intent, 10086);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the 10086 request is forwarded, as the video_path extra; other
        // results leave this screen open.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 10086:
                    String videoPath = data.getExtras().getString("video_path");
                    Intent intent = new Intent();
                    intent.putExtra("video_path", videoPath);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
            }
        }
    }
}
