package com.pelnenix.util.coroutines;

import kotlinx.coroutines.CoroutineDispatcher;

/**
 * The dispatchers the app's coroutines run on.
 */
public final class Dispatchers {

    /** The main (UI) thread. */
    public static final CoroutineDispatcher main = kotlinx.coroutines.Dispatchers.getMain();

    private Dispatchers() {
    }
}
