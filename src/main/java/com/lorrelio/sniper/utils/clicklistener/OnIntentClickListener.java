package com.lorrelio.sniper.utils.clicklistener;

/**
 * The cool-down click for steps and screens: one tap starts one screen or step.
 */
public abstract class OnIntentClickListener extends OnCoolDownClickListener {

    public OnIntentClickListener() {
        super(500);
    }
}
