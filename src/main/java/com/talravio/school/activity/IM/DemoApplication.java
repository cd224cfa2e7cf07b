package com.talravio.school.activity.IM;

/**
 * IM values shared across the app.
 */
public class DemoApplication {

    /** The nickname pushed with IM notices of the signed-in user. */
    public static String currentUserNick = "";
}
