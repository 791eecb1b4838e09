/*
 * BaseActivity screen that only supplies its activity_my_priv layout. Its other three hooks are
 * empty, so it binds no views and no presenter.
 */
package com.lorrelio.sniper.personal;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.base.BaseActivity;

public class MyPrivActivity extends BaseActivity {

    @Override
    protected void afterViewFound() {

    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_my_priv);
    }

    @Override
    public void setUpPresenter() {

    }

    @Override
    public void findViews() {

    }
}
