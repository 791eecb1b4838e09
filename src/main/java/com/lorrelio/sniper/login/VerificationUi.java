package com.lorrelio.sniper.login;

/**
 * Reports the outcome of asking the server for a verification code: sent, or failed.
 */
interface VerificationUi {

    void onCodeSent();
    void onSendFailed();
}
