/*
 * Drives the profile-setup screen under Robolectric through its steps (gender, name, birthday,
 * photo) and checks what the screen shows. After the last step it also checks what the server and
 * the "UserInfo" preferences hold. The helpers build on each other: next() waits out the cool-down
 * and clicks, fillUpToPhoto() chains three next() calls, and pickPhoto() clicks add_photo, so it
 * needs the screen already on the photo step. Main-looper tasks run only as idle() advances the
 * clock, so each helper ends with idle(0) to run what its click posted. Tests that reach the
 * upload first save a signed-up session with keepSession, and LoginActivityEx.keepAppAlive is a
 * static that the first test resets by hand.
 */
package com.lorrelio.sniper.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrelio.sniper.AppTest;
import com.lorrelio.sniper.R;
import com.lorrelio.sniper.login.setupuserinfo.SetupUserInfoActivity;
import com.lorrelio.sniper.logo.LogoActivity;
import com.lorrelio.sniper.main.MainActivity;
import com.lorrelio.sniper.personal.select.SelectActivity;
import com.lorrelio.sniper.utils.ResProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

public class SetupUserInfoTest extends AppTest {

    /**
     * Advances the main looper's clock by millis and runs the tasks due by then; idle(0) runs only
     * tasks that are already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps Next after its cool-down. */
    private static void next(Activity screen) {
        // The 600 ms wait comes first so the click lands after the cool-down; the idle(0)
        // afterwards runs what the click posted, so the caller finds the next step's views.
        idle(600);
        screen.findViewById(R.id.setup_info__next).performClick();
        idle(0);
    }

    /** Types digits into the birthday field one at a time, as the keyboard does. */
    private static void typeBirthday(Activity screen, String digits) {
        EditText birth = screen.findViewById(R.id.setup_birth);
        // Clearing first matters when the field is retyped, as in the birthday loop, because
        // otherwise new digits would follow the old ones.
        birth.setText("");
        for (char c : digits.toCharArray()) {
            // Each append fires the field's text listeners once per character, so per-keystroke
            // handling runs as typing would drive it, which a single setText would not reproduce.
            birth.append(String.valueOf(c));
        }
    }

    private static SetupUserInfoActivity openSetup(Intent intent) throws Exception {
        return Robolectric.buildActivity(SetupUserInfoActivity.class, intent).setup().get();
    }

    /** Gender, name and birthday: leaves the screen on the photo step. */
    private static void fillUpToPhoto(Activity screen, String name) {
        // The first test expects this choice to reach the server as gender "2".
        screen.findViewById(R.id.setup_sex_female).performClick();
        next(screen);
        ((EditText) screen.findViewById(R.id.setup_name_edit)).setText(name);
        next(screen);
        // A full eight-digit date in YYYYMMDD form; its year, 1995, is what the first test expects
        // as birthYear.
        typeBirthday(screen, "19950714");
        next(screen);
    }

    /** Hands the photo step SelectActivity's result: a picture file made here. */
    private static void pickPhoto(Activity screen) throws Exception {
        // A real 40x40 JPEG is written to the cache dir so the path handed back points to an image
        // that can be decoded.
        File picture = new File(screen.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        screen.findViewById(R.id.add_photo).performClick();
        // getNextStartedActivity consumes the started intent; the photo button must have opened
        // SelectActivity with isfromSetup set to true.
        Intent select = shadowOf(screen).getNextStartedActivity();
        assertEquals(SelectActivity.class.getName(), select.getComponent().getClassName());
        assertTrue(select.getBooleanExtra("isfromSetup", false));
        // receiveResult feeds the screen's result handler as if SelectActivity had returned
        // RESULT_OK with the picture's path under "filePath"; idle(0) then runs what that handler
        // posts.
        shadowOf(screen).receiveResult(select, Activity.RESULT_OK, new Intent().putExtra("filePath", picture.getPath()));
        idle(0);
    }

    @Test
    public void setupAfterSignUpUploadsPhotoAndProfileAndOpensMain() throws Exception {
        // A sign-up with no name, gender or lookingFor gives the nameless profile that setup is
        // for; its token is used below to read the profile back.
        JSONObject session = signUp("5550201", null, null, null);
        keepSession(session);
        final SetupUserInfoActivity screen = openSetup(new Intent().putExtra("ifFromLoginActivity", "1"));
        fillUpToPhoto(screen, "Dana");
        // On the photo step, the Next button carries the "done" string.
        assertEquals(screen.getString(R.string.done), ((TextView) screen.findViewById(R.id.setup_info__next)).getText().toString());
        pickPhoto(screen);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_show_photo).getVisibility());
        next(screen);
        // The upload is not over when the click returns, so the test polls until the screen
        // finishes before checking where it went.
        waitFor(() -> screen.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        JSONObject me = get("userInfo", session.getString("token")).getJSONObject("data");
        assertEquals("Dana", me.getString("name"));
        assertEquals("2", me.getString("gender"));
        // lookingFor is never picked in the steps, yet the server must hold "1".
        assertEquals("1", me.getString("lookingFor"));
        assertEquals("1995", me.getString("birthYear"));
        // The uploaded picture becomes photos[0] and is also set as the avatar.
        assertEquals(me.getJSONArray("photos").getJSONObject(0).getString("pic"), me.getString("avatar"));
        // The local "UserInfo" preferences must mirror the server's birthYear and avatar.
        assertEquals("1995", ResProvider.sharePreferences("UserInfo").getString("birthYear", ""));
        assertEquals(me.getString("avatar"), ResProvider.sharePreferences("UserInfo").getString("avatar", ""));
        assertTrue(LoginActivityEx.keepAppAlive);
        // keepAppAlive is static and outlives this test, so it is reset to leave later tests in
        // the process unaffected.
        LoginActivityEx.keepAppAlive = false;
    }

