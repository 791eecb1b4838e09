/*
 * Runs the app's first screens under Robolectric, using the backend server and cleared state that
 * AppTest sets up. It creates LogoActivity, lets the simulated main looper run for three seconds
 * so delayed work can start the next activity, prints the screen's visible texts, and then builds
 * the activity that screen started. It stops after three screens or when a screen starts none.
 */
package com.lorrelio.sniper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrelio.sniper.logo.LogoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/**
 * The README's start: the backend stand-in running, the manifest's launcher activity started,
 * and each screen it leads to, with the texts it shows, printed.
 */
public class AppStart extends AppTest {

    @Test
    public void start() {
        Activity screen = Robolectric.buildActivity(LogoActivity.class).setup().get();
        for (int i = 0; i < 3 && screen != null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            System.out.println("== " + screen.getClass().getSimpleName());
            print(screen.getWindow().getDecorView());
            Intent next = shadowOf(screen).getNextStartedActivity();
            screen = next == null ? null : Robolectric.buildActivity(resolve(next), next).setup().get();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> resolve(Intent intent) {
        try {
            // The started intent must name a component explicitly; an unknown class fails the test
            // through an AssertionError.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void print(View view) {
        // An invisible or gone view skips its whole subtree, so only texts a user could see are
        // printed, depth first in child order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
