/*
 * Watches keys before the input method sees them. When the back key is released, it notifies an
 * optional listener registered through setPointKeyDown, still runs the base handling, and returns
 * false. Every other key goes to the base handling, and its result is returned.
 */
package com.lorrelio.sniper.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that reports the back key released while the input method is shown.
 */
@SuppressLint("AppCompatCustomView")
public class TextEditTextView extends EditText {

    public TextEditTextView(Context context) {
        super(context);
    }

    public TextEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextEditTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Callback run when the back key is released; it carries no arguments.
     */
    public interface PointKeyDownListener {
        void onPointKeyDown();
    }

    //点击返回按钮
    private PointKeyDownListener pointKeyDownListener;

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        boolean result = true;
        //编辑框编辑模式下按键事件观测
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            // With no listener set, this step is skipped, but the base call and the false return
            // below still run.
            if (pointKeyDownListener != null) {
                pointKeyDownListener.onPointKeyDown();
                Log.e("TextEditTextView", "onKeyPreIme: 键盘向下");
            }
            // The base result is discarded here, so the event is reported as not consumed and the
            // input method and normal dispatch still receive the back key.
            super.onKeyPreIme(keyCode, event);
            result = false;
        } else {
            //获取事件消费
            result = super.onKeyPreIme(keyCode, event);
        }
        return result;
    }

    /**
     * 返回键点击事件监听
     *
     * @param pointKeyDownListener 返回键监听
     */
    public void setPointKeyDown(PointKeyDownListener pointKeyDownListener) {
        // Replaces any earlier listener, and passing null stops the notification.
        this.pointKeyDownListener = pointKeyDownListener;
    }
}
