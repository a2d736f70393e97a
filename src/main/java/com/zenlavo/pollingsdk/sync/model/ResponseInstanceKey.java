/*
 * Identifies one stored response by survey id, respondent token and launch context, and serves as
 * a value key: two keys with the same three parts are equal and hash alike.
 */
package com.zenlavo.pollingsdk.sync.model;

/**
 * Names one response: a survey, the respondent (by respondent access token) and the context the survey was
 * launched in.
 */
public class ResponseInstanceKey {
    private final Long surveyId;
    private final String rat;
    private final String context;

    public ResponseInstanceKey(Long surveyId, String rat, String context) {
        this.surveyId = surveyId;
        this.rat = rat;
        this.context = context;
    }

    public Long getSurveyId() {
        return surveyId;
    }

    public String getRat() {
        return rat;
    }

    public String getContext() {
        return context;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ResponseInstanceKey)) {
            return false;
        }
        ResponseInstanceKey other = (ResponseInstanceKey) o;
        // The survey id is compared with equals, while rat and context go through Objects.equals,
        // so two null tokens or two null contexts count as matching.
        return surveyId.equals(other.surveyId) && java.util.Objects.equals(rat, other.rat)
                && java.util.Objects.equals(context, other.context);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(surveyId, rat, context);
    }

    @Override
    public String toString() {
        return surveyId + "/" + context;
    }
}
