/*
 * Prepares location-tagged MDM messages and the JSON meta string that goes with them.
 * sendLocatedMessage reads the last known location, builds a BasicMdmMessageRequest, sends it on a
 * worker thread through BasicMdmClient, reports it to DeviceStateReporter and, when that fix is
 * not usable, starts active updates through ActionLocationManager via sendInstantRequest.
 * buildMetaJson assembles the meta from the work or travel session state held in PrefManager.
 * loadQuickMessages builds an ordered map of localized quick-message texts.
 */
package com.lannomex.android.bormdm.app.basicmdm;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.location.GsmCellInfo;
import com.lannomex.android.bormdm.app.location.LocationAdministrator;
import com.lannomex.android.bormdm.app.location.LocationPollScheduler;
import com.lannomex.android.bormdm.app.management.log.DeviceStateReporter;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.iotiq.android.gbs.R;

import java.io.File;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BasicMdmHelper {

    private LocationAdministrator cellInfoProvider;
    private LocationPollScheduler locationProvider;
    private AndroidHelper deviceInfo;
    private Context context;
    private PrefManager prefs;
    /**
     * Static and replaced on each loadQuickMessages call, so every caller of that method sees the
     * most recent map.
     */
    private static Map<String, Integer> quickMessages;

    public BasicMdmHelper(Context context) {
        this.context = context;
        this.cellInfoProvider = new LocationAdministrator(context);
        this.locationProvider = new LocationPollScheduler(context);
        this.prefs = new PrefManager(context);
    }

    /**
     * The current cell info is attached in both cases, so a null location still yields an item
     * that carries cell data.
     */
    public BasicMdmLocationItem createLocationItem(Location location) {
        GsmCellInfo cellInfo = cellInfoProvider.getCellInfo();

        if (location == null) {
            return new BasicMdmLocationItem(null, cellInfo);
        }

        return new BasicMdmLocationItem(location, cellInfo);
    }

    /**
     * Send location
     */
    public void sendInstantRequest(String uuid, String type, String meta) {
        // These Bundle keys travel with each broadcast fix as the receiver's EXTRA_DATA.
        Bundle data = new Bundle();
        data.putString("uuid", uuid);
        data.putString("type", type);
        data.putString("meta", meta);

        // Uses the accuracy threshold from preferences as the point at which updates stop; the
        // manager instance is not kept, so these updates end only on reaching that accuracy or on
        // the request's own expiry.
        ActionLocationManager actionLocationManager = new ActionLocationManager(context, data, prefs.getLocationAccuracyThreshold());
        actionLocationManager.startUpdates();
    }

    public String buildMeta( String type, Location location) {
        return buildMetaJson(type, location, null);
    }

    public String createMeta(String type, Location location) {
        return buildMeta(type, location);
    }

    /**
     * Returns the meta as a JSON string; if a JSON step throws, the error is logged and the object
     * built up to that point is returned. For example, a work session with no job gives
     * {"type":"Photo","timestamp":…,"sessionId":…}.
     */
    public String buildMetaJson( String type, Location location, Integer breakDuration) {

        JSONObject metaJson = new JSONObject();
        try {
            metaJson.put("type", type);

            // Present only while a work session is stored; it is also passed to the violation
            // check below.
            Long workSessionTimestamp = prefs.getWorkSessionTimestamp();
            if (workSessionTimestamp != null) {
                metaJson.put("timestamp", workSessionTimestamp);
            }

            // The work session id takes precedence, and the travel session id is used only when no
            // work session id is stored.
            String sessionId = prefs.getWorkSessionId();
            String travelId = prefs.getTravelSessionId();
            if (sessionId != null) {
                metaJson.put("sessionId", sessionId);
            } else if (travelId != null) {
                metaJson.put("sessionId", travelId);
            }

            String jobJson = prefs.getJobJson();
            String travelJobJson = prefs.getTravelJobJson();

            if (breakDuration != null) {
                metaJson.put("break", breakDuration);
            }

            // A stored work job wins over a travel job; only a work job is parsed into a Job and
            // checked for violations against the message type, location and session timestamp.
            if (jobJson != null) {
                JobViolations jobViolations = new JobViolations();
                metaJson.put("job", new JSONObject(jobJson));
                GsonBuilder builder = new GsonBuilder();
                builder.registerTypeAdapter(Date.class, new DateTypeAdapter());
                Gson gson = builder.create();
                Job job = gson.fromJson(jobJson, Job.class);
                JSONArray violations = jobViolations.getViolations(job, type, location, workSessionTimestamp);
                AppLogger.error("BasicMdmHelper", "getMetaForType: " + violations);
                if (violations != null) {
                    metaJson.put("violations", violations);
                }
            } else if (travelJobJson != null) {
                metaJson.put("job", new JSONObject(travelJobJson));
            }

        } catch (JSONException e) {
            // JSON errors are caught here, but exceptions from Gson parsing are not caught in this
            // method.
            AppLogger.error("BasicMdmHelper", "getMetaForType: ", e);
        }
        return metaJson.toString();
    }

    /**
     * Matches by substring anywhere in the path, not by prefix, and returns false when the app has
     * no external files directory.
     */
    public boolean isExternalFilesPath(String path) {
        File externalFileDirectory = context.getExternalFilesDir(null);
        if(externalFileDirectory == null) {
            return false; // external directory not exists
        }

        if(path.contains(externalFileDirectory.getAbsolutePath())) {
            return true;
        }

        // also accept the same directory under the bormessaging package name
        String migrationPath = externalFileDirectory.getAbsolutePath().replace(context.getPackageName(), "com.lannomex.android.bormessaging");
        // For example, …/Android/data/<package>/files becomes
        // …/Android/data/com.lannomex.android.bormessaging/files; every occurrence of the package
        // name in the directory path is replaced.
        if(path.contains(migrationPath)) {
            return true;
        }

        return false;
    }

    /**
     * A null or empty path gives "Text Message"; otherwise the result is "Photo" only when
     * AppUtils.getMimeType returns a type that contains "image".
     */
    public String getMessageType(String attachmentPath) {

        String type = "Text Message";
        if (attachmentPath != null && !attachmentPath.isEmpty()) {
            String mimeType = AppUtils.getMimeType(attachmentPath);

            if (mimeType != null && mimeType.contains("image")) {
                type = "Photo";
            }
        }

        return type;
    }


    /**
     * The parameters prefs and context shadow the fields of the same names, and the parameters are
     * the ones used.
     */
    public void sendLocatedMessage(PrefManager prefs, DeviceStateReporter deviceStateReporter, Context context, String deviceUUID, String messageId, String attachmentPath, long timestamp, boolean isUseEncryption) {
        String messageType = getMessageType(attachmentPath);
        BasicMdmClient basicMdmClient = new BasicMdmClient(context);
        // The preference holds seconds, converted here to milliseconds; a value of 0 or less turns
        // off the whole located send, so nothing is sent or reported.
        long locationTimeoutForBasicMdm = prefs.getLocationTimeoutForBasicMdm() * 1000L;
        long locationAccuracyThreshold = prefs.getLocationAccuracyThreshold();

        if(locationTimeoutForBasicMdm > 0) {

            if(deviceInfo == null) {
                deviceInfo = new AndroidHelper(context);
            }

            ActionLocationManager locationManager = new ActionLocationManager(context, null, prefs.getLocationAccuracyThreshold());
            // If neither location permission is granted, requestLastLocation returns without
            // calling this listener, so no message is sent and nothing is reported.
            locationManager.requestLastLocation(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    handleLocation(location);
                }

                public void handleLocation(Location location) {
                    BasicMdmHelper mdmHelper = new BasicMdmHelper(context);
                    BasicMdmLocationItem locationItem = mdmHelper.createLocationItem(location);

                    BasicMdmMessageRequest messageRequest = new BasicMdmMessageRequest(deviceUUID, locationItem, messageType);

                    // sendMessage blocks and may sleep for several seconds between retries, so it
                    // runs on its own thread and not on the thread delivering this success
                    // callback; on failure it queues the request.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            basicMdmClient.sendMessage(messageRequest, true);
                        }
                    }).start();

                    // Reported right after the send thread starts, without waiting for the send to
                    // finish.
                    deviceStateReporter.reportMessageSent(messageId, timestamp, attachmentPath != null, isUseEncryption, location, deviceUUID);

                    // When the cached fix is judged unusable against the timeout and accuracy
                    // threshold, a fresh active request is started so a better fix follows the
                    // message.
                    if (!AppUtils.isLocationUsable(location, locationTimeoutForBasicMdm, locationAccuracyThreshold)) {

                        String meta = BasicMdmHelper.this.buildMeta( messageType, location);
                        BasicMdmHelper.this.sendInstantRequest(deviceUUID, messageType, meta);
                    }

                }
            });


        }

    }

    /**
     * A LinkedHashMap keeps the insertion order below; if two resource strings have the same text,
     * the later put replaces the value but keeps the first position.
     */
    public static Map<String, Integer> loadQuickMessages(Context context) {

        // quick message text mapped to its handling kind
        quickMessages = new LinkedHashMap<>();

        quickMessages.put(context.getString(R.string.quick_message_late), 1);
        quickMessages.put(context.getString(R.string.quick_message_sick), 1);

        // The same integer value marks texts that share a handling kind.
        quickMessages.put(context.getString(R.string.quick_message_cannot_find_place), 2);
        quickMessages.put(context.getString(R.string.quick_message_need_backup), 2);
        quickMessages.put(context.getString(R.string.quick_message_need_cleaning_utils), 2);

        quickMessages.put(context.getString(R.string.quick_message_return_to_hq), 0);

        return quickMessages;
    }

}
