package com.pelnenix.bearing.client.debug.util;

import android.content.Intent;

/**
 * A plain-text email of the diagnostic tool, for the user to send with a mail app of their choice.
 */
public class Emailer {
    private final String subject;
    private final String body;

    public Emailer(String subject, String body) {
        this.subject = subject;
        this.body = body;
    }

    public Intent getIntent() {
        return new Intent(Intent.ACTION_SEND).setType("message/rfc822")
                .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, body);
    }
}
