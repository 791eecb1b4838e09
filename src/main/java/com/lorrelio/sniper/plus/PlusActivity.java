/*
 * Shows the activity_plus layout and nothing else; the view lookup, presenter setup and after-view
 * hooks that BaseActivity requires are left empty.
 */
package com.lorrelio.sniper.plus;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.base.BaseActivity;

public class PlusActivity extends BaseActivity {
    @Override
    public void setContentView() {
        setContentView(R.layout.activity_plus);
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
