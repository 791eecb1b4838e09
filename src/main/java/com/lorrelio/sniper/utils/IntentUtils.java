/*
 * Holds one UserInformation in a static field so any code can read what was last set; it is null
 * until set.
 */
package com.lorrelio.sniper.utils;

import com.lorrelio.sniper.model.UserInformation;

public class IntentUtils {

    private static UserInformation userInformation;

    public static UserInformation getUserInformation() {
        return userInformation;
    }

    public static void setUserInformation(UserInformation mUserInformation) {
        userInformation = mUserInformation;
    }
}
