package com.lorrelio.sniper.model;

/**
 * A country of the dial-code picker; dial_code holds the digits without "+".
 */
public class CountryCode {
    private String dial_code;

    public String getDial_code() {
        return dial_code;
    }

    public void setDial_code(String dial_code) {
        this.dial_code = dial_code;
    }
}
