/*
 * Plain AppCompatActivity that only inflates activity_become_vip. Unlike its sibling screens, it
 * does not extend BaseActivity.
 */
package com.lorrelio.sniper.personal;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lorrelio.sniper.R;

public class BecomeVIPActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_become_vip);
    }
}
