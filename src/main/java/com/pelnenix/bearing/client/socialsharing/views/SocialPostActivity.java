/*
 * Collects the typed message and the photo Uri that SocialPostPhotoFragment reports through
 * onStateChanged. It builds a SharedItem from them and from the entity named in the launching
 * URL's query, then hands it to SocialSharingHandler. The activity sets its result and closes
 * right after starting the share, without waiting for the answer; only a successful answer sends
 * the broadcast. A PermissionManager is made on first use and gets every permission result the
 * activity receives.
 */
package com.pelnenix.bearing.client.socialsharing.views;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler;
import com.pelnenix.bearing.client.socialsharing.models.SharedItem;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.widget.BaseEventToolbarActivity;
import com.pelnenix.util.analytics.TrackedParameterType;

import java.util.Map;

/**
 * A new post of the activity feed (nx://socialpost, about an entity with ?entityTableName=...&entityOid=...): a
 * message and the photo of SocialPostPhotoFragment, shared as a photo or else as a share. The feed hears
 * "com.pelnenix.socialPostShared" once the hub has the post; the result carries "event_oid".
 */
public class SocialPostActivity extends BaseEventToolbarActivity implements
        ManagedPermissionActivity, SocialPostPhotoFragment.StateListener {

    private PermissionManager permissionManager;
    /**
     * The latest photo Uri the fragment reported; it stays null until the fragment reports one,
     * and a post without a photo becomes an entity share.
     */
    private Uri photo;

    @Override
    protected int specifyContentViewId() {
        return R.layout.social_post_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.social_post_title);
        // On recreation the fragment manager restores the fragment itself, so adding it again here
        // would stack a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.social_post_photo_container, new SocialPostPhotoFragment()).commit();
        }
        findViewById(R.id.social_post_submit).setOnClickListener(view -> post());
    }

    @Override
    public void onStateChanged(SocialPostPhotoFragmentViewModel viewModel) {
        photo = viewModel.getUri();
    }

    private void post() {
        String message = ((TextView) findViewById(R.id.social_post_message)).getText().toString().trim();
        // Nothing is sent when the trimmed message is empty and there is no photo; a message of
        // only spaces counts as empty.
        if (message.isEmpty() && photo == null) {
            return;
        }
        Map<String, String> params = NavigatorUrl.parseQueryParameters(getIntent().getDataString());
        SharedItem item = new SharedItem();
        // With a photo, e.g. the message "Great talk" plus a picture, the share is PHOTO and
        // carries both; without one it is ENTITY with just the message.
        item.setShareType(photo != null ? CompassItem.ShareType.PHOTO : CompassItem.ShareType.ENTITY);
        item.setEntityTableName(params.get("entityTableName"));
        item.setEntityOid(params.get("entityOid"));
        item.setMessage(message);
        item.setImagePath(photo);
        new SocialSharingHandler().share(item, new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                // Sent only on success; a failed share reaches didFinishWithError, which does
                // nothing, so the feed is not told.
                LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                        .sendBroadcast(new Intent("com.pelnenix.socialPostShared"));
            }

            @Override
            public void didFinishWithError(HubError error) {
            }
        }, getIntent().getStringExtra(TrackedParameterType.ACTION_CONTEXT.toString()));
        // Runs as soon as the share starts, before the hub answers, so the caller gets RESULT_OK
        // even if the share later fails.
        setResult(Activity.RESULT_OK, new Intent().putExtra("event_oid", Event.getSelectedEventOid()));
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        getPermissionManager().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public PermissionManager getPermissionManager() {
        // Made lazily and then reused, so permission results and callers always reach the same
        // manager.
        if (permissionManager == null) {
            permissionManager = new PermissionManager(this);
        }
        return permissionManager;
    }
}
