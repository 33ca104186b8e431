/*
 * Wraps the EnrollmentApi REST calls used to sign a device in, enroll it, update its push and Play
 * identifiers, fetch settings and log out. Each public call first builds an EnrollmentApi through
 * initAuthApi or initQrAuthApi, which needs AppUtils.getServerUrl to return a URL; with none, the
 * call logs and returns without a request. Calls that take a Callback run asynchronously; the
 * others block and either throw RetrofitError or catch it. Sign-in results are written to
 * PrefManager, and later calls read them back, such as the Android Enterprise user id sent with
 * enroll.
 */
package com.lannomex.android.bormdm.app.enrollment;

import android.content.Context;
import android.text.TextUtils;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.IOUtil;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.RestResult;
import com.lannomex.android.bormdm.app.crypto.HttpClientFactory;
import com.lannomex.android.bormdm.app.pushmessage.handlers.UnenrollHandler;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EnrollmentClient2 {

    private static final String TAG = "EnrollmentClient";

    /**
     * Rebuilt by each initAuthApi call, using the header mode for that call.
     */
    private EnrollmentApi authApi;
    /**
     * Built by initQrAuthApi with a StaticTokenInterceptor for the given JWT.
     */
    private EnrollmentApi qrAuthApi;
    private RestAdapter restAdapter = null;
    private final Context context;
    private PrefManager prefs;
    /**
     * Created on the first device-removed response and reused afterwards.
     */
    private UnenrollHandler unenrollHandler;

    public EnrollmentClient2(Context context) {
        this.context = context;
        this.prefs = new PrefManager(context);
    }

    public EnrollmentClient2(Context context, PrefManager p) {
        this.context = context;
        this.prefs = p;
    }

    /**
     * Asynchronous: the callback receives the server's answer. The request combines device data,
     * the Android Enterprise user id saved by storeEnterpriseTokens, and isCorporate, which is
     * true on a supported device or inside a work profile. The serial number field carries the
     * Android id.
     */
    public void enroll(String user, Callback<RestResult> callback,
                       String deviceInfoJson, String deviceKey) {
        if (!initAuthApi(false)) {
            AppLogger.error(TAG, "Server url is not set before enroll!");
            return;
        }

        AndroidHelper deviceInfo = new AndroidHelper(context);

        String model = AppUtils.getDeviceModel(context);
        String manufacturer = AppUtils.getManufacturer(context);
        String identifier = deviceInfo.getUdid();
        boolean isCorporate = AppUtils.isSupportedDevice(context) || AppUtils.isWorkProfile(context);
        String serialNumber = deviceInfo.getAndroidId();
        String googleAccountId = prefs.getAndroidEnterpriseUserId();

        EnrollmentRequest request = new EnrollmentRequest(user, model, manufacturer,
                identifier, deviceInfoJson, deviceKey, isCorporate, serialNumber, googleAccountId);
        authApi.enroll(request, callback);
    }

    /**
     * Uses the URL passed in rather than the stored one, sets no request interceptor, and passes 5
     * to createClient. The raw response goes to the callback.
     */
    public void fetchMdmVersion(String serverUrl, final Callback<Response> callback) {
        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setEndpoint(serverUrl)
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .setLog(new RestAdapter.Log() {
                    @Override
                    public void log(String msg) {
                        AppLogger.debug(TAG, msg);
                    }
                });
        builder.setClient(new HttpClientFactory(context).createClient(5));
        builder.build().create(com.lannomex.android.bormdm.app.enrollment.EnrollmentApi.class).getMdmVersion(callback);
    }

    /**
     * Blocks. Returns true only for status "success", and false when no URL is available or
     * Retrofit throws.
     */
    public boolean updateGcmRegId(GcmRegIdUpdateRequest request) {
        if (!initAuthApi(false)) {
            AppLogger.error(TAG, "Server url is not set before enroll!");
            return false;
        }

        AndroidHelper deviceInfo = new AndroidHelper(context);
        String identifier = deviceInfo.getUdid();

        try {
            RestResult result = authApi.updateGcmRegId(identifier, request);
            return "success".equals(result.getStatus());

        } catch (RetrofitError ex) {
            AppLogger.error(TAG, "updateGcmRegId: ", ex);
            return false;
        }
    }

    /**
     * Same contract as updateGcmRegId, for the Play device id.
     */
    public boolean updateGooglePlayDeviceId(GooglePlayDeviceIdUpdateRequest request) {
        if (!initAuthApi(false)) {
            AppLogger.error(TAG, "Server url is not set before enroll!");
            return false;
        }

        AndroidHelper deviceInfo = new AndroidHelper(context);
        String identifier = deviceInfo.getUdid();

        try {
            RestResult result = authApi.updateGooglePlayDeviceId(identifier, request);
            return "success".equals(result.getStatus());

        } catch (RetrofitError ex) {
            AppLogger.error(TAG, "updateGooglePlayDeviceId: ", ex);
            return false;
        }
    }

    /**
     * Blocks. The JWT travels in the StaticTokenInterceptor, not in the body. A RetrofitError from
     * sign-in propagates, so nothing is stored in that case. corporateOwned comes from
     * isAdministrationPending.
     */
    public void authenticateQrCode(String user, String jwt, String serverUrl) {
        if (!initQrAuthApi(jwt)) {
            AppLogger.error(TAG, "Server url is not set before authenticate!");
            return;
        }

        AndroidHelper deviceInfo = new AndroidHelper(context);
        String identifier = deviceInfo.getUdid();
        boolean corporateOwned = deviceInfo.isAdministrationPending();

        QrCodeAuthenticationRequest request = new QrCodeAuthenticationRequest(
                user, identifier, corporateOwned);

        AuthenticationResult result = qrAuthApi.signInWithQrCode(request);
        prefs.setLastConnectionTime(System.currentTimeMillis());

        storeAuthResult(request.getUsername(), result, serverUrl);
        storeEnterpriseTokens(result);
    }
    /**
     * Blocks. A RetrofitError propagates to the caller before any preference is written, while a
     * null result still stores the user name and server URL.
     */
    public void authenticate(String username, String password, String serverUrl) {
        if (!initAuthApi(false)) {
            AppLogger.error(TAG, "Server url is not set before authenticate!");
            return;
        }

        AppLogger.debug(TAG, "authenticate for " + username);

        AndroidHelper deviceInfo = new AndroidHelper(context);
        String identifier = deviceInfo.getUdid();
        boolean corporateOwned = deviceInfo.isAdministrationPending();

        AuthenticationRequest request = new AuthenticationRequest(
                username, password, identifier, corporateOwned);

        AuthenticationResult result = authApi.signIn(request);
        // The connection time is recorded as soon as the server answers, before the result is
        // checked.
        prefs.setLastConnectionTime(System.currentTimeMillis());

        storeAuthResult(request.getUsername(), result, serverUrl);
        storeEnterpriseTokens(result);
    }

    /**
     * Each value is saved only when it is non-empty, so an empty field leaves any previously
     * stored value in place.
     */
    private void storeEnterpriseTokens(AuthenticationResult result) {

        if (result != null && !TextUtils.isEmpty(result.getAndroidEnterpriseUserToken())) {
            prefs.setAndroidEnterpriseAuthToken(result.getAndroidEnterpriseUserToken());
        }
        if (result != null && !TextUtils.isEmpty(result.getAndroidEnterpriseUserId())) {
            prefs.setAndroidEnterpriseUserId(result.getAndroidEnterpriseUserId());
        }
    }

    /**
     * The user name and server URL are always saved. The tokens and the two login flags are saved
     * only when both the token and the no-user token are present, so a partial result sets none of
     * them.
     */
    private void storeAuthResult(String username, AuthenticationResult result, String serverUrl) {
        prefs.setUserName(username);
        prefs.setServerUrl(serverUrl);
        if (result != null && result.getToken() != null && result.getNoUserToken() != null) {
            prefs.setJwtToken(result.getToken());
            prefs.setJwtNoUserToken(result.getNoUserToken());
            prefs.setFirstTimeNoUser(true);
            prefs.setInitialLoginCompleted(true);
        }
    }

    /**
     * Passes true to initAuthApi for the no-user header mode; the callback receives the result.
     */
    public void logout(Callback<RestResult> callback) {
        if (!initAuthApi(true)) {
            AppLogger.error(TAG, "Server url is not set before logout!");
            return;
        }

        AndroidHelper deviceInfo = new AndroidHelper(context);
        String identifier = deviceInfo.getUdid();

        LogoutRequest request = new LogoutRequest(identifier);
        authApi.logout(request, callback);
    }

    /**
     * Returns the settings JSON, or null on any failure; isInit is sent as sendApps. A null result
     * ends in the NullPointerException catch and is logged. A RetrofitError that isDeviceRemoved
     * recognises runs the UnenrollHandler instead of being logged as an error.
     */
    public JSONObject getAllSettings(boolean isInit) {
        JSONObject ret = null;
        if (initAuthApi(true)) {
            try {
                AndroidHelper deviceInfo = new AndroidHelper(context);
                String identifier = deviceInfo.getUdid();
                RestResult allSettings = authApi.getDefaultSettings(identifier, isInit);
                prefs.setLastConnectionTime(System.currentTimeMillis());
                String strAllSettings = allSettings.getData();
                ret = new JSONObject(strAllSettings);
                AppLogger.verbose(TAG, "new all settings=" + ret);
            } catch (JSONException ex) {
                AppLogger.error(TAG, "JSONException at getAllSettings!", ex);
            } catch (NullPointerException ex) {
                AppLogger.error(TAG, "NullPointerException at getAllSettings!", ex);
            } catch (RetrofitError ex) {
                if (isDeviceRemoved(ex)) {
                    AppLogger.warn(TAG, "Device is removed from the server");
                    if (unenrollHandler == null) {
                        unenrollHandler = new UnenrollHandler(context, null);
                    }
                    unenrollHandler.run();
                } else {
                    AppLogger.error(TAG, "RetrofitError at syncSettings", ex);
                }
            }
        } else {
            AppLogger.error(TAG, "Server url is not set before getAllSettings!");
        }
        return ret;
    }

    /**
     * True only for HTTP 400 whose JSON body has a message of exactly "Device Could Not Be Found".
     * For example, a 404, a 400 with other text, or a body that is not JSON all give false.
     */
    private boolean isDeviceRemoved(RetrofitError error) {
        if (error.getResponse() != null) {
            int statusCode = error.getResponse().getStatus();
            AppLogger.error(TAG, "status=" + statusCode);
            if (statusCode == 400) {
                IOUtil IOUtil = new IOUtil();
                try {
                    String result = IOUtil.readResponseBody(error.getResponse().getBody());
                    JSONObject jsonResponse = new JSONObject(result);
                    String errorMessage = jsonResponse.getString("message");

                    return errorMessage.equals("Device Could Not Be Found");

                } catch (JSONException e) {
                    AppLogger.error(TAG, "JSONException", e);
                }
            }
        }
        return false;
    }

    /**
     * isJWTNoUser selects the AuthHeaderInterceptor mode: false for sign-in, enroll and identifier
     * updates, true for logout and settings.
     */
    private boolean initAuthApi(boolean isJWTNoUser) {
        String serverUrl = AppUtils.getServerUrl(context);
        if (serverUrl != null) {
            authApi = createApi(serverUrl, null, isJWTNoUser);
            return true;
        }
        return false;
    }

    private boolean initQrAuthApi(String jwt) {
        String serverUrl = AppUtils.getServerUrl(context);
        if (serverUrl != null) {
            RequestInterceptor requestInterceptor = new StaticTokenInterceptor(
                    new AndroidHelper(context), jwt);
            qrAuthApi = createApi(serverUrl, requestInterceptor, false);
            return true;
        }
        return false;
    }

    /**
     * A caller-supplied interceptor is used as given; otherwise an AuthHeaderInterceptor is
     * created with the isJWTNoUser mode. Requests are logged at BASIC level through AppLogger.
     */
    private EnrollmentApi createApi(String baseUrl, RequestInterceptor requestInterceptor, boolean isJWTNoUser) {
        if (restAdapter == null) {
            if (requestInterceptor == null) {
                requestInterceptor = new AuthHeaderInterceptor(
                        new AndroidHelper(context), isJWTNoUser);
            }

            RestAdapter.Builder builder = new RestAdapter.Builder()
                    .setEndpoint(baseUrl)
                    .setLogLevel(RestAdapter.LogLevel.BASIC)
                    .setLog(new RestAdapter.Log() {
                        @Override
                        public void log(String msg) {
                            AppLogger.debug(TAG, msg);
                        }
                    });

            builder.setClient(new HttpClientFactory(context).createClient());
            return builder.setRequestInterceptor(requestInterceptor).build().create(EnrollmentApi.class);
        } else {
            return restAdapter.create(EnrollmentApi.class);
        }
    }

}
