package com.zenlavo.pollingsdk.rmodel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The answer to one question, by choice. The version goes up with each change; null means never answered.
 */
public class RAnswer {
    private final UUID id;
    private Long version;
    private final Map<UUID, RAnswerChoice> choices = new LinkedHashMap<UUID, RAnswerChoice>();

    public RAnswer(UUID id) {
        this.id = id;
    }

    public UUID getId() {
        return id;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public Map<UUID, RAnswerChoice> getChoices() {
        return choices;
    }

    public RAnswerChoice getAnswerForChoice(UUID choiceId) {
        return choices.get(choiceId);
    }

    @Override
    public String toString() {
        return "RAnswer{" + id + " v" + version + " " + choices.size() + " choices}";
    }
}
