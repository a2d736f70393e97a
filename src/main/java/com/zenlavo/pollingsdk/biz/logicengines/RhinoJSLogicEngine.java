/*
 * Evaluates question show conditions as JavaScript in one Rhino scope that every call shares.
 * initBusinessLogicJS fetches the business-logic script from the server, keeps a copy in storage
 * as a fallback, and runs it into a fresh scope so that conditions can use what it defines.
 * isVisible turns the response's selected choices into JSON, parses that into the scope as answers
 * and then evaluates the condition. All public methods are static synchronized, so calls take
 * turns on the shared scope and its answers property.
 */
package com.zenlavo.pollingsdk.biz.logicengines;

import android.util.Log;

import com.zenlavo.pollingsdk.exception.FailedToSave;
import com.zenlavo.pollingsdk.model.Question;
import com.zenlavo.pollingsdk.network.Network;
import com.zenlavo.pollingsdk.network.NetworkResponse;
import com.zenlavo.pollingsdk.rmodel.RAnswer;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice;
import com.zenlavo.pollingsdk.rmodel.RSurvey;
import com.zenlavo.pollingsdk.sync.JSONHelper;
import com.zenlavo.pollingsdk.sync.Storage;
import com.zenlavo.pollingsdk.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.json.JsonParser;

import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * Survey logic in JavaScript (Mozilla Rhino, interpreted). The survey server's business-logic script is
 * loaded into one scope (the last copy kept on the device serves when the server can't be reached). A
 * question's condition is evaluated there, with {@code answers} holding the response so far:
 * {@code answers[questionId][choiceId]} is the value given (true when none) for each selected choice.
 */
public final class RhinoJSLogicEngine {
    private static final String TAG = "CVT_Polling" + RhinoJSLogicEngine.class;
    private static final String SCRIPT_FILE = "logic.js";

    /**
     * Null until initBusinessLogicJS or the first isVisible with a condition. Each
     * initBusinessLogicJS replaces the whole scope, which drops anything defined earlier.
     */
    private static ScriptableObject sScope;

    private RhinoJSLogicEngine() {
    }

    public static synchronized boolean isInitialized(android.content.Context context) {
        return sScope != null;
    }

    public static synchronized Scriptable initBusinessLogicJS(android.content.Context context, URL server) {
        Storage storage = new Storage(context);
        String script = null;
        // With no server, or after a failed fetch, script stays null and the stored copy is read
        // instead.
        if (server != null) {
            NetworkResponse response = Network.getBusinessLogic(server);
            if (response.isSuccess()) {
                script = response.getBody();
                try {
                    // A fresh script overwrites the stored copy. A failed write is only logged,
                    // and the fetched script is still run.
                    storage.write(SCRIPT_FILE, script);
                } catch (FailedToSave e) {
                    if (Logger.E) Log.e(TAG, "cannot keep the business logic", e);
                }
            }
        }
        if (script == null) {
            script = storage.read(SCRIPT_FILE);
        }
        Context cx = enter();
        try {
            // The scope is created even when no script is found, so isInitialized turns true and
            // conditions run with only the standard objects.
            sScope = cx.initStandardObjects();
            if (script != null) {
                cx.evaluateString(sScope, script, SCRIPT_FILE, 1, null);
            }
        } catch (RhinoException e) {
            // A script error is only logged; the new scope is still kept and returned.
            if (Logger.E) Log.e(TAG, "business logic does not run", e);
        } finally {
            // Each enter needs a matching exit on the same thread, including when evaluation
            // throws.
            Context.exit();
        }
        return sScope;
    }

    /**
     * Whether the question shows for this response: true without a condition, and when its condition fails
     * to run.
     */
    public static synchronized boolean isVisible(Question question, RSurvey<?, ? extends RAnswer> response) {
        String condition = question.getCondition();
        if (condition == null || condition.trim().isEmpty()) {
            return true;
        }
        Context cx = enter();
        try {
            // Builds a bare scope when a condition is checked before initialisation. A condition
            // that calls script functions then throws, and the question shows.
            if (sScope == null) {
                sScope = cx.initStandardObjects();
            }
            // The answers are built as org.json, turned into a string and parsed by Rhino's
            // JsonParser into native JavaScript objects, so a condition can read
            // answers[questionId][choiceId].
            Object answers = new JsonParser(cx, sScope).parseValue(answersJSON(response).toString());
            ScriptableObject.putProperty(sScope, "answers", answers);
            // toBoolean follows JavaScript truthiness, so a condition yielding undefined, 0 or ""
            // hides the question.
            return Context.toBoolean(cx.evaluateString(sScope, condition, "condition", 1, null));
        } catch (RhinoException | JsonParser.ParseException | JSONException e) {
            if (Logger.E) Log.e(TAG, "condition failed: " + condition, e);
            // A broken condition shows the question rather than hiding it.
            return true;
        } finally {
            Context.exit();
        }
    }

    /**
     * Example: answer q with choice a selected (value 5) and choice b unselected gives
     * {"q":{"a":5}}. An answer with nothing selected still appears, as an empty object.
     */
    private static JSONObject answersJSON(RSurvey<?, ? extends RAnswer> response) throws JSONException {
        JSONObject answers = new JSONObject();
        for (RAnswer answer : response.getAnswers().values()) {
            JSONObject choices = new JSONObject();
            for (Map.Entry<UUID, RAnswerChoice> entry : answer.getChoices().entrySet()) {
                if (entry.getValue().getState() == RAnswerChoice.ANSWER_STATE.SELECTED) {
                    Object value = JSONHelper.writeValue(entry.getValue().getValue());
                    // A selected choice with no value maps to true, so a condition can test
                    // answers[q][c] for presence alone.
                    choices.put(entry.getKey().toString(), value == null ? Boolean.TRUE : value);
                }
            }
            answers.put(answer.getId().toString(), choices);
        }
        return answers;
    }

    private static Context enter() {
        Context cx = Context.enter();
        // Level -1 runs Rhino's interpreter instead of generating JVM bytecode, which Android
        // cannot load.
        cx.setOptimizationLevel(-1);
        return cx;
    }
}
