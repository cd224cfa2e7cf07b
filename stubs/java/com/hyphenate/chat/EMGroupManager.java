// Stand-in for the IM SDK's EMGroupManager: group members by group id, held in memory. Groups are
// made on the school's server; whoever learns one tells this IM its members (setGroupMembers).
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMGroupManager {

    private final Map<String, EMGroup> groups = new HashMap<>();

    /** Groups are always in memory; nothing to load. */
    public void loadAllGroups() {
    }

    /** The group with this id, or null if its members were never set. */
    public synchronized EMGroup getGroup(String groupId) {
        return groups.get(groupId);
    }

    /** Sets (or replaces) the members of a group: group messages go to them. */
    public synchronized void setGroupMembers(String groupId, List<String> members) {
        groups.put(groupId, new EMGroup(new ArrayList<>(members)));
    }

    synchronized List<String> membersOf(String groupId) {
        EMGroup group = groups.get(groupId);
        return group == null ? new ArrayList<String>() : group.getMembers();
    }
}
