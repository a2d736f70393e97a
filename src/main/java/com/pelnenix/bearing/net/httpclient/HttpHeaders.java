package com.pelnenix.bearing.net.httpclient;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpHeaders {

    /** The hub API release this app speaks, sent as the "PelneNix-Release" header. */
    public static final String PELNENIX_RELEASE_VALUE = "3";

    final Map<String, String> values = new LinkedHashMap<>();

    public HttpHeaders() {
    }

    HttpHeaders(Map<String, String> values) {
        if (values != null) {
            this.values.putAll(values);
        }
    }

    public void add(String name, String value) {
        values.put(name, value);
    }
}
