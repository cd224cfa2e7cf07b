// Stand-in for the IM SDK's EMPushManager: the name shown in push notices, per account.
package com.hyphenate.chat;

import java.util.HashMap;
import java.util.Map;

public class EMPushManager {

    private final Map<String, String> nicknames = new HashMap<>();

    /** Sets the logged-in user's push nickname; false when nobody is logged in. */
    public synchronized boolean updatePushNickname(String nickname) {
        String user = EMClient.getInstance().getCurrentUser();
        if (user == null || nickname == null) {
            return false;
        }
        nicknames.put(user, nickname);
        return true;
    }
}
