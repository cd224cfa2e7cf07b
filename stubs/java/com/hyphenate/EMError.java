// Stand-in for the IM SDK's error codes: why the IM server ended a session or refused a login.
package com.hyphenate;

public class EMError {

    /** the account logged in on another device */
    public static final int USER_LOGIN_ANOTHER_DEVICE = 206;
    /** the account was removed from the IM server */
    public static final int USER_REMOVED = 207;
    /** the account was forbidden by the IM server */
    public static final int USER_FORBIDDEN = 305;
}
