/*
 * Part of the stand-in hub server (see HubServer): its store. Event content comes from a JSON data file it is
 * given; what the app posts is kept in named collections and served back.
 */
package hub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;

public final class HubStore {

    private final JSONObject data;

    public HubStore(JSONObject data) {
        this.data = data;
    }

    public static HubStore empty() {
        return new HubStore(new JSONObject());
    }

    /** Loads a store from a JSON data file on the class path (e.g. "/hub/event.json"). */
    public static HubStore fromResource(String resource) throws IOException, JSONException {
        try (InputStream in = HubStore.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException("no data file " + resource);
            }
            return new HubStore(new JSONObject(HubServer.read(in)));
        }
    }

    /** The collection under this name, created empty when missing. */
    public synchronized JSONArray collection(String name) {
        JSONArray items = data.optJSONArray(name);
        if (items == null) {
            items = new JSONArray();
            try {
                data.put(name, items);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return items;
    }

    public synchronized void add(String name, JSONObject item) {
        collection(name).put(item);
    }

    /** The first item of the collection whose field has this value, or null. */
    public synchronized JSONObject find(String name, String field, String value) {
        JSONArray items = collection(name);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && value.equals(item.optString(field, null))) {
                return item;
            }
        }
        return null;
    }

    /** The object stored under this key, created empty when missing. */
    public synchronized JSONObject object(String name) {
        JSONObject item = data.optJSONObject(name);
        if (item == null) {
            item = new JSONObject();
            try {
                data.put(name, item);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return item;
    }
}
