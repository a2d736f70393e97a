package com.pelnenix.util;

import java.util.Locale;

/**
 * The environment a build runs in, as configured by the string resource cc_environment.
 */
public enum Environment {
    DEVELOPMENT,
    TEST,
    STAGING,
    PRODUCTION;

    /**
     * Parses a name, case and surrounding blanks ignored. A missing or unknown name counts as
     * PRODUCTION, so a misconfigured build keeps the production safeguards.
     */
    public static Environment fromString(String name) {
        if (name != null) {
            try {
                return valueOf(name.trim().toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                CCLogger.warn("Environment", "fromString", "unknown environment " + name);
            }
        }
        return PRODUCTION;
    }
}
