// Stand-in for the IM SDK's EMClient: an in-process IM. Its state (who is logged in, conversations,
// groups, chat rooms, push nicknames and tokens) is static and process-wide, so a user who logs in
// after another one in the same process sees what the first sent. Callbacks and listeners are
// called on the main thread.
package com.hyphenate.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMClientListener;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMError;
import com.hyphenate.EMMultiDeviceListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMClient {

    private static final EMClient instance = new EMClient();

    private final EMChatManager chatManager = new EMChatManager();
    private final EMGroupManager groupManager = new EMGroupManager();
    private final EMContactManager contactManager = new EMContactManager();
    private final EMChatRoomManager chatRoomManager = new EMChatRoomManager();
    private final EMPushManager pushManager = new EMPushManager();
    private final List<EMClientListener> clientListeners = new CopyOnWriteArrayList<>();
    private final List<EMMultiDeviceListener> multiDeviceListeners = new CopyOnWriteArrayList<>();
    private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    /** accounts the IM server forbade: they can no longer log in */
    private final Set<String> forbidden = Collections.synchronizedSet(new HashSet<String>());
    /** FCM token per account, as sent by sendFCMTokenToServer */
    private final Map<String, String> pushTokens = new HashMap<>();
    private Context context;
    private volatile String currentUser;

    public static EMClient getInstance() {
        return instance;
    }

    /** Keeps the application context; the IM itself needs nothing else to start. */
    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The context given to init, or null before it. */
    public Context getContext() {
        return context;
    }

    /**
     * Logs in: an account is its user name, and its password is the same string (the app logs in
     * with the phone number as both). A new name becomes a new account. The callback runs on the
     * main thread.
     */
    public void login(final String username, final String password, final EMCallBack callback) {
        // The callback is posted to the main thread here, while Hyphenate runs login callbacks on
        // a background thread and fails a name that was never registered instead of creating the
        // account.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (username == null || username.isEmpty() || !username.equals(password)) {
                    callback.onError(202, "invalid user name or password");
                    return;
                }
                if (forbidden.contains(username)) {
                    callback.onError(EMError.USER_FORBIDDEN, "user forbidden");
                    return;
                }
                currentUser = username;
                callback.onSuccess();
            }
        });
    }

    /** Logs out the current user; with unbindToken its push token is dropped too. */
    public void logout(final boolean unbindToken, final EMCallBack callback) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                synchronized (pushTokens) {
                    if (unbindToken && currentUser != null) {
                        pushTokens.remove(currentUser);
                    }
                }
                currentUser = null;
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    /** The logged-in user's name, or null. */
    public String getCurrentUser() {
        return currentUser;
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }

    public EMContactManager contactManager() {
        return contactManager;
    }

    public EMChatRoomManager chatroomManager() {
        return chatRoomManager;
    }

    public EMPushManager pushManager() {
        return pushManager;
    }

    public void addClientListener(EMClientListener listener) {
        if (!clientListeners.contains(listener)) {
            clientListeners.add(listener);
        }
    }

    public void removeClientListener(EMClientListener listener) {
        clientListeners.remove(listener);
    }

    public void addMultiDeviceListener(EMMultiDeviceListener listener) {
        multiDeviceListeners.add(listener);
    }

    public void removeMultiDeviceListener(EMMultiDeviceListener listener) {
        multiDeviceListeners.remove(listener);
    }

    public void addConnectionListener(EMConnectionListener listener) {
        if (!connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    /** The account logs in on another device: its session here ends (USER_LOGIN_ANOTHER_DEVICE). */
    public void loginOnAnotherDevice(String username) {
        endSession(username, EMError.USER_LOGIN_ANOTHER_DEVICE);
    }

    /** The IM server removes the account with its conversations; its session here ends (USER_REMOVED). */
    public void removeAccount(String username) {
        chatManager.removeAccount(username);
        endSession(username, EMError.USER_REMOVED);
    }

    /** The IM server forbids the account: it can no longer log in, and its session here ends (USER_FORBIDDEN). */
    public void forbidAccount(String username) {
        forbidden.add(username);
        endSession(username, EMError.USER_FORBIDDEN);
    }

    /** Logs the account out if it is the one logged in here, and tells the connection listeners why. */
    private void endSession(final String username, final int error) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (!username.equals(currentUser)) {
                    return;
                }
                currentUser = null;
                for (EMConnectionListener listener : connectionListeners) {
                    listener.onDisconnected(error);
                }
            }
        });
    }

    /** Keeps the device's push token for the logged-in user. */
    public void sendFCMTokenToServer(String token) {
        synchronized (pushTokens) {
            if (currentUser != null) {
                pushTokens.put(currentUser, token);
            }
        }
    }

    static void runOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
