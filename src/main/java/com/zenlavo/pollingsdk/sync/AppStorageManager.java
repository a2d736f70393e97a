/*
 * Maps each kind of SDK data to a relative path in Storage: the group under groups/, surveys under
 * surveys/, images under images/, and each response under responses/ as a pair of files. The
 * .r.json file holds the response and the .n.json file holds its network state. Both files of a
 * response share the name built by path, so getResponseKeys can rebuild every key from the .r.json
 * names alone. The group, server and Storage are fixed at construction; setContext only points
 * Storage at a new Android context.
 */
package com.zenlavo.pollingsdk.sync;

import android.content.Context;

import com.zenlavo.pollingsdk.exception.FailedToSave;
import com.zenlavo.pollingsdk.init.SurveyGroup;
import com.zenlavo.pollingsdk.sync.model.ResponseInstanceKey;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * What the SDK keeps for a survey group of a survey server: the group, its surveys and images, and the
 * responses with their network state. A response file is named by its key: survey id, token and context,
 * each URL-encoded, joined by '~' ("!" stands for null).
 */
public class AppStorageManager implements StorageManager {
    private static final String RESPONSES = "responses/";
    private static final String R_SUFFIX = ".r.json";
    private static final String N_SUFFIX = ".n.json";

    private final Storage storage;
    private final SurveyGroup surveyGroup;
    private final URL server;

    public AppStorageManager(Storage storage, SurveyGroup surveyGroup, URL server) {
        this.storage = storage;
        this.surveyGroup = surveyGroup;
        this.server = server;
    }

    /** A group with the survey ids stored for it, if any. */
    public static SurveyGroup loadSurveyGroup(Storage storage, String groupId) {
        SurveyGroup group = new SurveyGroup(groupId);
        group.setFromJSON(storage.read(groupPath(groupId)));
        return group;
    }

    private static String groupPath(String groupId) {
        // Encoding keeps '/' and other special characters in the id from making sub-folders; a
        // null id becomes "!".
        return "groups/" + encode(groupId) + ".json";
    }

    public SurveyGroup getSurveyGroup() {
        return surveyGroup;
    }

    public URL getServer() {
        return server;
    }

    public void storeSurveyGroup(String json) throws FailedToSave {
        storage.write(groupPath(surveyGroup.getId()), json);
    }

    public String getSurvey(Long surveyId) {
        return storage.read("surveys/" + surveyId + ".json");
    }

    public void storeSurvey(Long surveyId, String json) throws FailedToSave {
        storage.write("surveys/" + surveyId + ".json", json);
    }

    public File getImageFile(String path) {
        return storage.file("images/" + path);
    }

    public void addSyncStorageIfNeeded(ResponseInstanceKey key) throws FailedToSave {
        // Makes sure that responses/ exists; one folder serves every key.
        storage.mkdirs(storage.file(RESPONSES));
    }

    @Override
    public Collection<ResponseInstanceKey> getResponseKeys() {
        List<ResponseInstanceKey> keys = new ArrayList<ResponseInstanceKey>();
        // Only .r.json names give keys, so a response that has only a network-state file is not
        // listed.
        for (String name : storage.list(RESPONSES)) {
            if (name.endsWith(R_SUFFIX)) {
                // With limit -1, split keeps empty trailing fields, so an empty context, encoded
                // as "", still yields three parts. Example: "42~ab+c~!.r.json" gives survey 42,
                // token "ab c" and a null context.
                String[] parts = name.substring(0, name.length() - R_SUFFIX.length()).split("~", -1);
                keys.add(new ResponseInstanceKey(Long.valueOf(parts[0]), decode(parts[1]), decode(parts[2])));
            }
        }
        return keys;
    }

    @Override
    public String getRSurvey(ResponseInstanceKey key) {
        return storage.read(path(key, R_SUFFIX));
    }

    @Override
    public String getNSurvey(ResponseInstanceKey key) {
        return storage.read(path(key, N_SUFFIX));
    }

    @Override
    public long getRSurveyLastModified(ResponseInstanceKey key) {
        return storage.lastModified(path(key, R_SUFFIX));
    }

    @Override
    public long getNSurveyLastModified(ResponseInstanceKey key) {
        return storage.lastModified(path(key, N_SUFFIX));
    }

    public void storeRSurvey(ResponseInstanceKey key, String json) throws FailedToSave {
        storage.write(path(key, R_SUFFIX), json);
    }

    @Override
    public void storeNSurvey(ResponseInstanceKey key, String json) throws FailedToSave {
        storage.write(path(key, N_SUFFIX), json);
    }

    @Override
    public void setContext(Context context) {
        storage.setContext(context);
    }

    private static String path(ResponseInstanceKey key, String suffix) {
        // URLEncoder turns '~' into %7E and '!' into %21, so neither appears raw inside a field,
        // and both the '~' separators and the "!" null marker stay unambiguous.
        return RESPONSES + key.getSurveyId() + "~" + encode(key.getRat()) + "~" + encode(key.getContext()) + suffix;
    }

    private static String encode(String text) {
        try {
            return text == null ? "!" : URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String text) {
        try {
            // Reverses encode, mapping "!" back to null and '+' back to a space.
            return "!".equals(text) ? null : URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