    @Test
    public void birthdayMustBeARealDateBetween1919And2017() throws Exception {
        SetupUserInfoActivity screen = openSetup(new Intent().putExtra("ifFromLoginActivity", "1"));
        screen.findViewById(R.id.setup_sex_male).performClick();
        next(screen);
        ((EditText) screen.findViewById(R.id.setup_name_edit)).setText("Eve");
        next(screen);
        // Each entry must be refused: 1918 and 2018 fall outside the range in the test name,
        // 1995-02-29 is not a leap day, and 02-30, month 13 and 04-31 do not exist.
        for (String wrong : new String[]{"19180101", "20180101", "19950229", "19960230", "19951301", "19950431"}) {
            // Resetting the toasts keeps the previous entry's toast from satisfying this entry's
            // check.
            ShadowToast.reset();
            typeBirthday(screen, wrong);
            next(screen);
            assertEquals(wrong, screen.getString(R.string.birthday_error), ShadowToast.getTextOfLatestToast());
            assertNotNull(wrong, screen.findViewById(R.id.setup_birth));
        }
        // Six digits make an incomplete date, so Next must stay unselected.
        typeBirthday(screen, "199602");
        assertFalse(screen.findViewById(R.id.setup_info__next).isSelected());
        // 1996 is a leap year, so 1996-02-29 is accepted and the screen moves on: the birthday
        // field leaves the view tree and add_photo appears.
        typeBirthday(screen, "19960229");
        next(screen);
        assertNull(screen.findViewById(R.id.setup_birth));
        assertNotNull(screen.findViewById(R.id.add_photo));
    }

    @Test
    public void anEmptiedNameIsRefusedLikeAnUntouchedOne() throws Exception {
        SetupUserInfoActivity screen = openSetup(new Intent().putExtra("ifFromLoginActivity", "1"));
        screen.findViewById(R.id.setup_sex_male).performClick();
        next(screen);
        EditText name = screen.findViewById(R.id.setup_name_edit);
        // Typing a name and then clearing it must leave Next as inactive as a field never typed
        // in, and a tap must keep the screen on the name step.
        name.setText("Rafael");
        name.setText("");
        assertFalse(screen.findViewById(R.id.setup_info__next).isSelected());
        next(screen);
        assertNotNull(screen.findViewById(R.id.setup_name_edit));
    }

    @Test
    public void setupOpenedAtStartGoesBackToTheSignInScreen() throws Exception {
        keepSession(signUp("5550202", null, null, null));
        // With a saved nameless session, the logo screen starts setup, and the intent it started
        // is used here instead of one built in the test.
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        waitFor(() -> logo.isFinishing());
        SetupUserInfoActivity screen = openSetup(shadowOf(logo).getNextStartedActivity());
        // The same 600 ms wait that next() uses precedes the back tap.
        idle(600);
        screen.findViewById(R.id.setup_info_back).performClick();
        // Back from the first step closes setup and starts LoginActivityEx in a fresh task; the
        // mask ignores any other flags the intent carries.
        assertTrue(screen.isFinishing());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivityEx.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                next.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Test
    public void photoStepOfASecondSetupInTheSameProcessStillGoesBack() throws Exception {
        keepSession(signUp("5550203", null, null, null));
        final SetupUserInfoActivity first = openSetup(new Intent().putExtra("ifFromLoginActivity", "1"));
        fillUpToPhoto(first, "Fay");
        pickPhoto(first);
        // The first setup runs to completion in this process, so whatever it leaves behind is in
        // place when the second one starts.
        next(first);
        waitFor(() -> first.isFinishing());
        keepSession(signUp("5550204", null, null, null));
        SetupUserInfoActivity second = openSetup(new Intent().putExtra("ifFromLoginActivity", "1"));
        fillUpToPhoto(second, "Gus");
        idle(600);
        // Back from the second setup's photo step must still return to the birthday step.
        second.findViewById(R.id.setup_info_back).performClick();
        idle(0);
        assertNotNull(second.findViewById(R.id.setup_birth));
    }

    @Test
    public void uploadFailureLiftsTheMaskAndLetsTheUserGoBack() throws Exception {
        keepSession(signUp("5550205", null, null, null));
        final SetupUserInfoActivity screen = openSetup(new Intent().putExtra("ifFromLoginActivity", "1"));
        fillUpToPhoto(screen, "Hal");
        pickPhoto(screen);
        // Stopping the backend makes the final upload fail.
        backend.stop();
        next(screen);
        // The failure shows as the update_info_error toast, which arrives later, hence the wait.
        waitFor(() -> screen.getString(R.string.update_info_error).equals(ShadowToast.getTextOfLatestToast()));
        // The loading mask must be hidden again and the screen must stay open, so the user can
        // still go back.
        assertEquals(View.GONE, screen.findViewById(R.id.loading_view).getVisibility());
        assertFalse(screen.isFinishing());
        idle(600);
        screen.findViewById(R.id.setup_info_back).performClick();
        idle(0);
        assertNotNull(screen.findViewById(R.id.setup_birth));
    }
}
