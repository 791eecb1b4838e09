/*
 * Runs the login screen: an auto-scrolling guide pager with page dots, a terms toggle that gates
 * both login buttons, and a phone-number flow shown in a fragment container. It overrides
 * LoginActivity's setup hooks (setContentView, findViews, afterViewFound) and its result hooks
 * such as showVerifying, showLoginSuccess, showLoginFailure, openSetupUserInfo and goToMain. When
 * the locale's dialing code is 86, the path runs: number input fragment, SMS request, verification
 * fragment, then loginWithCode. All steps share one loadingDialog field, so each later message
 * lands on the most recently created dialog. The finished flag stops the background auto-scroll
 * thread.
 */
package com.lorrelio.sniper.login;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.login.setupuserinfo.SetupUserInfoActivity;
import com.lorrelio.sniper.main.MainActivity;
import com.lorrelio.sniper.utils.FileUtil;
import com.lorrelio.sniper.utils.SaveUserInfoUtils;
import com.lorrelio.sniper.utils.Util;

import java.io.File;

public class LoginActivityEx extends LoginActivity  implements PhoneNumberInputFragment.PhoneNumberInputListener, PhoneVerificationFragment.Listener {

    /**
     * Set to true in goToMain just before switching to the main screen. Nothing in this class sets
     * it back to false.
     */
    public static boolean keepAppAlive = false;
    private View phoneNumberButton, facebookLoginButton;
    private GuidePagerAdapter guidePagerAdapter;
    private LinearLayout loginButtonParent;
    private ViewPager guideViewPager;
    private TextView termsOfServiceText;
    private ImageView termsOfServiceIcon;
    private View guideDotOne, guideDotTwo, guideDotThree;
    private Thread autoScrollThread;
    private PhoneVerificationFragment verifyCodeFragment;
    private LoadingDialog loadingDialog;
    /**
     * Loop condition for the auto-scroll thread. Once it is true, the thread exits after its
     * current sleep.
     */
    private boolean finished = false;
    private View networkErrorLayout;
    /**
     * Read from the "key_not_exit" extra. When true, back press finishes the screen without ending
     * the process.
     */
    private boolean keepAliveOnBack;

    @Override
    public void setContentView() {
        super.setContentView();
        setContentView(R.layout.activity_login);
    }

    @Override
    public void findViews() {
        facebookLoginButton = findViewById(R.id.login_with_facebook);
        phoneNumberButton = findViewById(R.id.login_with_phone_number);
        loginButtonParent = (LinearLayout) findViewById(R.id.login_button_parent);
        guideViewPager = (ViewPager) findViewById(R.id.guide_view_pager);
        networkErrorLayout = findViewById(R.id.network_error_layout);
        guideDotOne = findViewById(R.id.guide_dot_one);
        guideDotTwo = findViewById(R.id.guide_dot_sec);
        guideDotThree = findViewById(R.id.guide_dot_three);
        termsOfServiceIcon = (ImageView) findViewById(R.id.terms_of_service_icon);
        termsOfServiceText = (TextView) findViewById(R.id.terms_of_service_text);
    }


