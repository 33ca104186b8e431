package com.lannomex.android.bormdm.app;

import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.google.android.gsf.GservicesProvider;
import com.lannomex.android.bormdm.app.enrollment.EnrollmentCallback;
import com.lannomex.android.bormdm.app.enrollment.EnrollmentTask;
import com.lannomex.android.bormdm.app.enrollment.GcmEnroller;
import com.lannomex.android.bormdm.app.management.filesending.FileSendClient;
import com.lannomex.android.bormdm.app.management.log.DebugLogWriter;
import com.lannomex.android.bormdm.app.management.log.LogWriter;
import com.lannomex.android.bormdm.app.pushmessage.result.PushResultClient;

import mdmserver.MdmServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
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
    private static void forgetPreviousDevice() throws Exception {
        for (Class<?> type : new Class<?>[] {PushResultClient.class, FileSendClient.class, LogWriter.class,
                DebugLogWriter.class, ManagementFactory.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    if (field.get(null) instanceof Map) {
                        ((Map<?, ?>) field.get(null)).clear();
                    } else {
                        field.set(null, null);
                    }
                }
            }
        }
    }

    /**
     * The queues keep their open databases in a static map, which in the test JVM still points at the previous
     * test's files: dropped, so that a test's queues start empty on its own device.
     */
    @SuppressWarnings("unchecked")
    public static void openQueuesAnew() throws Exception {
        Field field = PersistentQueue.class.getDeclaredField("sessionDatabases");
        field.setAccessible(true);
        ((Map<String, ?>) field.get(null)).clear();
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
