/*
 * Holds the tokens and user id returned by sign-in. There are no setters or constructor arguments,
 * so only code that writes the fields directly, such as a JSON mapper, fills them.
 */
package com.lannomex.android.bormdm.app.enrollment;

/**
 * Reply of the sign-in calls; any field may be null.
 */
public class AuthenticationResult {

    private String token;
    private String noUserToken;
    private String androidEnterpriseUserToken;
    private String androidEnterpriseUserId;

    public String getToken() {
        return token;
    }

    public String getNoUserToken() {
        return noUserToken;
    }

    public String getAndroidEnterpriseUserToken() {
        return androidEnterpriseUserToken;
    }

    public String getAndroidEnterpriseUserId() {
        return androidEnterpriseUserId;
    }
}
