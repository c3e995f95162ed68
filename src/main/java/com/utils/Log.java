/*
 * Each one-letter method forwards to the Logger level of the same rank, v to verbose through e to
 * error. Any filtering or output is Logger's own.
 */
package com.utils;

import app.util.Logger;

/** The short names of app.util.Logger's levels. */
public class Log extends Logger {

    public static void v(String tag, String message) {
        verbose(tag, message);
    }

    public static void d(String tag, String message) {
        debug(tag, message);
    }

    public static void i(String tag, String message) {
        info(tag, message);
    }

    public static void w(String tag, String message) {
        warn(tag, message);
    }

    public static void e(String tag, String message) {
        error(tag, message);
    }
}
