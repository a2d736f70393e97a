package com.zenlavo.pollingsdk.rmodel;

import java.util.Map;

/**
 * The answer set of a response: its id is the context the survey was launched in; metadata comes from
 * the host.
 */
public class RAnswerSet {
    private final String id;
    private Map<String, String> metadata;

    public RAnswerSet(String context, Map<String, String> metadata) {
        this.id = context;
        this.metadata = metadata;
    }

    public RAnswerSet(String context) {
        this(context, null);
    }

    public String getId() {
        return id;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }
}
