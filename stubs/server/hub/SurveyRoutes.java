/*
 * Part of the stand-in hub server (see HubServer): stands in for the survey server of the polling SDK
 * (com.zenlavo.pollingsdk), mounted under /polling. Survey groups, surveys and the business-logic script come
 * from the data file (collections polling_groups, polling_surveys; object polling.logic). Answer sets, answers
 * and reports the SDK sends are kept (polling_answersets, polling_answers, polling_reports); results are
 * counted from the kept answers. Answers to a survey that is missing or not ACTIVATED, to a question it lacks
 * or with a choice the question lacks are refused. The images the surveys name (background, question headers,
 * choices) are served as binary under /polling/{path}, each from the file the data file gives for its path
 * (collection polling_images: path, file).
 */
package hub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;

final class SurveyRoutes {

    private SurveyRoutes() {
    }

    static void register(HubServer hub) {
        HubStore store = hub.store();
        hub.route("GET", "/polling/groups/{group}", r -> found(store.find("polling_groups", "id", r.params.get("group"))));
        hub.route("GET", "/polling/surveys/{survey}", r -> found(survey(store, r)));
        hub.route("GET", "/polling/logic", r -> {
            String logic = store.object("polling").optString("logic", null);
            return logic == null ? missing() : new HubServer.Response(200, "application/javascript", logic);
        });
        hub.route("PUT", "/polling/surveys/{survey}/answerset", r -> {
            HubServer.Response refused = refuse(survey(store, r));
            if (refused != null) {
                return refused;
            }
            JSONObject set = new JSONObject(r.body);
            keep(store, "polling_answersets", respondent(r).put("metaData", set.optJSONObject("metaData")), "survey", "context", "token");
            return ok();
        });
        hub.route("PUT", "/polling/surveys/{survey}/answerset/answers/{answer}", r -> {
            JSONObject survey = survey(store, r);
            HubServer.Response refused = refuse(survey);
            if (refused != null) {
                return refused;
            }
            JSONObject question = byId(survey.getJSONArray("questions"), r.params.get("answer"));
            if (question == null) {
                return missing();
            }
            JSONArray choices = new JSONObject(r.body).getJSONArray("answerChoices");
            for (int i = 0; i < choices.length(); i++) {
                if (byId(question.getJSONArray("choices"), choices.getJSONObject(i).getString("choiceId")) == null) {
                    return HubServer.Response.json(400, new JSONObject().put("error", "no such choice"));
                }
            }
            keep(store, "polling_answers", respondent(r).put("question", r.params.get("answer")).put("answerChoices", choices),
                    "survey", "context", "token", "question");
            return ok();
        });
        hub.route("GET", "/polling/surveys/{survey}/results", r -> {
            JSONObject results = new JSONObject();
            JSONArray answers = store.collection("polling_answers");
            for (int i = 0; i < answers.length(); i++) {
                JSONObject answer = answers.getJSONObject(i);
                if (answer.getString("survey").equals(r.params.get("survey"))) {
                    JSONObject counts = results.optJSONObject(answer.getString("question"));
                    if (counts == null) {
                        results.put(answer.getString("question"), counts = new JSONObject());
                    }
                    JSONArray choices = answer.getJSONArray("answerChoices");
                    for (int j = 0; j < choices.length(); j++) {
                        String choice = choices.getJSONObject(j).getString("choiceId");
                        counts.put(choice, counts.optInt(choice) + 1);
                    }
                }
            }
            return HubServer.Response.json(results);
        });
        hub.route("POST", "/polling/reports", r -> {
            store.add("polling_reports", new JSONObject(r.body).putOpt("token", r.header("X-Respondent-Token")));
            return ok();
        });
        JSONArray images = store.collection("polling_images");
        for (int i = 0; i < images.length(); i++) {
            String path = images.optJSONObject(i).optString("path");
            String file = images.optJSONObject(i).optString("file");
            hub.route("GET", "/polling/" + path, r -> new HubServer.Response(URLConnection.guessContentTypeFromName(path),
                    Files.readAllBytes(Paths.get(file))));
        }
    }

    private static JSONObject survey(HubStore store, HubServer.Request r) {
        return store.find("polling_surveys", "surveyId", r.params.get("survey"));
    }

    private static HubServer.Response refuse(JSONObject survey) throws JSONException {
        if (survey == null) {
            return missing();
        }
        return "ACTIVATED".equals(survey.optString("status")) ? null
                : HubServer.Response.json(403, new JSONObject().put("error", "survey not active"));
    }

    private static JSONObject respondent(HubServer.Request r) throws JSONException {
        return new JSONObject().put("survey", r.params.get("survey")).put("context", r.query.getOrDefault("context", ""))
                .put("token", r.header("X-Respondent-Token") == null ? "" : r.header("X-Respondent-Token"));
    }

    /** Adds the item, replacing one that has the same values in the given fields. */
    private static void keep(HubStore store, String name, JSONObject item, String... fields) {
        synchronized (store) {
            JSONArray items = store.collection(name);
            for (int i = 0; i < items.length(); i++) {
                boolean same = true;
                for (String field : fields) {
                    same &= item.optString(field).equals(items.optJSONObject(i).optString(field));
                }
                if (same) {
                    items.remove(i);
                    break;
                }
            }
            items.put(item);
        }
    }

    private static JSONObject byId(JSONArray items, String id) {
        for (int i = 0; i < items.length(); i++) {
            if (id.equals(items.optJSONObject(i).optString("id"))) {
                return items.optJSONObject(i);
            }
        }
        return null;
    }

    private static HubServer.Response found(JSONObject item) {
        return item == null ? missing() : HubServer.Response.json(item);
    }

    private static HubServer.Response missing() {
        return new HubServer.Response(404, "text/plain", "not found");
    }

    private static HubServer.Response ok() throws JSONException {
        return HubServer.Response.json(new JSONObject().put("ok", true));
    }
}
