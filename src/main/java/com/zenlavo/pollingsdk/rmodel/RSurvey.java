package com.zenlavo.pollingsdk.rmodel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A respondent's response to a survey as kept on the device (RAnswerSet, RAnswer), or the network state of
 * that response (NAnswerSet, NAnswer). Answers are keyed by their id, which is the id of the question.
 */
public class RSurvey<S extends RAnswerSet, A extends RAnswer> {
    private final Long id;
    private S answerSet;
    private final Map<UUID, A> answers = new LinkedHashMap<UUID, A>();

    public RSurvey(Long surveyId) {
        this.id = surveyId;
    }

    public Long getId() {
        return id;
    }

    public S getAnswerSet() {
        return answerSet;
    }

    public void setAnswerSet(S answerSet) {
        this.answerSet = answerSet;
    }

    public Map<UUID, A> getAnswers() {
        return answers;
    }

    public A getAnswer(UUID id) {
        return answers.get(id);
    }

    public void putAnswer(A answer) {
        answers.put(answer.getId(), answer);
    }
}
