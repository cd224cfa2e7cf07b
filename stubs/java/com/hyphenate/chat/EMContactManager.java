// Stand-in for the IM SDK's EMContactManager. The app keeps friends on the school's server, so
// this IM holds no contact list of its own; it keeps the listener the app sets.
package com.hyphenate.chat;

import com.hyphenate.EMContactListener;

public class EMContactManager {

    private EMContactListener contactListener;

    public void setContactListener(EMContactListener listener) {
        contactListener = listener;
    }
}
