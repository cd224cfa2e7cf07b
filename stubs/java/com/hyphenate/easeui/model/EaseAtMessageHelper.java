// Stand-in for the IM UI kit's EaseAtMessageHelper: whether a group conversation holds an unread
// message that mentions the logged-in user ("@" + their name or nick).
package com.hyphenate.easeui.model;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.utils.EaseUserUtils;

import java.util.List;

public class EaseAtMessageHelper {

    private static final EaseAtMessageHelper instance = new EaseAtMessageHelper();

    public static EaseAtMessageHelper get() {
        return instance;
    }

    /**
     * This scans unread message text, while the kit's helper looks the group up in a set filled
     * from messages' at-list attribute.
     */
    public boolean hasAtMeMsg(String groupId) {
        String user = EMClient.getInstance().getCurrentUser();
        EMConversation conversation = EMClient.getInstance().chatManager().getAllConversations().get(groupId);
        if (user == null || conversation == null) {
            return false;
        }
        String nick = EaseUserUtils.getUserInfo(user).getNick();
        List<EMMessage> messages = conversation.getAllMessages();
        for (int i = Math.max(0, messages.size() - conversation.getUnreadMsgCount()); i < messages.size(); i++) {
            String text = EaseCommonUtils.getMessageDigest(messages.get(i), null);
            if (text.contains("@" + user) || text.contains("@" + nick)) {
                return true;
            }
        }
        return false;
    }
}
