/*
 * Holds process-wide state for the app and tests: a debug flag, the logged-in user, and an ordered
 * list of socket addresses with a cursor, socketUrl, that failover moves forward one step at a
 * time and never back. Example with {a, b}: socketUrl a has index 0 < 1, so it moves to b; b has
 * index 1, not < 1, so it stays.
 */
package com.symeza.symeza.cn_lh_10041;

import java.util.Arrays;

import com.symeza.symeza.cn_lh_10041.model.UserModel;

public class SymeZaUtil {
    public static boolean isDebug = false;
    /** The logged-in user, set by the app's login. */
    public static UserModel userModel = null;
    /**
     * Socket server addresses, tried in order; the setting symeza.socketUrls, comma-separated,
     * defaults to the stand-in server on this machine.
     */
    public static String[] socketUrls = System.getProperty("symeza.socketUrls", "http://127.0.0.1:3000").split(",");
    /** The address in use, one of socketUrls. */
    public static String socketUrl = socketUrls[0];

    /** false at the last address */
    public static boolean couldChangeSocketUrl() {
        // indexOf compares with equals; a socketUrl not in the list gives -1, which counts as
        // changeable, and the next move lands on index 0.
        return Arrays.asList(socketUrls).indexOf(socketUrl) < socketUrls.length - 1;
    }

    /** Moves socketUrl to the next address. */
    public static void changeSocketUrl() {
        if (couldChangeSocketUrl()) {
            socketUrl = socketUrls[Arrays.asList(socketUrls).indexOf(socketUrl) + 1];
        }
    }

    public static double stringToDouble(final String value) {
        // Throws NumberFormatException on empty or non-numeric text and NullPointerException on
        // null.
        return Double.parseDouble(value);
    }
}
