/*
 * Sends hand-built touch events to the app's widgets on the screens that show them: pinch zoom on
 * the image detail layout, cancelled presses on the home screen's back and search buttons, and
 * loading dots that must stop redrawing once their screen is destroyed. touch builds one
 * MotionEvent with a finger per x, y pair, and pinch chains five of them into a two-finger
 * gesture. Home-screen setup comes from helpers in the parent class.
 */
package com.lorrelio.sniper.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.activity.ImageDetailActivity;
import com.lorrelio.sniper.main.MainActivity;
import com.lorrelio.sniper.papa.HomeCards;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Touches on the app's own widgets, on the screens that show them. */
public class WidgetTouchTest extends HomeCards {

    /** An event of the given action with a finger at each x, y pair. */
    private static MotionEvent touch(int action, float... xy) {
        // xy is read in pairs, so a trailing odd value is dropped; pointer ids run 0, 1 and on in
        // the order given.
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < fingers.length; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // Down and event time are both now; meta and button state 0, x and y precision 1, device,
        // edge flags, source and flags all 0.
        return MotionEvent.obtain(t, t, action, fingers.length, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers about (x, y), spread from 2 * from to 2 * to apart, then lifted. */
    private static void pinch(View view, float x, float y, float from, float to) {
        // Pointer index 1 shifted into the action marks the second finger as the one going down or
        // up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x - from, y));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, x - from, y, x + from, y));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x - to, y, x + to, y));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, x - to, y, x + to, y));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x - to, y));
        // Waits half a second after each gesture so delayed work from it can finish.
        pass(500);
    }

    @Test
    public void aSecondPinchZoomsAboutTheFingers() {
        ImageDetailActivity detail = Robolectric.buildActivity(ImageDetailActivity.class, new Intent()).setup().get();
        ZoomRelativeLayout zoom = detail.findViewById(R.id.zoomLayout);
        float x = zoom.getWidth() / 2f, y = zoom.getHeight() / 2f;
        // Spreading from 40 to 60 zooms by 60 / 40 = 1.5.
        pinch(zoom, x, y, 40, 60);
        // Records which content point lies under the second pinch's centre before that pinch.
        float underX = zoom.toContentX(x + 30), underY = zoom.toContentY(y + 20);
        pinch(zoom, x + 30, y + 20, 40, 80);
        // The second pinch spreads from 40 to 80, a factor of 2, so the total is 2 * 1.5 = 3, and
        // the content point under its centre must stay within half a pixel.
        assertEquals(2 * 1.5f, zoom.getZoomScale(), 0.01);
        assertEquals(underX, zoom.toContentX(x + 30), 0.5);
        assertEquals(underY, zoom.toContentY(y + 20), 0.5);
    }

    @Test
    public void aPressTakenOverByTheParentLeavesTheButtonsAsTheyWere() throws Exception {
        man(0, 0, false);
        MainActivity main = openCards();
        View back = main.findViewById(R.id.btn_back);
        // A down then a cancel 200 ms later, as when a parent takes over the gesture; a second
        // later the button's scale must be back to 1.
        back.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        pass(200);
        back.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 10, 10));
        pass(1000);
        assertEquals(1f, back.getScaleX(), 0.001);

        // The search card's round button: a cancel restores it and looks for no more people.
        scroll(pager(main), 1);
        // Reads the "paging" value before the press, -1 if absent; an unchanged value afterwards
        // shows the cancel started no new search.
        int paging = RuntimeEnvironment.getApplication().getSharedPreferences("paging", 0).getInt("paging", -1);
        View button = ((SearchView) card(main, 1).findViewById(R.id.searchView)).getChildAt(1);
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        pass(200);
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 10, 10));
        pass(1000);
        assertEquals(1f, button.getScaleX(), 0.001);
        assertEquals(paging, RuntimeEnvironment.getApplication().getSharedPreferences("paging", 0).getInt("paging", -1));
    }

    @Test
    public void loadingDotsStopWithTheirScreen() throws Exception {
        // The card's video never gets ready, so its loading dots keep running.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, -1));
        man(0, 0, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle(() -> pager(controller.get()).getAdapter().getItemCount() > 1 && card(controller.get(), 0) != null);
        View dots = card(controller.get(), 0).findViewById(R.id.loading_view);
        pass(1500);
        // Being invalidated within 1.5 s shows the dots are animating.
        assertTrue(shadowOf(dots).wasInvalidated());

        controller.pause().stop().destroy();
        // The flag is cleared only after destroy, so any redraw during the next 2 s would set it
        // again.
        shadowOf(dots).clearWasInvalidated();
        pass(2000);
        assertFalse(shadowOf(dots).wasInvalidated());
    }
}
