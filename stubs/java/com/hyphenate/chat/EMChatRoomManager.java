// Stand-in for the IM SDK's EMChatRoomManager: chat rooms held in memory. A user joins a room by
// writing in it; its messages go to everyone who joined.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMChatRoomManager {

    private final Map<String, EMChatRoom> rooms = new HashMap<>();

    /** The room with this id, or null if nobody has written there. */
    public synchronized EMChatRoom getChatRoom(String roomId) {
        return rooms.get(roomId);
    }

    /** Adds the user to the room (made if new) and returns the room's members. */
    synchronized List<String> join(String roomId, String user) {
        EMChatRoom room = rooms.get(roomId);
        if (room == null) {
            room = new EMChatRoom(roomId);
            rooms.put(roomId, room);
        }
        if (!room.members.contains(user)) {
            room.members.add(user);
        }
        return new ArrayList<>(room.members);
    }
}
