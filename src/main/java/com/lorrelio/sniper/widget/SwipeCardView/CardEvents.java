package com.lorrelio.sniper.widget.SwipeCardView;

import android.view.MotionEvent;
import android.view.View;

/**
 * Events of a swipe-card deck whose front card is the first item.
 */
public class CardEvents {

    public interface SwipeListener {
        /**
         * The front card has left the deck; called after the matching onSwipe* call.
         */
        void onCardExited();

        void onCardTouch(MotionEvent motionEvent, View view, Object o);

        /**
         * range is the overall drag progress 0..1, progress the signed horizontal one -1..1.
         */
        void onCardDrag(float range, float progress);

        void onSwipeLeft(Object object);

        void onSwipeRight(Object object);

        void onSwipeUp(Object object);
    }
}
