// Stand-in for the Tencent IM SDK's profile service: profiles live in ImLocalStore.
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;

public class TIMFriendshipManager {

    private static final TIMFriendshipManager instance = new TIMFriendshipManager();

    public static TIMFriendshipManager getInstance() {
        return instance;
    }

    /**
     * Reports one profile per id asked, in the same order. An id with no stored profile gets an
     * empty one (nickname and face URL "", birthday 0).
     */
    public void getUsersProfile(List<String> identifiers, final TIMValueCallBack<List<TIMUserProfile>> callBack) {
        final List<TIMUserProfile> result = new ArrayList<>();
        for (String identifier : identifiers) {
            TIMUserProfile profile = ImLocalStore.profiles.get(identifier);
            result.add(profile != null ? profile : new TIMUserProfile(identifier));
        }
        ImLocalStore.post(new Runnable() {
            @Override
            public void run() {
                callBack.onSuccess(result);
            }
        });
    }

    /**
     * Stores the fields that were set in the signed-in user's profile.
     */
    public void modifyProfile(ModifyUserProfileParam param, final TIMCallBack callBack) {
        String user = TIMManager.getInstance().getLoginUser();
        if ("".equals(user)) {
            ImLocalStore.post(new Runnable() {
                @Override
                public void run() {
                    callBack.onError(ImLocalStore.ERR_NOT_LOGGED_IN, "not logged in");
                }
            });
            return;
        }
        TIMUserProfile profile = ImLocalStore.profiles.get(user);
        if (profile == null) {
            profile = new TIMUserProfile(user);
            ImLocalStore.profiles.put(user, profile);
        }
        if (param.nickname != null) {
            profile.nickName = param.nickname;
        }
        if (param.birthday != null) {
            profile.birthday = param.birthday;
        }
        if (param.faceUrl != null) {
            profile.faceUrl = param.faceUrl;
        }
        ImLocalStore.post(new Runnable() {
            @Override
            public void run() {
                callBack.onSuccess();
            }
        });
    }

    public static class ModifyUserProfileParam {

        String nickname;
        Long birthday;
        String faceUrl;

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public void setBirthday(long birthday) {
            this.birthday = birthday;
        }

        /**
         * Accepted and not kept: no caller reads a gender back.
         */
        public void setGender(TIMFriendGenderType gender) {
        }

        public void setFaceUrl(String faceUrl) {
            this.faceUrl = faceUrl;
        }
    }
}
