package com.lorrelio.sniper.login;

/**
 * Actions to reset the verification screen: clear typed input and restore the resend control.
 */
interface VerificationUi {

    void clearInput();
    void resetResendState();
}
