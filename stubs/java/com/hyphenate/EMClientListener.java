// Stand-in for the IM SDK's EMClientListener: client events the app listens to.
package com.hyphenate;

public interface EMClientListener {

    void onMigrate2x(boolean success);
}
