package com.zenlavo.pollingsdk.biz;

import java.util.Map;

/**
 * What the host launches: a survey, the context it is answered in (e.g. a session) and metadata sent with
 * the answers.
 */
public class LaunchContext {
    private final Long survey;
    private final String context;
    private final Map<String, String> metadata;

    public LaunchContext(Long survey, String context, Map<String, String> metadata) {
        this.survey = survey;
        this.context = context;
        this.metadata = metadata;
    }

    public Long getSurvey() {
        return survey;
    }

    public String getContext() {
        return context;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }
}
