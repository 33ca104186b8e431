package com.lannomex.android.bormdm.app.enrollment;

import com.lannomex.android.bormdm.app.AndroidHelper;

import retrofit.RequestInterceptor;

/**
 * Adds a Bearer token and the app version code to every request.
 */
public class AuthHeaderInterceptor implements RequestInterceptor {

    private final AndroidHelper settings;
    private final boolean useSecondaryToken;

    /**
     * Create new interceptor
     *
     * @param settings          AndroidHelper instance
     * @param useSecondaryToken true if temporary token should be used
     */
    public AuthHeaderInterceptor(AndroidHelper settings, boolean useSecondaryToken) {

        this.settings = settings;
        this.useSecondaryToken = useSecondaryToken;
    }

    @Override
    public void intercept(RequestFacade request) {

        String token = getToken();

        // A null token or the literal "-" sends the request without Authorization. The version
        // header below is still added.
        if (token != null && !token.equals("-")) {
            addAuthHeader(request, token);
        }

        addVersionHeader(request);
    }

    /**
     * Returns the proper token from preferences
     *
     * @return the token string
     */
    String getToken() {

        // Package-private so a subclass can supply a fixed token.
        return useSecondaryToken ? settings.getTempJwtToken() : settings.getJwtToken();
    }

    /**
     * Add version header to request
     *
     * @param request request facade
     */
    private void addVersionHeader(RequestFacade request) {

        request.addHeader("v", String.valueOf(settings.getVersionCode()));
    }

    /**
     * Add authorization header to request
     *
     * @param request request facade
     * @param token   jwt access token
     */
    private void addAuthHeader(RequestFacade request, String token) {

        request.addHeader("Authorization", "Bearer " + token);
    }
}
