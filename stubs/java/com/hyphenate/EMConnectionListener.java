// Stand-in for the IM SDK's connection listener: told when the IM server ends the logged-in
// user's session (error codes in EMError).
package com.hyphenate;

public interface EMConnectionListener {

    void onDisconnected(int error);
}
