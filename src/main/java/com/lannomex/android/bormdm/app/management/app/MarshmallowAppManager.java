/*
 * Extends the Lollipop manager with lock-task kiosk control, and installs and uninstalls through
 * PackageInstaller. setSingleAppMode sets the lock-task whitelist and hands off to KioskLauncher.
 * install streams an APK file into an installer session and commits it, and the outcome arrives
 * later as a broadcast to this app through an IntentSender keyed by the session id. Exceptions in
 * the kiosk, install and uninstall methods are logged, not rethrown.
 */
package com.lannomex.android.bormdm.app.management.app;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.IOUtil;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.management.device.KioskLauncher;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

@TargetApi(Build.VERSION_CODES.M)
public class MarshmallowAppManager extends LollipopAppManager {
    private String TAG = MarshmallowAppManager.class.getSimpleName();

    public MarshmallowAppManager(Context context) {
        super(context);
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void setSingleAppMode(String policyId, boolean reset, boolean kioskModeWithDelay) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // True only when a change is needed: policyId is null while lock task is LOCKED (leave
            // kiosk), or policyId is set while no lock task is active (enter kiosk). Any other
            // state, such as pinned mode, leaves everything unchanged.
            boolean isKioskEnabled = (policyId == null && am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_LOCKED)
                    || (policyId != null && am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_NONE);

            // kioskModeWithDelay true skips both the whitelist update and the launch.
            if (isKioskEnabled && !kioskModeWithDelay) {
                // The target package is whitelisted together with this app. When leaving kiosk, an
                // empty list removes lock-task permission from all packages.
                if (policyId != null)
                    ManagementFactory.getInstance()
                            .getDeviceManagerForVersion(context)
                            .setLockTaskPackages(new String[]{context.getPackageName(), policyId});
                else
                    ManagementFactory.getInstance()
                            .getDeviceManagerForVersion(context)
                            .setLockTaskPackages(new String[]{});

                KioskLauncher kioskLauncher = new KioskLauncher();
                kioskLauncher.enableKioskActivity(context);
                kioskLauncher.startSingleAppKiosk(context, policyId);
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "setSingleAppMode: ", e);
        }
    }

    @Override
    public void install(AppInfo appInfo, String path, boolean isDirect) {
        InputStream in = null;
        OutputStream out = null;
        PackageInstaller packageInstaller = null;
        PackageInstaller.Session session = null;
        int sessionId = -1;
        try {
            in = new FileInputStream(path);
            packageInstaller = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams
                    (PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(appInfo.getPackageName());
            // sessionId stays -1 until a session exists, which tells the catch block whether there
            // is a session to abandon.
            sessionId = packageInstaller.createSession(params);

            session = packageInstaller.openSession(sessionId);
            // A length of -1 declares no size up front, and the 64 KiB loop copies the whole file.
            out = session.openWrite("COSU", 0, -1);
            byte[] buffer = new byte[65536];
            int c;

            while ((c = in.read(buffer)) != -1) {
                out.write(buffer, 0, c);
            }

            // fsync comes before closing the stream and before commit, so the written bytes are
            // persisted in the session.
            session.fsync(out);
            in.close();
            out.close();

            // Commit returns at once. The install result arrives later through the
            // INSTALL_COMPLETE broadcast, not here.
            session.commit(createInstallIntentSender(context, sessionId));
        } catch (Exception e) {
            AppLogger.warn(TAG, "Exception at install " + e.getMessage());
            if (sessionId != -1) {
                try {
                    packageInstaller.abandonSession(sessionId);
                } catch (Exception ignored) {
                }
            }
        } finally {
            IOUtil.closeQuietly(in);
            IOUtil.closeQuietly(out);
            IOUtil.closeQuietly(session);
        }
    }

    private IntentSender createInstallIntentSender(Context context, int sessionId) {
        Intent intent = new Intent("com.lannomex.android.bormdm.app.INSTALL_COMPLETE");
        intent.setPackage(context.getPackageName());
        // Using sessionId as the request code gives each session its own PendingIntent rather than
        // reusing one. Android 12 and later require a mutability flag, and MUTABLE lets the
        // installer fill in its status extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                sessionId,
                intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        return pendingIntent.getIntentSender();
    }

    @Override
    public void uninstall(AppInfo app) {
        try {
            Intent intent = new Intent("com.lannomex.android.bormdm.app.UNINSTALL_COMPLETE");
            intent.setPackage(context.getPackageName());
            // Uses request code 0, so repeated uninstalls share one PendingIntent identity.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            PackageManager pm = context.getPackageManager();
            pm.getPackageInstaller().uninstall(app.getPackageName(), pendingIntent.getIntentSender());
        } catch (Exception e) {
            AppLogger.error(TAG, "cannot uninstall: " + app, e);
        }
    }

}
