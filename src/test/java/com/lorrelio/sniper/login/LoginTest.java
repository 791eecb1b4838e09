/*
 * Tests the sign-in screen's paths: a China number with an SMS code checked against backend, other
 * countries through a phone kit dialog, Facebook, the terms toggle, the guest login dialog and the
 * Instagram link page. The class-wide RealSleep shadow makes SystemClock.sleep block for real, so
 * the guide pager's scroll thread keeps its timing. Every LoginActivityEx controller a test opens
 * is stored in login, and @After tears it down. idle moves the paused main looper forward, and
 * waitFor is given conditions that depend on backend calls finishing. A test that sets
 * LoginActivityEx.keepAppAlive resets it itself.
 */
package com.lorrelio.sniper.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrelio.sniper.AppTest;
import com.lorrelio.sniper.R;
import com.lorrelio.sniper.activity.InsLoginActivity;
import com.lorrelio.sniper.login.setupuserinfo.SetupUserInfoActivity;
import com.lorrelio.sniper.main.MainActivity;
import com.lorrelio.sniper.model.UserInfoFromService;
import com.lorrelio.sniper.utils.ResProvider;
import com.lorrelio.sniper.utils.TLSService;
import com.lorrelio.sniper.widget.LoginDialog;
import com.lorrelio.sniper.widget.VerificationCodeView;
import com.lorrelio.sniper.widget.countrypicker.CountryPickerDialog;
import com.tencent.imsdk.TIMManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The guide pager's scroll thread sleeps with SystemClock.sleep, which must really wait here. */
@Config(shadows = LoginTest.RealSleep.class)
public class LoginTest extends AppTest {

    /**
     * Only sleep is replaced; the rest of SystemClock keeps the paused clock's behaviour from
     * ShadowPausedSystemClock.
     */
    @Implements(SystemClock.class)
    public static class RealSleep extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                // Catching InterruptedException clears the interrupt flag, so it is set again for
                // the sleeping thread to see.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Set by openLogin and by the guest test. It stays null when a test never opens the sign-in
     * screen, and stopLogin then does nothing.
     */
    private ActivityController<LoginActivityEx> login;

    @After
    public void stopLogin() {
        if (login != null) {
            login.pause().stop().destroy(); // ends the guide pager's scroll thread
        }
    }

    private LoginActivityEx openLogin() {
        login = Robolectric.buildActivity(LoginActivityEx.class,
                new Intent().putExtra("key_not_exit", true)).setup();
        return login.get();
    }

    private static void idle(long millis) {
        // Advances the paused main looper by millis and runs every task that falls due. idle(0)
        // runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String dialogText() {
        // Reads the loading text of the most recent dialog, which must contain
        // dialog_loading_text.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_loading_text)).getText().toString();
    }

    /** Types the number into the number entry and taps Next. */
    private static void enterNumber(Activity screen, String digits) {
        ((EditText) screen.findViewById(R.id.phone_number_input_phone_number)).setText(digits);
        screen.findViewById(R.id.phone_number_input_next).performClick();
    }

