package com.zenlavo.pollingsdk.model;

/**
 * An image a respondent gave as an answer, by where it was uploaded.
 */
public class ImageRef {
    private final String url;

    public ImageRef(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

}
