package com.lannomex.android.bormdm.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gsf.GservicesProvider;
import com.lannomex.android.bormdm.app.enrollment.EnrollmentCallback;
import com.lannomex.android.bormdm.app.enrollment.EnrollmentClient;
import com.lannomex.android.bormdm.app.enrollment.EnrollmentTask;
import com.lannomex.android.bormdm.app.enrollment.GcmEnroller;
import com.lannomex.android.bormdm.app.management.filesending.FileSendClient;
import com.lannomex.android.bormdm.app.management.log.DebugLogWriter;
import com.lannomex.android.bormdm.app.management.log.LogWriter;
import com.lannomex.android.bormdm.app.policy.violation.ViolationClient;
import com.lannomex.android.bormdm.app.pushmessage.result.PushResultClient;

import mdmserver.MdmServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts the MDM server stand-in and enrolls the app there as user "anna", the way the first screen does, for the
 * tests of the jobs that run on an enrolled device.
 */
public final class TestEnrollment {

    public static final String USER = "anna";

    private static final Map<Class<? extends Service>, ServiceController<? extends Service>> SERVICES = new HashMap<>();

    private TestEnrollment() {
    }

    public static MdmServer enroll(Context context) throws Exception {
        SERVICES.clear();
        forgetPreviousDevice();
        Robolectric.setupContentProvider(GservicesProvider.class, "com.google.android.gsf.gservices");
        MdmServer server = new MdmServer();
        System.setProperty("ntp.server", server.ntpAddress());
        server.addUser(USER, "secret");
        new GcmEnroller(context).checkAndRegister();
        idleUntil(() -> !new PrefManager(context).getRegistrationId().isEmpty());
        final boolean[] result = new boolean[2];
        EnrollmentCallback callback = new EnrollmentCallback(context, (success, message, detail) -> {
            result[1] = success;
            result[0] = true;
        });
        callback.setUserName(USER);
        callback.setServerUrl(server.url());
        new EnrollmentTask(context, callback).execute("username-auth", server.url(), USER, "secret");
        idleUntil(() -> result[0]);
        assertTrue("enrolled", result[1]);
        return server;
    }

    /**
     * The test JVM keeps the app's static caches from one test to the next, which a device starting anew would not:
     * the cached clients and singletons are dropped, so that each test talks to its own server.
     */
    static void forgetPreviousDevice() throws Exception {
        for (Class<?> type : new Class<?>[] {PushResultClient.class, FileSendClient.class, LogWriter.class,
                DebugLogWriter.class, ManagementFactory.class, EnrollmentClient.class, ViolationClient.class,
                PersistentQueue.class, AndroidHelper.class, SingleAppService.class, AppBlockService.class}) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) || field.getType().isPrimitive()) {
                    continue;
                }
                field.setAccessible(true);
                if (field.get(null) instanceof Map) {
                    ((Map<?, ?>) field.get(null)).clear();
                } else if (field.get(null) instanceof Collection) {
                    ((Collection<?>) field.get(null)).clear();
                } else if (field.get(null) instanceof Handler) {
                    field.set(null, new Handler(Looper.getMainLooper()));
                } else if (!Modifier.isFinal(modifiers) && !(field.get(null) instanceof String)) {
                    field.set(null, null);
                }
            }
        }
    }

    /**
     * Runs the main looper and the services the app starts, as the device would, until the condition holds
     * (background work included), at most ten seconds.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            runStartedServices();
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Fires the periodic check alarm the app armed (AvailabilityCheckReceiver), as the alarm manager would when it
     * is due, and runs what it starts until the condition holds.
     */
    public static void fireCheckAlarm(Context context, BooleanSupplier until) throws Exception {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf(alarms).getScheduledAlarms()) {
            PendingIntent operation = alarm.operation;
            if (operation != null && AvailabilityCheckReceiver.class.getName().equals(
                    Shadows.shadowOf(operation).getSavedIntent().getComponent().getClassName())) {
                operation.send();
                idleUntil(until);
                return;
            }
        }
        throw new AssertionError("no check alarm armed");
    }

    /**
     * Pushes a command from the server to the user's device and returns the device's answer (its "result").
     */
    public static JsonObject command(Context context, MdmServer server, String type, JsonObject data)
            throws InterruptedException {
        String id = server.push(context, type, data, USER).get("_id").getAsString();
        idleUntil(() -> server.result(id) != null);
        assertNotNull(type + " answered", server.result(id));
        return server.result(id).getAsJsonObject("result");
    }

    /**
     * Pushes a user policy from the server ("add_policy") with one restriction (feature name, then its list of
     * values, e.g. "violations", "simChange") and no criteria, and waits for the device's answer.
     */
    public static void pushPolicy(Context context, MdmServer server, String name, String feature, String... values)
            throws Exception {
        JsonArray list = new JsonArray();
        for (String value : values) {
            list.add(value);
        }
        JsonObject restriction = new JsonObject();
        restriction.addProperty("feature", feature);
        restriction.add("arrayValue", list);
        pushPolicy(context, server, name, new JsonArray(), restriction);
    }

    /** Pushes a user policy with the given criteria and restrictions (as the server sends them). */
    public static void pushPolicy(Context context, MdmServer server, String name, JsonArray criteria,
            JsonObject... restrictions) throws Exception {
        JsonObject policy = new JsonObject();
        policy.addProperty("name", name);
        policy.add("criteria", criteria);
        policy.add("restrictions", new JsonArray());
        for (JsonObject restriction : restrictions) {
            policy.getAsJsonArray("restrictions").add(restriction);
        }
        JsonObject data = new JsonObject();
        data.add("policy", policy);
        data.addProperty("from", "user");
        String id = server.push(context, "add_policy", data, USER).get("_id").getAsString();
        idleUntil(() -> server.result(id) != null);
        assertTrue("policy " + name + " taken", server.result(id).toString().contains("success"));
    }

    /** The lines the app wrote to the current user's device log (all of its files). */
    public static String deviceLog(Context context) throws Exception {
        StringBuilder text = new StringBuilder();
        File[] files = LogWriter.getInstance(context).getLogDir().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().startsWith("lcbor")) {
                    text.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                }
            }
        }
        return text.toString();
    }

    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> service = SERVICES.get(type);
                if (service == null) {
                    service = Robolectric.buildService(type, intent).create();
                    SERVICES.put(type, service);
                }
                service.withIntent(intent).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
