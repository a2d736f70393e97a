/*
 * Shares a contact with another attendee and accepts or ignores contact requests received from
 * others. Each path logs an analytics event, records the share direction and a status on the local
 * contact, and passes the contact to the ContactShareSyncHelper singleton for the server side. The
 * helper also fetches all contacts. Failures are written to CCLogger and not rethrown, so callers
 * get no error signal.
 */
package com.pelnenix.bearing.client.contactsharing;

import android.os.AsyncTask;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.IContact;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;

public class ContactSharingHandler {
	
	/**
	 * Saves a contact with a given status on a background thread. An exception from the save is
	 * logged with the contact's oid, name and current status, and the task still ends normally.
	 */
	class SaveTask extends AsyncTask<Void, Void, Void> {
		
		Contact	   newContact;
		Contact.Status contactStatus;
		
		public SaveTask(Contact contact, Contact.Status status) {
			this.newContact = contact;
			this.contactStatus = status;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				this.newContact.saveWithStatus(this.contactStatus);
			} catch (Exception ex) {
				CCLogger.error(String.format(
				                "Error saving contact to database : contact oid: %s, contact name: %s,  status : %s",
				                this.newContact.getOid(),
				                this.newContact.fullNameWithSuffix(),
				                this.newContact.getStatus()));
			}
			return null;
		}
	}
	
	/**
	 * Builds the Contact for the attendee through DTOMapper, then shares it through the private
	 * overload with the attendee as the profile source.
	 */
	public void addContact(Attendee attendee) {
		Contact contact = DTOMapper.getContact(attendee);
		addContact(attendee, contact);
	}
	
	/**
	 * The steps run in order inside one try block, so if the local save throws, no ignore request
	 * reaches the sync helper.
	 */
	public void ignoreContactRequest(Contact contact) {
		try {
			AnalyticsEngine.logContactShare(	 TrackedActionType.EVENT_CONTACT_IGNORED, contact.getOid(), User.getInstance().getOid());
			contact.setSharedOrReceived(Contact.SharedOrReceived.received);
			contact.setUpdatedBy("C");
			contact.saveWithStatus(Contact.Status.ignored);
			ContactShareSyncHelper.getInstance().ignoreShareRequest(contact, ContactShareSyncHelper.IgnoreAsyncDispatchCallback.class);
		} catch (Exception e) {
			CCLogger.error("Could not set pending contact to ignored state");
		}
	}
	
	/**
	 * Accepts a contact request received from another attendee.
	 *
	 * @param contact the received contact
	 */
	public void acceptContactRequest(Contact contact) {
		
		try {
			AnalyticsEngine.logContactShare(	 TrackedActionType.EVENT_CONTACT_ACCEPTED, contact.getOid(), User.getInstance().getOid());
			contact.setSharedOrReceived(Contact.SharedOrReceived.received);
			contact.setUpdatedBy("C");
			contact.saveWithStatus(Contact.Status.accepted);
			ContactShareSyncHelper.getInstance().acceptShareRequest(contact, ContactShareSyncHelper.AcceptAsyncDispatchCallback.class);
		} catch (Exception e) {
			CCLogger.error("Could not set pending contact to accepted state");
		}
	}
	
	/**
	 * Fetches all contacts from the server.
	 * 
	 * @param callback receives the result of the request
	 */
	public void refreshContacts(HttpClientResultCallback callback) {
		ContactShareSyncHelper.getInstance().getAllContacts(callback);
	}
	
	public IContact addContact(String dataType, String contactOid) {
		IContact iContact = null;
		// Only the "attendees" type, in any letter case, is handled. Any other type, or an attendee
		// not stored here, shares nothing and returns null.
		if (dataType.equalsIgnoreCase("attendees")) {
			iContact = Attendee.findFirstByOid(Attendee.class, contactOid);
			if (iContact != null) {
				addContact((Attendee) iContact);
			}
		}
		return iContact;
	}
	
	/**
	 * Does nothing unless the user is authenticated. The status starts as accepted. A PRIVATE
	 * profile gives requested, and PUBLIC or any other visibility keeps accepted.
	 */
	private void addContact(IContact iContact, Contact contact) {
		if (AuthenticationHelper.isAuthenticated()) {
			AnalyticsEngine.logContactShare(TrackedActionType.EVENT_CONTACT_SHARED, User.getInstance().getOid(), contact.getOid());
			Contact.Status status = Contact.Status.accepted;
			if (iContact.getProfileVisibility() == IContact.ProfileVisibility.PUBLIC) {
				status = Contact.Status.accepted;
			} else if (iContact.getProfileVisibility() == IContact.ProfileVisibility.PRIVATE) {
				status = Contact.Status.requested;
			}
			try {
				contact.setSharedOrReceived(Contact.SharedOrReceived.shared);
				SaveTask saveTask = new SaveTask(contact, status);
				// The save runs on the thread pool and the share request is sent without waiting
				// for it, so the two can finish in either order. The catch only sees failures from
				// scheduling or sending, because SaveTask logs its own save errors.
				saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				ContactShareSyncHelper.getInstance().sendShareRequest(iContact, contact);
			} catch (Exception e) {
				CCLogger.error(String.format(
				                "Error saving contact to database : contact oid: %s, contact name: %s,  status : %s",
				                contact.getOid(),
				                contact.fullNameWithSuffix(),
				                contact.getStatus()));
			}
		}
	}
	
	public String getNxUrlForContact(String oid) {
		CompassUriBuilder uriBuilder = new CompassUriBuilder();
		uriBuilder.encodedPath("nx://detail");
		uriBuilder.appendQueryParameter("tableName", "contacts");
		uriBuilder.appendQueryParameter("oid", oid);
		
		return uriBuilder.toString();
	}
}
