/*
 * Carries the credentials, the device udid and the ownership flag for a sign-in. Every field is
 * final and set once by the constructor, with no checks, so a null argument is stored and sent as
 * given.
 */
package com.lannomex.android.bormdm.app.enrollment;

import com.lannomex.android.bormdm.app.SerializableModel;

/**
 * Body of POST /auth/signin.
 */
public class AuthenticationRequest extends SerializableModel {

    private final String username;
    private final String password;
    private final String udid;
    private final boolean corporateOwned;

    public AuthenticationRequest(String username, String password, String udid, boolean corporateOwned) {
        this.username = username;
        this.password = password;
        this.udid = udid;
        this.corporateOwned = corporateOwned;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Leaves the password out of logs.
     */
    @Override
    public String toString() {
        // Builds the text field by field rather than from the whole object, so a field added later
        // does not appear in logs unless it is listed here.
        return "AuthenticationRequest{username=" + username + ", udid=" + udid
                + ", corporateOwned=" + corporateOwned + "}";
    }
}
