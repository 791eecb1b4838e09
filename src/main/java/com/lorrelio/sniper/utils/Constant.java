/*
 * Holds app-wide constants: links for the privacy policy, terms of use and help pages, a rating
 * link, and the IM SDK app id and account type.
 */
package com.lorrelio.sniper.utils;

public class Constant {
    public static final String PRIVACY_POLICY = "http://www.app-site.example/app_privacy.html";
    public static final String TERMS_OF_USE = "http://www.app-site.example/app_terms.html";
    public static final String HELP_AND_SUPPORT = "https://helpdesk.example/hc/en-us/sections/360001450113";
    public static final String RATE = "";

    /**
     * IM SDK app id and account type.
     */
    public static final int SDK_APPID = 0;
    public static final int ACCOUNT_TYPE = 0;
}
