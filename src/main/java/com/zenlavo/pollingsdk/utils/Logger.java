package com.zenlavo.pollingsdk.utils;

/**
 * Log switches of the SDK: verbose and debug off, errors on.
 */
public final class Logger {
    public static final boolean V = false;
    public static final boolean D = false;
    public static final boolean E = true;
    public static final boolean WTF = true;

    private Logger() {
    }
}
