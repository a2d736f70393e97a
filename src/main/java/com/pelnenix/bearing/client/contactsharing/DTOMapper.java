package com.pelnenix.bearing.client.contactsharing;

import android.text.TextUtils;

import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Contact;

/**
 * Makes the contact an attendee becomes: its oid is the attendee's contact_id (the attendee's own
 * oid when it has none), with the attendee's names.
 */
public class DTOMapper {

    public static Contact getContact(Attendee attendee) {
        Contact contact = new Contact();
        String contactId = attendee.getAsString("contact_id");
        contact.setOid(TextUtils.isEmpty(contactId) ? attendee.getOid() : contactId);
        for (String key : new String[]{"first_name", "last_name", "suffix"}) {
            contact.put(key, attendee.getAsString(key));
        }
        return contact;
    }
}
