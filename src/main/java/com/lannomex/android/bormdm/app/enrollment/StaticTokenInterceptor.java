package com.lannomex.android.bormdm.app.enrollment;

import com.lannomex.android.bormdm.app.AndroidHelper;

/**
 * Extension of the AuthHeaderInterceptor, which always uses the given token
 */
public class StaticTokenInterceptor extends AuthHeaderInterceptor {

    private final String token;

    public StaticTokenInterceptor(AndroidHelper settings, String token) {
        // The flag has no effect here because getToken is overridden. A null token or "-" still
        // skips the header.
        super(settings, false);

        this.token = token;
    }

    @Override
    String getToken() {
        return token;
    }

}
