/*
 * Handles an app install push message. run reads the name, package, image URL, optional
 * versionCode and removal flag, and rejects the request when the device already holds a newer
 * version. Otherwise it installs from an APK URL or from Google Play, depending on whether "apk"
 * is present. Each path stores an AppInfo record in AppInfoStore and reports progress through
 * AppPushResultSender. Collaborators can be swapped through the setters before run. Every path
 * after the version check deletes the push message. Whether run then posts an event depends on the
 * helper's return value.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.management.app.AppDownloadManager;
import com.lannomex.android.bormdm.app.management.app.AppInfo;
import com.lannomex.android.bormdm.app.management.app.AppInfoStore;
import com.lannomex.android.bormdm.app.management.app.AppManager;
import com.lannomex.android.bormdm.app.management.app.AppPushResultSender;
import com.lannomex.android.bormdm.app.management.app.install.AppInstallVerifier;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.result.ResultJsonHelper;

import de.iotiq.android.gbs.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInstallHandler extends PushMessageHandler {

    private static final String TAG = "AppInstallHandler";

    private static final String APP_NAME_JSON = "app_name";
    private static final String PACKAGE_JSON = "package";
    private static final String APK_JSON = "apk";
    private static final String IMG_URL = "image_url";
    private static final String SILENT_JSON = "silent";

    private AppManager appManager;
    private AppInfoStore appInfoManager;
    private AppPushResultSender appPushResultSender;
    /**
     * Created lazily in installFromUrl, and only when a silent install hands a saved record to it.
     */
    private AppDownloadManager appManagerHelper;

    public AppInstallHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);

        appManager = ManagementFactory.getInstance().getAppManager(context);
        appInfoManager = new AppInfoStore(context);
    }

    public void setAppManager(AppManager appManager) {
        this.appManager = appManager;
    }

    public void setAppInfoManager(AppInfoStore appInfoManager) {
        this.appInfoManager = appInfoManager;
    }

    public void setAppPushResultSender(AppPushResultSender appPushResultSender) {
        this.appPushResultSender = appPushResultSender;
    }

    public void setAppManagerHelper(AppDownloadManager appManagerHelper) {
        this.appManagerHelper = appManagerHelper;
    }

    @Override
    public void run() {

        JSONObject data = pushMessage.getData();
        if (data == null) {
            AppLogger.error(TAG, "Data can not be null");
            sendResult(ResultJsonHelper.failureNullData());
            return;
        }

        // A missing key gives an empty string here; fixUrl then turns an empty image URL into the
        // base URL followed by "/".
        String appName = data.optString(APP_NAME_JSON);
        String packageName = data.optString(PACKAGE_JSON);
        String imageUrl = data.optString(IMG_URL);
        imageUrl = fixUrl(context, imageUrl);

        // Stays null when the key is absent, which isPackageVersionValid treats like 0, meaning no
        // version check.
        Integer versionCode = null;
        if (data.has("versionCode"))
            versionCode = data.optInt("versionCode");
        boolean removeAppOnMDMRemoval = false;
        if (data.has("removeAppOnMDMRemoval")) {
            removeAppOnMDMRemoval = data.optBoolean("removeAppOnMDMRemoval");
        }

        // Rejected because the device has a newer version. The attempt is still saved with status
        // 5 and an MDM flag computed as if installed, an install error is sent, and an event is
        // posted. The push message is not deleted on this path.
        if (!isPackageVersionValid(packageName, versionCode)) {
            AppInfo rejectedInstallationApp = new AppInfo(
                    packageName,
                    null,
                    5,
                    0,
                    pushMessage.getId(),
                    Long.toString(System.currentTimeMillis()),
                    true,
                    null,
                    null,
                    isInstalledFromMdm(packageName, true, versionCode),
                    removeAppOnMDMRemoval
                    );

            if (appName == null || appName.equals("")) {
                appName = context.getString(R.string.unknown_text);
            }
            rejectedInstallationApp.setAppName(appName);
            rejectedInstallationApp.setImageUrl(imageUrl);
            appInfoManager.saveAppInfo(rejectedInstallationApp);

            if (appPushResultSender == null) {
                appPushResultSender = new AppPushResultSender(context);
            }
            appPushResultSender.sendInstallErrorForApp(rejectedInstallationApp, "Device has a newer version");
            appManager.postEvent(true);
            return;
        }

        // isNull is true for both a missing key and an explicit JSON null, so the install checks
        // below only run when a package is present.
        if (data.isNull(PACKAGE_JSON)) {
            sendResult(ResultJsonHelper.failureForField(PACKAGE_JSON));
        } else {
            // The two helpers use opposite conventions. installFromUrl returns true and
            // installFromGooglePlay returns false when run should stop without posting its own
            // event; in both cases the message is deleted first.
            if (isUrlInstall(data)) {
                if (installFromUrl(data, appName, packageName, imageUrl, versionCode, removeAppOnMDMRemoval)) {
                    deletePushMessage();
                    return;
                }
            } else if (isGooglePlayInstall(data)) {
                if (!installFromGooglePlay(appName, packageName, imageUrl, removeAppOnMDMRemoval, versionCode)) {
                    deletePushMessage();
                    return;
                }
            } else {
                AppLogger.error(TAG, "Wrong data: " + data);
                sendResult(getInvalidDataJson());
            }
        }

        // Reached after a missing package, a pending Google Play install, or a URL install that
        // returned false. All of these delete the message and post a true event.
        deletePushMessage();

        appManager.postEvent(true);
    }

    /**
     * Normalizes an image URL against the app's base URL. Absolute http/https URLs are returned
     * unchanged; protocol-relative URLs get the base URL's scheme; anything else is treated as a
     * path under the base URL.
     */
    public static String fixUrl(Context context, String imageUrl) {
        String baseUrl = AppUtils.getBaseUrl(context);
        //normalize the image url
        if (imageUrl.startsWith("//")) {

            String protocolHostSeperator = "//";
            String protocol = baseUrl.substring(0, baseUrl.indexOf(protocolHostSeperator));
            imageUrl = protocol + imageUrl;

        } else if (!imageUrl.startsWith("https://") && !imageUrl.startsWith("http://")) {
            imageUrl = baseUrl + "/" + imageUrl;
        }
        return imageUrl;
    }


    /**
     * Records a Google Play install with status 2 if the package is already installed, or 1
     * otherwise. If installed, it sends "success", shows a notification, posts the event itself
     * and returns false, so run skips its own event. Otherwise it sends "transmitted", shows a
     * notification and returns true, leaving run to delete the message and post the event.
     */
    private boolean installFromGooglePlay(String appName, String packageName,String imageUrl, boolean removeAppOnMDMRemoval, Integer versionCode) {
        // Unlike the URL path, no versionCode is passed to the installed check here.
        boolean isAppInstalled = appManager.isInstalled(packageName, null);
        int installStatus = isAppInstalled ? 2 : 1;

        AppInfo app = new AppInfo(packageName,
                null,
                installStatus,
                0,
                pushMessage.getId(),
                Long.toString(System.currentTimeMillis()),
                true,
                null,
                null,
                isInstalledFromMdm(packageName, isAppInstalled, versionCode),
                removeAppOnMDMRemoval);

        if (appName == null || appName.equals("")) {
            appName = context.getString(R.string.unknown_text);
        }

        app.setAppName(appName);
        app.setImageUrl(imageUrl);

        appInfoManager.saveAppInfo(app);

        if (appPushResultSender == null) {
            appPushResultSender = new AppPushResultSender(context);
        }

        if (isAppInstalled) {
            appPushResultSender.sendInstallResult(app, true, "success");
            appManager.showNotification(0, app.getStatus());
            appManager.postEvent(true);
            return false;
        }

        appPushResultSender.sendInstallResult(app, true, "transmitted");
        appManager.showNotification(0, app.getStatus());
        return true;
    }


    /**
     * Records an install from an APK URL and starts it. It returns true when run must not post an
     * event: either the app is already installed or the URL is invalid, which posts its own false
     * event. It returns false after a silent download is started or a notification is shown.
     */
    private boolean installFromUrl(JSONObject data, String appName, String packageName, String imageUrl, Integer versionCode, boolean removeAppOnMDMRemoval) {
        String apkUrl = data.optString(APK_JSON);
        boolean isSilent = data.optBoolean(SILENT_JSON);

        boolean isAppInstalled = appManager.isInstalled(packageName, versionCode);
        int webStatus =
                !isAppInstalled ? 3
                        : 2;
        // 45 when not installed and silent, 46 when installed and silent, and 44 whenever silent
        // is false.
        int silentInstallStatus =
                !isAppInstalled && isSilent ? 45
                        : isAppInstalled && isSilent ? 46
                        : 44;

        apkUrl = new AndroidHelper(context).resolveUrl(apkUrl);
        AppInfo app = new AppInfo(packageName,
                apkUrl,
                webStatus,
                0,
                pushMessage.getId(),
                Long.toString(System.currentTimeMillis()),
                true,
                null,
                versionCode,
                isInstalledFromMdm(packageName, isAppInstalled, versionCode),
                removeAppOnMDMRemoval);
        app.setSilentInstallStatus(silentInstallStatus);

        if (appName == null || appName.equals("")) {
            appName = context.getString(R.string.unknown_text);
        }
        app.setAppName(appName);
        app.setImageUrl(imageUrl);

        // The save result is kept because it later decides between a direct download and
        // AppDownloadManager handling.
        boolean saveAppInfo = appInfoManager.saveAppInfo(app);

        if (appPushResultSender == null) {
            appPushResultSender = new AppPushResultSender(context);
        }

        // Already installed: success is reported and true is returned, so run deletes the message
        // without posting an event.
        if (isAppInstalled) {
            appPushResultSender.sendInstallResult(app, true, "success");
            return true;
        }

        appPushResultSender.sendInstallResult(app, true, "transmitted");

        // The URL is only checked after "transmitted" was sent. An invalid URL adds a failure
        // result and a false event.
        if (!AppUtils.isValidUrl(apkUrl)) {
            AppLogger.warn(TAG, "Invalid Url");
            sendResult(getInvalidUrlJson());
            appManager.postEvent(false);
            return true;
        }

        // Silent Install
        if (isSilent && appManager.isSupported()) {
            // Self-update: the download starts only if AppInstallVerifier accepts the message id
            // and versionCode. Either way, false lets run delete the message and post the event.
            if (isItself(context, packageName)) {
                // now we can install itself
                AppInstallVerifier appInstallVerifier = new AppInstallVerifier(context);
                if (appInstallVerifier.verify(pushMessage.getId(), versionCode)) {
                    appManager.download(app);
                }
                return false;
            }

            // A false save result triggers a plain download. A true one hands the record to
            // AppDownloadManager, which is created once and reused.
            if (!saveAppInfo) {
                appManager.download(app);
            } else {
                if (appManagerHelper == null) {
                    appManagerHelper = new AppDownloadManager(appManager, context);
                }
                appManagerHelper.handleDownloadStatus(app);
            }

            return false;
        }

        // Reached only when not installed and not silently installable. The status is set to 3 and
        // written back to the store, and a notification is shown for it.
        app.setStatus(3);
        appInfoManager.updateAppInfo(app);
        appManager.showNotification(0, app.getStatus());
        return false;
    }

    /**
     * Both "apk" and "package" present means a URL install. isNull treats a missing key and JSON
     * null alike.
     */
    private boolean isUrlInstall(JSONObject data) {
        return !data.isNull(APK_JSON) && !data.isNull(PACKAGE_JSON);
    }

    private boolean isGooglePlayInstall(JSONObject data) {
        return data.isNull(APK_JSON) && !data.isNull(PACKAGE_JSON);
    }

    /**
     * Builds {"status":"fail","data":{"apk":message}}. A JSONException is only logged, and the
     * partly built object is returned.
     */
    private JSONObject getInvalidDataJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("status", "fail");
            JSONObject data = new JSONObject();
            data.put("apk", "apk or package name should exists.");
            result.put("data", data);
        } catch (JSONException e) {
            AppLogger.wtf(TAG, "JSONException", e);
        }
        return result;
    }

    private JSONObject getInvalidUrlJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("status", "fail");
            JSONObject data = new JSONObject();
            data.put("apk", "url is invalid");
            result.put("data", data);
        } catch (JSONException e) {
            AppLogger.wtf(TAG, "JSONException", e);
        }
        return result;
    }

    /**
     * If the app is installed and a stored record for this package and version exists, the
     * record's MDM flag is kept. Installed without a record gives false; not installed gives true,
     * since the MDM is about to install it.
     */
    private boolean isInstalledFromMdm(String packageName, boolean isInstalled, Integer versionCode) {
        AppInfo existingInstallation = appInfoManager.findByPackageAndVersion(packageName, versionCode);
        if (isInstalled && existingInstallation != null) {
            return existingInstallation.isMdmApp();
        }
        return !isInstalled;
    }

    private boolean isItself(Context context, String packageName) {
        return context.getPackageName().equals(packageName);
    }

    /**
     * A null or 0 versionCode always passes. Any other value is checked with
     * AppManager.isUpToDate.
     */
    private boolean isPackageVersionValid(String packageName, Integer versionCode) {
        return (versionCode == null || versionCode == 0) || appManager.isUpToDate(packageName, versionCode);
    }
}
