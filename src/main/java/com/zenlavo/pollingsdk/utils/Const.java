package com.zenlavo.pollingsdk.utils;

public final class Const {

    /** When a poll shows its results: after its question is answered (auto), always, or never. */
    public enum POLL_SHOW_OPTION {auto, results, never}

    private Const() {
    }
}