    private static void enterCode(Activity screen, String code) {
        VerificationCodeView codeView = screen.findViewById(R.id.phone_number_verification_code_view);
        // The code goes straight into the view's inner EditText, and then verification Next is
        // tapped.
        codeView.getmEditText().setText(code);
        screen.findViewById(R.id.phone_number_verification_next).performClick();
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chinaNumberSignsInBySmsCodeAndOpensSetup() throws Exception {
        final LoginActivityEx screen = openLogin();
        screen.findViewById(R.id.login_with_phone_number).performClick();
        idle(0);
        assertEquals("+86", ((TextView) screen.findViewById(R.id.phone_number_input_country_code)).getText().toString());
        enterNumber(screen, "13812345678");
        waitFor(() -> backend.lastSmsCode("+8613812345678") != null && dialogText().contains("sent"));
        idle(1000);
        enterCode(screen, backend.lastSmsCode("+8613812345678"));
        // After a correct code the screen starts SetupUserInfoActivity with ifFromLoginActivity
        // "1". The TLS identifier already equals the server's imUsername, while the IM login user
        // matches only after the looper runs.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SetupUserInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("ifFromLoginActivity"));
        String token = UserInfoFromService.getInstance().getToken();
        JSONObject me = get("userInfo", token).getJSONObject("data");
        assertEquals(me.getString("imUsername"), TLSService.getInstance().getLastUserIdentifier());
        idle(0);
        assertEquals(me.getString("imUsername"), TIMManager.getInstance().getLoginUser());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void numberEntryChecksTheNumberAndTakesThePickedCountryCode() throws Exception {
        final LoginActivityEx screen = openLogin();
        screen.findViewById(R.id.login_with_phone_number).performClick();
        idle(0);
        // A ten-digit number starting with 15 is refused with phone_error, and Next stays
        // unselected.
        enterNumber(screen, "1541234567");
        idle(0);
        assertEquals(screen.getString(R.string.phone_error), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.findViewById(R.id.phone_number_input_next).isSelected());
        screen.findViewById(R.id.phone_number_input_country_code).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CountryPickerDialog);
        // The country list is the first child of the picker dialog's content view. The row whose
        // text ends in "(+852)" is clicked.
        ListView countries = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < countries.getCount(); i++) {
            if (countries.getItemAtPosition(i).toString().endsWith("(+852)")) {
                shadowOf(countries).performItemClick(i);
            }
        }
        // The picked code is shown as "+ 852" with a space, yet the SMS goes to "+852" plus the
        // digits. The number refused earlier never reached the backend under +86.
        assertEquals("+ 852", ((TextView) screen.findViewById(R.id.phone_number_input_country_code)).getText().toString());
        enterNumber(screen, "13812345678");
        waitFor(() -> backend.lastSmsCode("+85213812345678") != null);
        assertNull(backend.lastSmsCode("+861541234567"));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void wrongCodeShowsTheFailureAndSignsNobodyIn() throws Exception {
        final LoginActivityEx screen = openLogin();
        screen.findViewById(R.id.login_with_phone_number).performClick();
        idle(0);
        enterNumber(screen, "13912345678");
        waitFor(() -> dialogText().contains("sent"));
        idle(1000);
        String code = backend.lastSmsCode("+8613912345678");
        // A code that cannot match the one sent: "2222" when the sent code is "1111", and "1111"
        // otherwise.
        enterCode(screen, code.equals("1111") ? "2222" : "1111");
        // A wrong code shows wrong_code in the dialog and an error_code toast. It clears the code
        // view, leaves no token and starts nothing.
        waitFor(() -> screen.getString(R.string.wrong_code).equals(dialogText()));
        assertEquals(screen.getString(R.string.error_code), ShadowToast.getTextOfLatestToast());
        VerificationCodeView codeView = screen.findViewById(R.id.phone_number_verification_code_view);
        assertEquals("", codeView.getCode());
        assertNull(UserInfoFromService.getInstance().getToken());
        assertNull(shadowOf(screen).getNextStartedActivity());
        // the code sent still signs in
        enterCode(screen, code);
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void codeThatCannotBeSentShowsSendingFailed() {
        final LoginActivityEx screen = openLogin();
        screen.findViewById(R.id.login_with_phone_number).performClick();
        idle(0);
        // The backend is stopped before Next, so sending the code fails. After a second the dialog
        // has closed and the code view was never shown.
        backend.stop();
        enterNumber(screen, "13812345678");
        waitFor(() -> dialogText().contains("Failed"));
        idle(1000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(screen.findViewById(R.id.phone_number_verification_code_view));
    }

    @Test
    public void otherCountrySignsInThroughThePhoneKitAndOpensMainForANamedProfile() throws Exception {
        // An existing account named Carol at +15550123 is set up first; the default locale makes
        // the screen hand off to the phone kit.
        JSONObject known = signUp("+15550123", "Carol", "2", "1");
        final LoginActivityEx screen = openLogin();
        screen.findViewById(R.id.login_with_phone_number).performClick();
        idle(0);
        assertNull(screen.findViewById(R.id.phone_number_input_phone_number));
        // The kit dialog takes the number with spaces, "+1 555 0123". Confirming it must sign in
        // the existing account and start MainActivity.
        AlertDialog kit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) kit.findViewById(android.R.id.edit)).setText("+1 555 0123");
        kit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> screen.isFinishing());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(LoginActivityEx.keepAppAlive);
        // keepAppAlive is static, so the test resets it to keep it from leaking into later tests.
        LoginActivityEx.keepAppAlive = false;
        String token = UserInfoFromService.getInstance().getToken();
        assertEquals(known.getJSONObject("user").getString("id"), get("userInfo", token).getJSONObject("data").getString("id"));
        // The profile's name is stored in the "UserInfo" preferences, and the IM login user
        // matches after the looper runs.
        assertEquals("Carol", ResProvider.sharePreferences("UserInfo").getString("name", ""));
        idle(0);
        assertEquals(known.getJSONObject("user").getString("imUsername"), TIMManager.getInstance().getLoginUser());
    }

    @Test
    public void facebookSignsUpANewAccountAndOpensSetup() throws Exception {
        final LoginActivityEx screen = openLogin();
        screen.findViewById(R.id.login_with_facebook).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(SetupUserInfoActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        JSONObject me = get("userInfo", UserInfoFromService.getInstance().getToken()).getJSONObject("data");
        assertEquals("", me.getString("name"));
        assertEquals(me.getString("imUsername"), TLSService.getInstance().getLastUserIdentifier());
        assertEquals(screen.getString(R.string.login_success), dialogText());
    }

    @Test
    public void termsNotAgreedStopsBothSignIns() {
        final LoginActivityEx screen = openLogin();
        // Tapping the terms icon turns agreement off, so both sign-in buttons then show
        // should_agree_terms, open no dialog and create no token.
        screen.findViewById(R.id.terms_of_service_icon).performClick();
        screen.findViewById(R.id.login_with_facebook).performClick();
        screen.findViewById(R.id.login_with_phone_number).performClick();
        idle(1000);
        assertEquals(screen.getString(R.string.should_agree_terms), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(UserInfoFromService.getInstance().getToken());
    }

    @Test
    public void guestTabThatNeedsSignInOpensLoginDialogAndItsButtonTheSignInScreen() {
        // Without sign-in, the chat tab opens a LoginDialog. Its OK button closes it and starts
        // the sign-in screen, and that screen is kept in login so @After tears it down.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_button_chat).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LoginDialog && dialog.isShowing());
        dialog.findViewById(R.id.layout_ok).performClick();
        assertFalse(dialog.isShowing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivityEx.class.getName(), next.getComponent().getClassName());
        login = Robolectric.buildActivity(LoginActivityEx.class, next).setup();
        assertEquals(View.VISIBLE, login.get().findViewById(R.id.login_button_parent).getVisibility());
    }

    @Test
    public void instagramDenialLeavesTheLinkPageOpen() {
        InsLoginActivity ins = Robolectric.buildActivity(InsLoginActivity.class).setup().get();
        WebView web = ins.findViewById(R.id.webView);
        // The redirect reports an access_denied error. Even after 500 ms of looper time the
        // Instagram page must still be open.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "http://redirect.example/?error=access_denied&error_reason=user_denied");
        idle(500);
        assertFalse(ins.isFinishing());
    }
}
