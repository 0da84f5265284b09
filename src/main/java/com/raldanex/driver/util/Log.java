/*
 * Mirrors Android Log's i, e, d, v and w calls with empty bodies, so nothing is output; LOG is a
 * constant false.
 */
package com.raldanex.driver.util;

public class Log {

    public static final boolean LOG = false;

    public static void i(String tag, String string) {
    }

    public static void e(String tag, String string) {
    }

    public static void d(String tag, String string) {
    }

    public static void v(String tag, String string) {
    }

    public static void w(String tag, String string) {
    }

}
