/*
 * Full-screen viewer that shows one image, whose URL comes from the "extra_key" intent extra,
 * inside a zoomable layout. A close button finishes the activity. All view binding and loading
 * happen in setContentView; the other lifecycle hooks are empty.
 */
package com.lorrelio.sniper.activity;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.base.BaseActivity;
import com.lorrelio.sniper.utils.picasso.PicassoUtils;
import com.lorrelio.sniper.widget.ZoomRelativeLayout;
import com.squareup.picasso.Callback;

public class ImageDetailActivity extends BaseActivity{

    private ZoomRelativeLayout zoomLayout;
    private ImageView imageView;
    private ImageView closeView;

    @Override
    public void setContentView() {
        this.setContentView(R.layout.activity_big_image);
        zoomLayout = (ZoomRelativeLayout) this.findViewById(R.id.zoomLayout);
        imageView = (ImageView) this.findViewById(R.id.image);
        closeView = (ImageView) this.findViewById(R.id.view_close);

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        zoomLayout.setContentFrameRatio(1.f);
        if (getIntent() != null){

            String imageUrl = getIntent().getStringExtra("extra_key");

            if (!TextUtils.isEmpty(imageUrl)){
                // The placeholder shows while the image downloads and stays if loading fails;
                // failures are only logged.
                PicassoUtils.with(this).load(imageUrl).placeholder(R.drawable.placeholder).into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception ex) {
                        Log.i(TAG, "---log---onError>" + ex.getMessage());
                    }
                });
            }else {
                // A missing or empty URL shows the placeholder directly without starting a load.
                imageView.setImageResource(R.drawable.placeholder);
            }
        }
    }

    @Override
    public void findViews() {

    }

    @Override
    public void setUpPresenter() {

    }


    @Override
    protected void afterViewFound() {

    }
}
