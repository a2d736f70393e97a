package com.pelnenix.bearing.client.socialsharing.handlers;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.CompassItemKt;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.Organization;
import com.pelnenix.bearing.client.model.Person;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.socialsharing.models.SharedItem;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.zenlavo.oss.android.util.ThreadUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialSharingHandler {
    private static final String TAG = SocialSharingHandler.class.getSimpleName();

    private final CheckinHubHandler checkinHandler;
    private final PhotoSharingHubHandler photoHandler;

    /**
     * Written by onSave on a background thread and read by CompassItemCreateResultCallback. One
     * instance holds the value from the most recent create, and shareFinished broadcasts only when
     * it is true.
     */
    private boolean photoSaved;

    public SocialSharingHandler(){
        checkinHandler = new CheckinHubHandler();
        photoHandler = new PhotoSharingHubHandler();
        photoSaved = false;

    }

    /**
     *@param sharedItem a shared item
     */
    public void share(SharedItem sharedItem) {
        share(sharedItem, null);
    }

    /**
     *@param sharedItem a shared item
     */
    public boolean share(SharedItem sharedItem, HttpClientResultCallback delegate) {
        return share(sharedItem, delegate, null);

    }

    /**
     * Returns false only for a null item. True means the save task was queued, not that saving or
     * uploading succeeded. The delegate sees request results only for PHOTO creates (through the
     * wrapper) and ENTITY creates (directly).
     */
    public boolean share(SharedItem sharedItem, HttpClientResultCallback delegate, String actionContextLogValue) {
        if (sharedItem == null) {
            return false;
        }

        CompassItem compassItem = getCompassItem(sharedItem);

        // THREAD_POOL_EXECUTOR lets several saves run in parallel instead of queuing on
        // AsyncTask's serial executor.
        new SaveTask(compassItem, delegate, actionContextLogValue).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return true;
    }

    /**
     * The shared item's oid is copied as well, so an item that already has one later takes
     * onSave's update path rather than the create path.
     */
    private CompassItem getCompassItem(SharedItem sharedItem) {
        if (sharedItem == null) {
            return null;
        }
        List<String> enabledSocialNetworks = sharedItem.getSocialNetworkSelection().getEnabledSocialNetworks();

        CompassItem compassItem = new CompassItem();
        compassItem.setOid(sharedItem.getOid());
        compassItem.setEntityRecordOid(sharedItem.getEntityOid());
        compassItem.setEntityTableName(sharedItem.getEntityTableName());
        compassItem.setShareType(sharedItem.getShareType());
        compassItem.setCreatedAt(sharedItem.getDateTaken());
        compassItem.setMessage(sharedItem.getMessage());
        compassItem.setSocialNetworks(enabledSocialNetworks);

        Uri imagePath = sharedItem.getImagePath();
        // Only photos that have an image path are marked as a photo attachment waiting to upload.
        // The extra Asset row is written only when both the entity oid and the table name are
        // present.
        if (sharedItem.getShareType() == CompassItem.ShareType.PHOTO && imagePath != null) {
            if (sharedItem.getEntityOid() != null && sharedItem.getEntityTableName() != null) {
                saveImageToAssetList(sharedItem);
            }

            compassItem.setAttachmentPath(sharedItem.getImagePath().toString());
            compassItem.setAttachmentType(CompassItem.AttachmentType.PHOTO);
            compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.WAITING_TO_UPLOAD);

        }
        return compassItem;
    }

    /**
     *@param compassItem a compass item
     */
    private void onSave(final CompassItem compassItem, HttpClientResultCallback clientResultCallback, String actionContextLogValue) {
        if (compassItem == null) {
            return;
        }

        // A null or empty oid means the item was never created on the server, which selects the
        // create branch below.
        final boolean creating = TextUtils.isEmpty(compassItem.getOid());
        final CompassItemCreateResultCallback resultCallback;

        // A failed local save is only logged. Control still continues to the offline check and the
        // hub handlers.
        try {
            compassItem.setUpdatedBy("C");
            compassItem.save();
        } catch (Exception ex) {
            CCLogger.error(TAG, "onSave", String.format("Error saving compass item to database. compassItem = %s. Error message = %s", compassItem, ex.getLocalizedMessage()), ex);
        }

        // The lowercased share type is the key under which the create callback reads the item from
        // a JSON reply for non-photo types.
        String shareType = compassItem.getShareType().toLowerCase(Locale.US);

        // The toast only warns the user; the item is still passed to the handlers below.
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            showOfflineToast(compassItem);
        }

        if (creating) {
            resultCallback = new CompassItemCreateResultCallback(compassItem, shareType, clientResultCallback);
            // Reset on every create so that only a photo create leaves the flag set for
            // shareFinished.
            photoSaved = false;
            switch (CompassItem.ShareType.valueOf(compassItem.getShareType())) {
                case NOTE:
                    NotesSharingHubHandler.add(compassItem);
                    break;

                case CHECKIN:
                    checkinHandler.add(compassItem, null);
                    break;

                case PHOTO:
                    photoSaved = true;
                    photoHandler.add(compassItem, resultCallback, actionContextLogValue);
                    break;

                case ENTITY:
                    // ENTITY gets the caller's callback directly rather than the wrapper. Its
                    // analytics are logged immediately, before any reply arrives.
                    SharesHubHandlerKt.add(compassItem, clientResultCallback);
                    logTextSocialShareMetrics(compassItem, actionContextLogValue);
                    break;
            }

        } else {
            // Update replies are not passed on to the caller's callback. Success is ignored, and
            // only an error response has an effect.
            HttpClientResultCallback callback = new HttpClientResultCallback() {
                @Override
                public void didStartRequest() {
                }

                @Override
                public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {

                }

                @Override
                public void didFinishWithError(HubError e) {
                    CCLogger.error(String.format("%s.handleError Exception occurred while parsing JSON result : %s", TAG, (e != null) ? e.getMessage() : "null"));
                    if (e != null) {
                        switch (e.getStatusCode()) {
                            case ITEM_NOT_FOUND:
                                // Item is no longer on the server, remove it from the database
                                compassItem.delete();
                                break;
                        }
                    }
                }
            };

            // Only NOTE and PHOTO have an update path. Other share types with an existing oid are
            // saved locally and get no server update.
            switch (CompassItem.ShareType.valueOf(compassItem.getShareType())) {
                case NOTE:
                    NotesSharingHubHandler.update(compassItem);
                    break;

                case PHOTO:
                    photoHandler.update(compassItem, callback);
                    break;
            }
        }
    }

    /**
     * Network names are lowercased with Locale.US, so ["Twitter"] becomes ["twitter"]. The NETWORK
     * key is left out when no network was selected. getSocialNetworks() must not return null here.
     */
    private void logTextSocialShareMetrics(CompassItem compassItem, String sharedFrom) {
        TrackedParameterMap map = new TrackedParameterMap();
        map.put(TrackedParameterType.ACTION, TrackedParameterValue.EVENT_SOCIAL_ACTION_SHARE);
        final List<String> socialNetworks = compassItem.getSocialNetworks();
        if (!socialNetworks.isEmpty()) {
            final List<String> lowercasedSocialNetworks = new ArrayList<>(socialNetworks.size());
            for (String network : socialNetworks) {
                lowercasedSocialNetworks.add(network.toLowerCase(Locale.US));
            }
            map.put(TrackedParameterType.NETWORK, lowercasedSocialNetworks);
        }
        map.put(TrackedParameterType.ENTITY_RECORD_OID, compassItem.getEntityRecordOid());
        map.put(TrackedParameterType.ENTITY_TABLE_NAME, compassItem.getEntityTableName());
        map.put(TrackedParameterType.ACTION_CONTEXT, sharedFrom);
        AnalyticsEngine.logAction(TrackedActionType.EVENT_SOCIAL_ACTION, map);
    }
