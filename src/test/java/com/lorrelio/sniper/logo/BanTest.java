/*
 * Each test saves a session for a signed-up user whom the backend has banned, launches
 * LogoActivity, then builds MainActivity from the intent the logo screen started and inspects the
 * BanDialog it shows. Ban type 1 is timed, and OK only closes the notice. Types 2 and 3 clear the
 * IM login, the token and the TLS identifier on OK, then restart MainActivity.
 */
package com.lorrelio.sniper.logo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.lorrelio.sniper.AppTest;
import com.lorrelio.sniper.R;
import com.lorrelio.sniper.main.MainActivity;
import com.lorrelio.sniper.model.UserInfoFromService;
import com.lorrelio.sniper.utils.SaveUserInfoUtils;
import com.lorrelio.sniper.utils.TLSService;
import com.lorrelio.sniper.widget.BanDialog;
import com.tencent.imsdk.TIMManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The ban notice: the server's ban_status reaches MainActivity through the start's userInfo. */
public class BanTest extends AppTest {

    /** A saved session of a user the server has banned, relaunched; answers the MainActivity opened. */
    private MainActivity relaunchBanned(String phone, int type, int seconds) throws Exception {
        // The profile has a name, gender and lookingFor, so the start goes to MainActivity rather
        // than to setup.
        JSONObject session = signUp(phone, "Ida", "2", "1");
        backend.ban(session.getJSONObject("user").getString("id"), type, seconds);
        keepSession(session);
        final LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        // Finishing alone is not enough: the wait also needs the saved ban type, so that
        // MainActivity, built next, reads the ban.
        waitFor(() -> logo.isFinishing() && SaveUserInfoUtils.checkIfBaned() == type);
        return Robolectric.buildActivity(MainActivity.class, shadowOf(logo).getNextStartedActivity()).setup().get();
    }

    private static String banText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text2)).getText().toString();
    }

    @Test
    public void timedBanShowsACountdownThatTicksEachSecond() throws Exception {
        MainActivity main = relaunchBanned("5550301", 1, 5);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BanDialog && dialog.isShowing());
        String prefix = main.getString(R.string.ban_time) + " ";
        // A 5-second ban leaves less than ten seconds, so the shown time starts with 00:00:0.
        waitFor(() -> banText().startsWith(prefix + "00:00:0"));
        String first = banText();
        // A different value that still starts with 00:00:0 proves the countdown ticked at least
        // once.
        waitFor(() -> banText().startsWith(prefix + "00:00:0") && !banText().equals(first));
        dialog.findViewById(R.id.layout_ok).performClick();
        assertFalse(dialog.isShowing());
        // OK on a timed ban only closes the dialog; the IM login and the token stay.
        assertTrue(TIMManager.getInstance().getLoginUser().length() > 0);
        assertTrue(UserInfoFromService.getInstance().getToken().length() > 0);
    }

    @Test
    public void accountAndDeviceBansSignOutOnOk() throws Exception {
        int[] texts = {R.string.ban_account, R.string.ban_uuid};
        // Type 2 maps to texts[0] (ban_account) and type 3 to texts[1] (ban_uuid); each pass signs
        // up a new phone, 5550302 and then 5550303.
        for (int type = 2; type <= 3; type++) {
            MainActivity main = relaunchBanned("555030" + type, type, 0);
            assertEquals(main.getString(texts[type - 2]), banText());
            ShadowDialog.getLatestDialog().findViewById(R.id.layout_ok).performClick();
            // The sign-out completes after the click returns, so the test waits for the restart
            // intent.
            waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(next.getBooleanExtra("showDialog", false));
            // Every sign-in trace is cleared: the IM user, the token, the TLS identifier, and the
            // saved ban type, which goes back to 0.
            assertEquals("", TIMManager.getInstance().getLoginUser());
            assertNull(UserInfoFromService.getInstance().getToken());
            assertNull(TLSService.getInstance().getLastUserIdentifier());
            assertEquals(0, SaveUserInfoUtils.checkIfBaned());
        }
    }
}
