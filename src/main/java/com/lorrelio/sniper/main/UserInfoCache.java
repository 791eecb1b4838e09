/*
 * In-memory list of users held by one lazily created instance, kept free of repeated ids on insert
 * and searched by a linear scan.
 */
package com.lorrelio.sniper.main;

import com.lorrelio.sniper.model.UserInformation;

import java.util.ArrayList;
import java.util.List;

public class UserInfoCache {

    private List<UserInformation> users = new ArrayList<>();
    private static UserInfoCache instance;

    public static UserInfoCache getInstance() {
        if (instance == null) {
            instance = new UserInfoCache();
        }
        return instance;
    }

    /**
     * The first user stored for an id is kept and later ones with that id are skipped. Users added
     * earlier in the same call are checked too, so repeats within one list are dropped.
     */
    public void addUsers(List<UserInformation> users) {
        for (UserInformation user : users) {
            String uid = user.getId();
            boolean isExist = false;
            for (UserInformation ui : this.users) {
                if (ui.getId().equals(uid)) {
                    isExist = true;
                    break;
                }
            }
            if (!isExist) this.users.add(user);
        }
    }

    /**
     * Returns the first user whose id equals uid, or null when none matches.
     */
    public UserInformation findUser(String uid) {
        UserInformation ui = null;
        for (UserInformation temp : this.users) {
            if (temp.getId().equals(uid)) {
                ui = temp;
                break;
            }
        }
        return ui;
    }
}
