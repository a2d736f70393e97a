package com.zenlavo.pollingsdk;

/**
 * The SDK was used before its surveys were initialised.
 */
public class NotInitializedException extends RuntimeException {
}
