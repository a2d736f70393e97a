package com.pelnenix.bearing.client.util.photouploading;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;

/**
 * Hears each stage of a photo upload (PhotoSharingHandler), on the main thread: the hub's answer
 * of a stage that went through, or the error that ended the upload.
 */
public interface PhotoSharingCallback {

    /** The stages of an upload: a spot is reserved, the photo is sent, the upload is finished. */
    enum PhotoSharingStage {RESERVE_SPOT, UPLOAD, FINISH}

    void didFinishRequest(int httpStatus, HttpHeaders httpHeaders, Object response, PhotoSharingStage stage);

    void didFinishWithError(HubError hubError, PhotoSharingStage stage);
}
