// Stand-in for the Tencent IM SDK's offline push notification. Nothing creates one here: on one
// device a message for a user who is not signed in waits in ImLocalStore and reaches the message
// listeners when that user signs in.
package com.tencent.imsdk;

import android.content.Context;

public class TIMOfflinePushNotification {

    private TIMOfflinePushNotification() {
    }

    public String getContent() {
        return "";
    }

    public void doNotify(Context context, int iconRes) {
    }
}