    @Override
    protected void showLoginFailure(String message) {
        // Reuses the dialog left by the preceding loading step when there is one, so the failure
        // replaces its spinner. Otherwise a new dialog is created and shown.
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.create(this);
            loadingDialog.show();
        }
        loadingDialog.showMessage(LoadingDialog.FAILURE, getResources().getString(R.string.failed), message);
        // Clears any code already typed on the verification page so the user can retry.
        if (verifyCodeFragment != null) {
            verifyCodeFragment.clearCode();
        }
        // The failure message stays up for 1000 ms before the dialog is dismissed; the success
        // path uses 500 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
            }
        }, 1000);
    }

    @Override
    public void showLoginSuccess() {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.create(this);
            loadingDialog.show();
        }
        loadingDialog.showMessage(LoadingDialog.SUCCESS, getResources().getString(R.string.verified), getResources().getString(R.string.login_success));
        // User info is updated as soon as success is shown, not after the 500 ms delay.
        SaveUserInfoUtils.UpdateUserInfo();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
            }
        }, 500);
    }

    @Override
    protected void openSetupUserInfo() {
        Intent intent = new Intent(this, SetupUserInfoActivity.class);
        // 添加来自登录页面的标识
        intent.putExtra("ifFromLoginActivity", "1");
        startActivity(intent);
    }

    @Override
    protected void goToMain() {
        // Deletes the cached home data file before the main screen starts, so that screen does not
        // find the previous home cache on disk.
        FileUtil.deleteFile(new File(FileUtil.getHomeCacheDataJsonFilePath()));

        keepAppAlive = true;
        // NEW_TASK with CLEAR_TOP starts the main screen and removes activities above any existing
        // instance. The overridden finish then also stops the auto-scroll thread.
        startActivity(new Intent(LoginActivityEx.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }


    @Override
    protected void showVerifying() {
        // Always creates a fresh dialog and stores it in loadingDialog, so later success or
        // failure messages reach this one.
        loadingDialog = LoadingDialog.create(this);
        loadingDialog.setStatus(LoadingDialog.LOADING);
        loadingDialog.showMessage(LoadingDialog.LOADING, "", "Verificating");
        loadingDialog.show();
    }

    @Override
    protected void afterViewFound() {
        // The default of false means back press ends the process unless the launching intent asks
        // otherwise.
        if (getIntent() != null)
            keepAliveOnBack = getIntent().getBooleanExtra("key_not_exit", false);
        phoneNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analytic().logEvent("an_login_number_click");

                // The dialing code comes from the device locale. An empty result, like any code
                // other than "86", takes the startPhoneLogin path.
                String countryCode = getCountryCode();
                Log.e("msc", "getCountryZipCode() = " + countryCode);
                // The terms icon's selected state is the agreement flag. It starts selected and
                // each tap toggles it.
                if(!termsOfServiceIcon.isSelected()) {
                    Toast.makeText(LoginActivityEx.this, getResources().getString(R.string.should_agree_terms), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Only dialing code 86 uses the in-app number input and SMS flow; every other
                // locale goes to startPhoneLogin.
                if (countryCode.equals("86")) {
                    showPhoneNumberInput();
                }else {
                    startPhoneLogin();
                }
            }
        });
        facebookLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analytic().logEvent("an_login_facebook_click");
                if(!termsOfServiceIcon.isSelected()) {
                    Toast.makeText(LoginActivityEx.this, getResources().getString(R.string.should_agree_terms), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The dialog is created only when the Facebook login reports it has started, so
                // the later success or failure message reuses it.
                loginWithFacebook(new LoginStartListener() {
                    @Override
                    public void onLoginStart() {
                        loadingDialog = LoadingDialog.create(LoginActivityEx.this);
                        loadingDialog.setStatus(LoadingDialog.LOADING);
                        loadingDialog.showMessage(LoadingDialog.LOADING, "", "Verification sending");
                        loadingDialog.show();
                    }
                });
            }
        });
        guidePagerAdapter = new GuidePagerAdapter(getSupportFragmentManager());
        guideViewPager.setAdapter(guidePagerAdapter);

        // The page listener is added after the adapter, so the dot for page 0 is marked here by
        // hand.
        guideDotOne.setSelected(true);

        guideViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The dots follow the position modulo 3, matching the adapter. For example, page 5
                // selects the third dot.
                switch (position % 3) {
                    case 0:
                        guideDotOne.setSelected(true);
                        guideDotTwo.setSelected(false);
                        guideDotThree.setSelected(false);
                        break;
                    case 1:
                        guideDotOne.setSelected(false);
                        guideDotTwo.setSelected(true);
                        guideDotThree.setSelected(false);
                        break;
                    case 2:
                        guideDotOne.setSelected(false);
                        guideDotTwo.setSelected(false);
                        guideDotThree.setSelected(true);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        termsOfServiceIcon.setSelected(true);

        termsOfServiceIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                termsOfServiceIcon.setSelected(!termsOfServiceIcon.isSelected());
            }
        });

        termsOfServiceText.setMovementMethod(LinkMovementMethod.getInstance());


        // Advances the guide pager every 2.5 seconds until the activity is finished
        autoScrollThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The flag is checked only between sleeps, so the thread stops within one 2500 ms
                // cycle of the flag being set.
                while (!finished) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Posted to the UI thread because the ViewPager may only be changed
                            // there. Adding 1 to the current item relies on the adapter's
                            // near-endless count.
                            guideViewPager.setCurrentItem(guideViewPager.getCurrentItem() + 1);
                        }
                    });
                    // The pause happens on this background thread, not on the UI thread. The first
                    // advance is posted immediately when the thread starts.
                    SystemClock.sleep(2500);
                }
            }
        });
        autoScrollThread.start();
    }

    // Maps the locale's country to its dialing code, or "" if none is listed
    private String getCountryCode() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // From Android N on, the first entry of the configuration's locale list is used; older
        // versions use the single configuration locale.
        String countryId = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? getResources().getConfiguration().getLocales().get(0).getCountry() : getResources().getConfiguration().locale.getCountry();

        String[] countryCodes = this.getResources().getStringArray(R.array.country_codes);
        // Each entry must have the form dialing code, comma, region code. For example, "44,GB"
        // returns "44" when the locale country is "GB". An entry without a comma makes parts[1]
        // throw.
        for (String entry : countryCodes) {
            String[] parts = entry.split(",");
            String regionCode = parts[1].trim();
            if (regionCode.equals(countryId.trim())) {
                return parts[0];
            }
        }
        return "";
    }

    private void showPhoneNumberInput() {
        // Swaps the login buttons for the fragment container that hosts the number input and,
        // later, the verification page.
        loginButtonParent.setVisibility(View.GONE);
        findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
        PhoneNumberInputFragment phoneNumberInputFragment = new PhoneNumberInputFragment();
        phoneNumberInputFragment.setListener(this);
        Bundle bundle = new Bundle();
        // The fragment gets the locale's dialing code, which the user can still change with its
        // country picker.
        bundle.putString("country_code", getCountryCode());
        phoneNumberInputFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, phoneNumberInputFragment).commit();
    }

    @Override
    public void onNumberInputBack() {
        findViewById(R.id.fragment_container).setVisibility(View.GONE);
        loginButtonParent.setVisibility(View.VISIBLE);
    }

    @Override
    public void onNumberConfirmed(String phoneNumber) {
        // Repeats the visibility swap so this path leaves the container shown whatever state it
        // was in.
        loginButtonParent.setVisibility(View.GONE);
        findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
        startPhoneVerification(phoneNumber);
    }

    @Override
    public void onNumberSubmitted(String phoneNumber) {
        // Pressing Enter on the keyboard takes the same path as the Next button.
        onNumberConfirmed(phoneNumber);
    }

    @Override
    public void onResendCode(String phoneNumber) {
        resendCode(phoneNumber);
    }

    @Override
    public void onBack() {
        // Going back builds a new number input whose code is recomputed from the locale, so a
        // country picked earlier is not carried over.
        showPhoneNumberInput();
    }

    @Override
    public void onSubmit(final String phoneNumber, final String code) {
        Util.hideKeyboard(this);
        // The verifying dialog is created just after the request is issued. On failure,
        // showWrongCodeError goes through showLoginFailure, which reuses that dialog through the
        // field.
        loginWithCode(phoneNumber, code, new LoginCodeListener() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(String error) {
                Toast.makeText(LoginActivityEx.this, getResources().getString(R.string.error_code), Toast.LENGTH_SHORT).show();
                showWrongCodeError();
            }
        });
        showVerificationSending();
    }

    @Override
    public void onSubmitOnEnter(final String phoneNumber, final String code) {
        onSubmit(phoneNumber, code);
    }

    private void showWrongCodeError() {
        showLoginFailure(getResources().getString(R.string.wrong_code));
    }

    private void showVerificationSending() {
        loadingDialog = LoadingDialog.create(this);
        loadingDialog.setStatus(LoadingDialog.LOADING);
        loadingDialog.showMessage(LoadingDialog.LOADING, "", "Verification sending");
        loadingDialog.show();
    }

    private void startPhoneVerification(final String phoneNumber) {
        sendSmsCode(phoneNumber);
    }

    private void sendSmsCode(final String phoneNumber) {

        // Without a network, no request is made: the keyboard is hidden and an error banner is
        // shown for 2000 ms.
        if (Util.isNetworkAvailable()) {
            // Both callbacks use the dialog that is created just below this call.
            requestSmsCode(phoneNumber, new VerificationUi() {

                @Override
                public void onCodeSent() {
                    // Success is shown for 1000 ms; then the dialog closes and the verification
                    // page replaces the number input in the same container.
                    loadingDialog.showMessage(LoadingDialog.SUCCESS, "", "Verifying code has been sent");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            showVerifyCodeFragment(phoneNumber);
                        }
                    }, 1000);
                }

                @Override
                public void onSendFailed() {
                    // On failure the number input stays in place, so the user can submit again
                    // once the dialog closes.
                    loadingDialog.showMessage(LoadingDialog.FAILURE, "", "Sending Failed, Please Retry");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                        }
                    }, 1000);
                }
            });
            loadingDialog = LoadingDialog.create(this);
            loadingDialog.setStatus(LoadingDialog.LOADING);
            loadingDialog.showMessage(LoadingDialog.LOADING, "", "Sending an SMS with your code");
            loadingDialog.show();
        } else {
            Util.hideKeyboard(this);
            networkErrorLayout.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    networkErrorLayout.setVisibility(View.GONE);
                }
            }, 2000);
        }

    }

    private void showVerifyCodeFragment(String phoneNumber) {
        // Kept in a field so showLoginFailure can clear the entered code after a failed login.
        verifyCodeFragment = new PhoneVerificationFragment();
        verifyCodeFragment.setListener(this);
        Bundle bundle = new Bundle();
        bundle.putString("number", phoneNumber);
        verifyCodeFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, verifyCodeFragment).commit();
    }

    private void requestSmsCode(final String phoneNumber, final VerificationUi verificationUi) {
        sendVerificationCode(phoneNumber, verificationUi);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Unless the intent set key_not_exit, the process exits right after finishing, which ends
        // every thread it was running.
        if(!keepAliveOnBack)
            System.exit(0);
    }

    @Override
    public void finish() {
        super.finish();
        // Both finish and onDestroy set the flag, so the auto-scroll loop stops after whichever
        // runs first, including when goToMain or a back press calls finish.
        finished = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finished = true;
    }
}
