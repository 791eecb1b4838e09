/*
 * Full-screen image viewer: it reads a url extra, loads it into one ImageView with Picasso, and
 * its back view finishes the activity. BaseActivity calls findViews before afterViewFound, so both
 * views exist when the listener is set and the load runs.
 */
package com.lorrelio.sniper.chat;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.base.BaseActivity;
import com.squareup.picasso.Picasso;

import java.io.File;

public class ImageDetailActivity extends BaseActivity {

    private ImageView imageView;

    private View backButton;


    @Override
    protected void afterViewFound() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        String url = getIntent().getStringExtra("url");
        Log.e("msc", "url = " + url);
        // A value that names an existing file is loaded as a local File; anything else, such as a
        // remote URL, is handed to Picasso as a string. An empty value loads nothing.
        if (url != null && !"".equals(url) && new File(url).exists()) {
            Picasso.get().load(new File(url)).into(imageView);
        } else if (!"".equals(url)) {
            Picasso.get().load(url).into(imageView);
        }
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_image_detail);
    }

    @Override
    public void setUpPresenter() {

    }

    @Override
    public void findViews() {
        imageView = (ImageView) findViewById(R.id.image_detail_image_view);
        backButton = findViewById(R.id.back);
    }
}
