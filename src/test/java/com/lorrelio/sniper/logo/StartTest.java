/*
 * Checks where LogoActivity sends a launch and what it signs in on the way. Without a saved
 * session, it opens MainActivity after a delay of about two seconds. With a saved session, it
 * signs in to IM, refreshes the cached profile, and opens setup or MainActivity depending on
 * whether the profile has a name. Further tests cover a server refusal that arrives late and
 * devices whose ANDROID_ID is the known-bad value.
 */
package com.lorrelio.sniper.logo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.lorrelio.sniper.AppTest;
import com.lorrelio.sniper.R;
import com.lorrelio.sniper.login.setupuserinfo.SetupUserInfoActivity;
import com.lorrelio.sniper.main.MainActivity;
import com.lorrelio.sniper.utils.ResProvider;
import com.tencent.imsdk.TIMManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class StartTest extends AppTest {

    @Test
    public void guestLaunchOpensMainOnTheCardsTab() throws Exception {
        // The account exists on the server but no session is kept, so this is a launch without
        // sign-in.
        signUp("5550100", "Alice", "2", "1");
        ActivityController<LogoActivity> logo = Robolectric.buildActivity(LogoActivity.class).setup();
        // Nothing has started at 1900 ms but MainActivity has by 2100 ms, which pins the logo
        // delay between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(logo.get()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(logo.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Without a session there is no IM login.
        assertEquals("", TIMManager.getInstance().getLoginUser());
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // MainActivity opens with the cards button selected.
        assertTrue(main.findViewById(R.id.main_button_search).isSelected());
        // Cards load asynchronously; the first card is the user just signed up.
        waitFor(() -> main.findViewById(R.id.name) != null);
        assertEquals("Alice", ((TextView) main.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void savedSessionSignsInToImAndOpensSetupForProfileWithoutName() throws Exception {
        JSONObject session = signUp("5550101", null, null, null);
        keepSession(session);
        final LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        waitFor(() -> logo.isFinishing());
        // The IM login uses the imUsername from the server's sign-up reply.
        assertEquals(session.getJSONObject("user").getString("imUsername"), TIMManager.getInstance().getLoginUser());
        assertEquals(SetupUserInfoActivity.class.getName(),
                shadowOf(logo).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savedSessionWithANamedProfileOpensMainAndKeepsTheServersProfile() throws Exception {
        JSONObject session = signUp("5550102", "Bea", "2", "1");
        keepSession(session);
        get("updateInfo?name=Beatrix", session.getString("token")); // renamed on another device
        final LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        // The cached name must change to the server's new one, which shows that the start
        // refreshes the saved profile instead of keeping it.
        waitFor(() -> "Beatrix".equals(ResProvider.sharePreferences("UserInfo").getString("name", "")));
        waitFor(() -> logo.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(logo).getNextStartedActivity().getComponent().getClassName());
        // Only one activity is started.
        assertNull(shadowOf(logo).getNextStartedActivity());
    }

    @Test
    public void sessionTheServerRefusesLateOpensMainOnce() throws Exception {
        JSONObject session = signUp("5550103", "Cid", "1", "2");
        // Replacing the token makes the server refuse the session.
        session.put("token", "expired");
        keepSession(session);
        final LogoActivity logo;
        synchronized (backend) { // holds the userInfo reply past the 2 s fallback
            logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
            // The logo screen finishes while the reply is still held, so it left through its
            // fallback.
            waitFor(() -> logo.isFinishing());
        }
        // Once the reply is released, the refusal shows as the need_relogin toast.
        waitFor(() -> logo.getString(R.string.need_relogin).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(MainActivity.class.getName(),
                shadowOf(logo).getNextStartedActivity().getComponent().getClassName());
        // The late refusal must not start MainActivity a second time.
        assertNull(shadowOf(logo).getNextStartedActivity());
    }

    /** A device that answers the known-bad ANDROID_ID shared by many devices. */
    private static void knownBadAndroidId() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    }

    @Test
    public void knownBadAndroidIdWithoutPhoneStatePermissionStillStarts() {
        knownBadAndroidId();
        // The permission is denied both to the app and to the telephony shadow, so no phone-state
        // read can succeed.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setReadPhoneStatePermission(false);
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        // The launch asks for READ_PHONE_STATE instead of failing.
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(logo).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void knownBadAndroidIdAndNoTelephonyIdStillOpensMain() {
        knownBadAndroidId(); // the phone-state permission is granted; the device has no telephony id
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        // 2100 ms covers the same logo delay as in the first test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(MainActivity.class.getName(), shadowOf(logo).getNextStartedActivity().getComponent().getClassName());
    }
}