/*-------------------------------Supplementary and Helper Methods------------------------------------ */

    public static void showOfflineToast(CompassItem compassItem) {
        // Notes and photos get their own offline messages and every other type gets a generic one.
        // The toast is posted to the main thread after 100 ms because callers such as onSave run
        // on a background thread.
        final int messageId;
        switch (CompassItem.ShareType.valueOf(compassItem.getShareType())) {
            case NOTE:
                messageId = R.string.my_notes_offline_save_note_message;
                break;

            case PHOTO:
                messageId = R.string.sharing_photo_no_connection;
                break;

            default:
                messageId = R.string.sharing_item_no_connection;
                break;
        }

        ThreadUtil.runOnMainThreadDelayed(() -> Toast.makeText(ApplicationDelegate.getContext(), messageId, Toast.LENGTH_SHORT).show(), 100);
    }

    /**
     * Records the photo as an IMAGE_GALLERY asset, using the local URI string as both path and
     * URL. A failed save is logged and sharing continues.
     */
    private void saveImageToAssetList(SharedItem sharedItem) {
        Uri imagePath = sharedItem.getImagePath();
        if (imagePath != null) {
            final Asset imageAsset = new Asset();
            imageAsset.setEntityRecordOid(sharedItem.getEntityOid());
            imageAsset.setEntityTableName(sharedItem.getEntityTableName());
            imageAsset.setAssetPath(imagePath.toString());
            imageAsset.setAssetUrl(imagePath.toString());
            imageAsset.setAssetType("IMAGE_GALLERY");
            imageAsset.setCreatedAt(sharedItem.getDateTaken());

            try {
                imageAsset.save();
            } catch (Exception e) {
                CCLogger.error("Unable to save image entry to asset table");
            }
        }
    }



    /**
     * Carries onSave's arguments onto a background thread. As an inner class it calls onSave on
     * the owning handler, so it also updates that handler's photoSaved flag.
     */
    class SaveTask extends AsyncTask<Void, Void, Void> {

        private CompassItem compassItem;
        private HttpClientResultCallback delegate;
        private String metricsContext;

        private SaveTask(CompassItem compassItem, HttpClientResultCallback delegate, String metricsContext) {
            this.compassItem = compassItem;
            this.delegate = delegate;
            this.metricsContext = metricsContext;
        }

        @Override
        protected Void doInBackground(Void... params) {
            SocialSharingHandler.this.onSave(compassItem, delegate, metricsContext);
            return null;
        }
    }


    /**
     * Callback used for photo creates. It passes start, finish and error events on to the caller's
     * delegate when one is given.
     */
    private class CompassItemCreateResultCallback implements HttpClientResultCallback {
        private final CompassItem compassItem;
        private final String objectName;
        private HttpClientResultCallback delegate;

        public CompassItemCreateResultCallback(CompassItem compassItem, String objectName, HttpClientResultCallback delegate) {
            this.compassItem = compassItem;
            this.objectName = objectName;
            this.delegate = delegate;
        }

        @Override
        public void didStartRequest() {
            if (delegate != null) {
                delegate.didStartRequest();
            }
        }

        @Override
        public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
            // The delegate receives a Boolean rather than the raw result. The value is true when
            // the result is not a JSONObject or when processing it succeeded, and false only when
            // parsing threw.
            boolean continueProcessing = true;

            if (result instanceof JSONObject) {
                continueProcessing = false;

                try {
                    // A PHOTO reply only triggers the finish broadcast. Other types read the item
                    // from the JSON object named by objectName and merge it into the local
                    // CompassItem.
                    switch (CompassItem.ShareType.valueOf(compassItem.getShareType())) {
                        case PHOTO:
                            shareFinished();
                            break;
                        default:
                            JSONObject compassItemJSONObject = ((JSONObject) result).getJSONObject(objectName);
                            CompassItemKt.update(compassItem, compassItemJSONObject);
                            break;
                    }

                    // Reached only when the switch completes without an exception.
                    continueProcessing = true;
                } catch (JSONException | ParseException ex) {
                    CCLogger.error(String.format("%s.didFinishPostRequest Exception occured while parsing JSON result : %s", TAG, ex.getMessage()));
                }
            }
            if (delegate != null) {
                delegate.didFinishRequest(statusCode, headers, continueProcessing);
            }
        }

        /**
         * Sends the local "shareFinished" broadcast only when the latest create was a photo. It is
         * called after a successful photo reply and after every error.
         */
        private void shareFinished() {
            if (photoSaved) {
                Intent shareFinishedIntent = new Intent("com.pelnenix.photo.shareFinished");
                LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(shareFinishedIntent);
            }
        }

        @Override
        public void didFinishWithError(HubError e) {
            CCLogger.error(String.format("%s.handleError Exception occurred while parsing JSON result : %s", TAG, (e != null) ? e.getMessage() : "null"));

            // Both listed status codes are deliberately ignored. Every error, including a null
            // one, still ends with the finish broadcast and the delegate notification.
            if (e != null) {
                switch (e.getStatusCode()) {
                    case FAILED:
                        //Intentionally doing nothing
                        break;
                    case FAILED_VALIDATION:
                        //Intentionally doing nothing
                        break;
                }
            }

            shareFinished();

            if (delegate != null) {
                delegate.didFinishWithError(e);
            }
        }
    }

    /**
     * True when the selected event turns sharing off, or when the current user is blocked from
     * that event.
     */
    public static boolean isSharingDisabledOrUserBlocked() {
        return isSharingDisabled() || User.getInstance().isBlockedFromEvent(Event.getSelectedEventOid());
    }

    public static boolean isSharingDisabled() {
        Event event = Event.getSelectedEvent();
        // With no selected event, sharing counts as enabled. It is disabled only when both the
        // external and the internal sharing features are off.
        return event != null && !event.featureEnabled(Event.Feature.EXTERNAL_SHARING) && !event.featureEnabled(Event.Feature.INTERNAL_SHARING);
    }

    /**
     * Compares the table name case-insensitively with the plural table name or the model's simple
     * class name, e.g. "people" or "Person", then loads the entity by oid and returns its display
     * name. When the entity is missing, activities, organizations and locations fall back to a
     * type label, while people, attendees and contacts return "". Unknown tables and null
     * arguments also give "".
     */
    public static String getSharedItemName(String entityTableName, String entityOid) {

        String sharedItemName = "";

        if (entityTableName != null && entityOid != null) {
            if ("activities".equalsIgnoreCase(entityTableName) || entityTableName.equalsIgnoreCase("Activity")) {
                Session session = SyncObject.findFirstByOid(Session.class, entityOid);
                sharedItemName = session != null? session.getName() : "Activity";
            }
            else if ("organizations".equalsIgnoreCase(entityTableName) || entityTableName.equalsIgnoreCase(Organization.class.getSimpleName())) {
                Organization organization = SyncObject.findFirstByOid(Organization.class, entityOid);
                sharedItemName = organization != null? organization.getOrganizationName(): Organization.class.getSimpleName();
            }
            else if ("locations".equalsIgnoreCase(entityTableName) || entityTableName.equalsIgnoreCase(Location.class.getSimpleName())) {
                Location location = SyncObject.findFirstByOid(Location.class, entityOid);
                sharedItemName = location != null? location.getName() : Location.class.getSimpleName();
            }
            else if ("people".equalsIgnoreCase(entityTableName) || entityTableName.equalsIgnoreCase(Person.class.getSimpleName())) {
                Person person = SyncObject.findFirstByOid(Person.class, entityOid);
                sharedItemName = person != null? person.displayName() : "";
            }
            else if ("attendees".equalsIgnoreCase(entityTableName) || entityTableName.equalsIgnoreCase(Attendee.class.getSimpleName())) {
                Attendee attendee = SyncObject.findFirstByOid(Attendee.class, entityOid);
                if (attendee == null) {
                    // An attendee may also be referenced by its messaging id, so a failed oid
                    // lookup is retried on the messaging_id field.
                    attendee = SyncObject.findFirstByField(Attendee.class, "messaging_id", entityOid);
                }
                sharedItemName = attendee != null? attendee.fullNameWithSuffix(): "";
            }
            else if ("contacts".equalsIgnoreCase(entityTableName) || entityTableName.equalsIgnoreCase(Contact.class.getSimpleName())) {
                Contact contact = SyncObject.findFirstByOid(Contact.class, entityOid);
                sharedItemName = contact != null? contact.fullNameWithSuffix(): "";
            }
        }
        return sharedItemName;
    }

    public static String getNxUrlForNote(String noteOid) {
        String nxUrlString = null;
        if (noteOid != null) {
            CompassUriBuilder nxUrl = new CompassUriBuilder();
            nxUrl.encodedPath("nx://notesDetail");
            nxUrl.appendQueryParameter("oid", noteOid);
            nxUrlString = nxUrl.toString();
        }
        return nxUrlString;
    }

    public static String getNxUrlForContext(String entityTableName, String entityOid) {
        String nxUrlString = null;
        if (entityTableName != null && entityOid != null) {
            CompassUriBuilder nxUrl = new CompassUriBuilder();
            nxUrl.encodedPath("nx://detail");
            nxUrl.appendQueryParameter("tableName", entityTableName);
            nxUrl.appendQueryParameter("oid", entityOid);
            nxUrlString = nxUrl.toString();
        }
        return nxUrlString;
    }

    /**
     * For example, a "hashtags" setting of "#conf" and the text "Hello" give "#conf Hello". With
     * no setting, the text is returned unchanged.
     */
    public String getEventTextToShare(String stringToShare) {
        String eventHashtag = EventSetting.settingValueForName("hashtags");
        if(!TextUtils.isEmpty(eventHashtag)) {
            eventHashtag += " ";
        } else {
            eventHashtag = "";
        }
        // The event hashtag (if it exists) appears first at the start of the shared text.
        return  eventHashtag + stringToShare;
    }

    /**
     * Passes the hashtag-prefixed text and the analytics context to IntentBuilder, which builds
     * the app chooser intent.
     */
    public Intent getAppChooserShareIntent(String appChooserTitle, String appChooserIntentStringToShare, Map<String, String> gaEventContext) {
        return new IntentBuilder().buildAppChooserIntent(appChooserTitle, getEventTextToShare(appChooserIntentStringToShare), gaEventContext);
    }
}
