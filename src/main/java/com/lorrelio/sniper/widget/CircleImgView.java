/*
 * Each constructor calls setOval(true) right after super, so the picture is clipped to an oval, a
 * circle when the view is square, whether the view is built in code or from XML.
 */
package com.lorrelio.sniper.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.makeramen.roundedimageview.RoundedImageView;

/**
 * ImageView that shows its picture as a circle.
 */
public class CircleImgView extends RoundedImageView {

    public CircleImgView(Context context) {
        super(context);
        setOval(true);
    }

    public CircleImgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOval(true);
    }

    public CircleImgView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOval(true);
    }
}
