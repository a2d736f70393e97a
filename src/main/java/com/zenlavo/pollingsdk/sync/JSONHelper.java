/*
 * Converts between JSON text and the SDK's objects. Surveys are parsed by handing the object to
 * Survey. Responses are written by serializeRSurvey and read back by parseRSurvey in one layout:
 * an id, an optional answerSet, and an answers array whose items hold an id, an optional version,
 * an optional state and a choices array. Null fields are left out on writing and read back as
 * null. writeValue and readValue turn Date and ImageRef values into numbers and URLs and back, by
 * choice type. Parse errors of any kind give null instead of an exception.
 */
package com.zenlavo.pollingsdk.sync;

import com.zenlavo.pollingsdk.model.Choice;
import com.zenlavo.pollingsdk.model.ImageRef;
import com.zenlavo.pollingsdk.model.Survey;
import com.zenlavo.pollingsdk.rmodel.NAnswer;
import com.zenlavo.pollingsdk.rmodel.RAnswer;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice;
import com.zenlavo.pollingsdk.rmodel.RAnswerSet;
import com.zenlavo.pollingsdk.rmodel.RSurvey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * JSON of surveys and of stored responses. A response answer that carries a network "state" is read back as
 * an NAnswer, so the same form holds a response and its network state.
 */
public final class JSONHelper {

    private JSONHelper() {
    }

    /** The enum constant of that name, or null. */
    public static <E extends Enum<E>> E toEnum(Class<E> type, String name) {
        try {
            // valueOf needs the exact constant name, so "activated", an empty string or a null
            // name each give null.
            return name == null ? null : Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Null when the JSON is missing or not a survey. */
    public static Survey parseSurvey(String json) {
        try {
            return new Survey(new JSONObject(json));
        } catch (JSONException | RuntimeException e) {
            return null;
        }
    }

    /** Null when the JSON does not parse. */
    public static RSurvey<RAnswerSet, RAnswer> parseRSurvey(String json) {
        try {
            JSONObject object = new JSONObject(json);
            // id and answers are required: getLong and getJSONArray throw when either is missing,
            // which makes the whole result null.
            RSurvey<RAnswerSet, RAnswer> survey = new RSurvey<RAnswerSet, RAnswer>(object.getLong("id"));
            JSONObject set = object.optJSONObject("answerSet");
            if (set != null) {
                JSONObject meta = set.optJSONObject("metadata");
                survey.setAnswerSet(new RAnswerSet(set.optString("id", null), meta == null ? null : toMap(meta)));
            }
            JSONArray answers = object.getJSONArray("answers");
            for (int i = 0; i < answers.length(); i++) {
                JSONObject item = answers.getJSONObject(i);
                UUID id = UUID.fromString(item.getString("id"));
                RAnswer answer;
                // The state key alone decides the class. An unknown state name throws in valueOf
                // and fails the whole parse.
                if (item.has("state")) {
                    NAnswer nAnswer = new NAnswer(id);
                    nAnswer.setState(NAnswer.NETWORK_STATE.valueOf(item.getString("state")));
                    answer = nAnswer;
                } else {
                    answer = new RAnswer(id);
                }
                // has is checked first because a missing version must stay null, meaning never
                // answered, and not become 0.
                answer.setVersion(item.has("version") ? item.getLong("version") : null);
                JSONArray choices = item.optJSONArray("choices");
                for (int j = 0; choices != null && j < choices.length(); j++) {
                    JSONObject c = choices.getJSONObject(j);
                    RAnswerChoice choice = new RAnswerChoice(Choice.choiceTypeEnum.valueOf(c.getString("type")));
                    choice.setState(RAnswerChoice.ANSWER_STATE.valueOf(c.getString("state")));
                    // isNull is also true for an absent key, which is how serializeRSurvey writes
                    // a null value through putOpt.
                    choice.setValue(c.isNull("value") ? null : readValue(choice.getChoiceType(), c.get("value")));
                    answer.getChoices().put(UUID.fromString(c.getString("id")), choice);
                }
                survey.putAnswer(answer);
            }
            return survey;
        } catch (JSONException | RuntimeException e) {
            return null;
        }
    }

    public static String serializeRSurvey(RSurvey<?, ?> survey) {
        try {
            JSONObject object = new JSONObject().put("id", survey.getId());
            RAnswerSet set = survey.getAnswerSet();
            if (set != null) {
                // putOpt skips null, so a null id or null metadata is left out and reads back as
                // null.
                object.put("answerSet", new JSONObject().putOpt("id", set.getId())
                        .putOpt("metadata", set.getMetadata() == null ? null : new JSONObject(set.getMetadata())));
            }
            JSONArray answers = new JSONArray();
            for (RAnswer answer : survey.getAnswers().values()) {
                JSONObject item = new JSONObject().put("id", answer.getId().toString()).putOpt("version", answer.getVersion());
                if (answer instanceof NAnswer) {
                    item.put("state", ((NAnswer) answer).getState().name());
                }
                JSONArray choices = new JSONArray();
                for (Map.Entry<UUID, RAnswerChoice> entry : answer.getChoices().entrySet()) {
                    RAnswerChoice choice = entry.getValue();
                    choices.put(new JSONObject().put("id", entry.getKey().toString())
                            .put("type", choice.getChoiceType().name()).put("state", choice.getState().name())
                            .putOpt("value", writeValue(choice.getValue())));
                }
                // Choices are written in the LinkedHashMap's insertion order, so a round trip
                // keeps their order.
                answers.put(item.put("choices", choices));
            }
            return object.put("answers", answers).toString();
        } catch (JSONException e) {
            // put throws JSONException only on values org.json rejects, such as NaN or infinite
            // numbers, so this error is rethrown unchecked instead of being returned as null.
            throw new IllegalStateException(e);
        }
    }

    /** A value as JSON: a Date as its milliseconds, an ImageRef as its URL. */
    public static Object writeValue(Object value) {
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return value instanceof ImageRef ? ((ImageRef) value).getUrl() : value;
    }

    private static Object readValue(Choice.choiceTypeEnum type, Object value) {
        switch (type) {
            case DATE:
            case TIME:
                // Example: a DATE value written as 1000 comes back as new Date(1000). Any Number
                // type works because of longValue.
                return new Date(((Number) value).longValue());
            case IMAGE_UPLOAD:
                return new ImageRef(value.toString());
            default:
                return value;
        }
    }

    private static Map<String, String> toMap(JSONObject object) {
        Map<String, String> map = new HashMap<String, String>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // optString turns non-string values into their text, so a metadata value of 5 reads
            // back as "5".
            map.put(key, object.optString(key));
        }
        return map;
    }
}
