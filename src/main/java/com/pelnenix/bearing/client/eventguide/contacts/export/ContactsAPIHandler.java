package com.pelnenix.bearing.client.eventguide.contacts.export;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes a contact into the device's address book (ContactsContract): a raw contact of the chosen
 * account, its source id the contact's oid, with the contact's name and e-mail.
 */
public class ContactsAPIHandler {
    private static final String TAG = ContactsAPIHandler.class.getSimpleName();

    public Account[] getAccounts() {
        return AccountManager.get(ApplicationDelegate.getContext()).getAccounts();
    }

    /** The ids of the account's raw contacts that an earlier export of the contact made. */
    public List<String> getDuplicateContacts(Context context, Account account, String contactOid) {
        List<String> ids = new ArrayList<>();
        String selection = (account == null ? RawContacts.ACCOUNT_NAME + " IS NULL AND " + RawContacts.ACCOUNT_TYPE + " IS NULL"
                : RawContacts.ACCOUNT_NAME + " = ? AND " + RawContacts.ACCOUNT_TYPE + " = ?")
                + " AND " + RawContacts.SOURCE_ID + " = ? AND " + RawContacts.DELETED + " = 0";
        String[] args = account == null ? new String[]{contactOid} : new String[]{account.name, account.type, contactOid};
        try (Cursor cursor = context.getContentResolver().query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID},
                selection, args, null)) {
            while (cursor != null && cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        }
        return ids;
    }

    /** The provider's results of the export, or null when the contact is unknown or the write failed. */
    public List<Object> exportContacts(Context context, Account account, String contactOid) {
        Contact contact = SyncObject.findFirstByOid(Contact.class, contactOid);
        if (contact == null) {
            return null;
        }
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, account == null ? null : account.type)
                .withValue(RawContacts.ACCOUNT_NAME, account == null ? null : account.name)
                .withValue(RawContacts.SOURCE_ID, contactOid).build());
        operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.GIVEN_NAME, contact.getAsString("first_name"))
                .withValue(StructuredName.FAMILY_NAME, contact.getAsString("last_name"))
                .withValue(StructuredName.SUFFIX, contact.getAsString("suffix")).build());
        if (!TextUtils.isEmpty(contact.getAsString("email"))) {
            operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, contact.getAsString("email"))
                    .withValue(Email.TYPE, Email.TYPE_WORK).build());
        }
        try {
            return new ArrayList<>(Arrays.asList((Object[]) context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations)));
        } catch (Exception e) {
            CCLogger.error(TAG, "exportContacts", "contact " + contactOid + " not exported", e);
            return null;
        }
    }
}
