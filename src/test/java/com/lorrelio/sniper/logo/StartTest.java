package com.lorrelio.sniper.logo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lorrelio.sniper.AppTest;
import com.lorrelio.sniper.login.setupuserinfo.SetupUserInfoActivity;
import com.lorrelio.sniper.main.MainActivity;
import com.tencent.imsdk.TIMManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class StartTest extends AppTest {

    @Test
    public void guestLaunchOpensMain() {
        ActivityController<LogoActivity> logo = Robolectric.buildActivity(LogoActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(logo.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void savedSessionSignsInToImAndOpensSetupForProfileWithoutName() throws Exception {
        JSONObject session = signUp("5550101", null, null, null);
        keepSession(session);
        final LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        waitFor(() -> logo.isFinishing());
        assertEquals(session.getJSONObject("user").getString("imUsername"), TIMManager.getInstance().getLoginUser());
        assertEquals(SetupUserInfoActivity.class.getName(),
                shadowOf(logo).getNextStartedActivity().getComponent().getClassName());
    }
}
