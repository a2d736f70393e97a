package com.pelnenix.bearing.client.model;

/**
 * Someone the user can add as a contact; a private profile has to accept the request first.
 */
public interface IContact {

    enum ProfileVisibility {
        PUBLIC,
        PRIVATE
    }

    String getOid();

    /** The visibility of the profile, or null when the hub gave none. */
    ProfileVisibility getProfileVisibility();
}
