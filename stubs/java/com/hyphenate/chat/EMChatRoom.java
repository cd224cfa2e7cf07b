// Stand-in for the IM SDK's EMChatRoom: a chat room, named by its id.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

public class EMChatRoom {

    private final String name;
    final List<String> members = new ArrayList<>();

    EMChatRoom(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
