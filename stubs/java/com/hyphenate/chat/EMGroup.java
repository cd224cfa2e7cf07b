// Stand-in for the IM SDK's EMGroup: a group's members.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

public class EMGroup {

    private final List<String> members;

    EMGroup(List<String> members) {
        this.members = members;
    }

    public List<String> getMembers() {
        return new ArrayList<>(members);
    }
}
