/*
 * Prints one line to standard error: the tag, a space, then the message.
 */
package com.xiaomi.gamecenter.sdk.log;

/**
 * Log helper: one line with the tag and the message to standard error
 */
public class Logger {

    public static void e(String tag, String msg) {
        System.err.println(tag + " " + msg);
    }
}
