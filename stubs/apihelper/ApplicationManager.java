// Stand-in for apihelper's silent-install helper (served by no registry): hands on to the framework's
// PackageInstaller and calls the given observer with the result (return code 1 for success, as the callers read it).
package apihelper;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ApplicationManager {

    private static final String ACTION_INSTALL = "apihelper.INSTALL_RESULT";
    private static final String ACTION_DELETE = "apihelper.DELETE_RESULT";

    private final Context context;
    private OnInstalledPackaged onInstalled;
    private OnDeletedPackaged onDeleted;

    /**
     * Never throws here, unlike the helper, which looks up hidden PackageManager methods by
     * reflection and throws NoSuchMethodException when they are missing.
     */
    public ApplicationManager(Context context) throws NoSuchMethodException {
        this.context = context.getApplicationContext();
    }

    public void setOnInstalledPackaged(OnInstalledPackaged onInstalled) {
        this.onInstalled = onInstalled;
    }

    public void setOnDeletedPackaged(OnDeletedPackaged onDeleted) {
        this.onDeleted = onDeleted;
    }

    /** Installs the APK file at the given path. */
    public void installPackage(String apkPath) throws IOException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        int sessionId = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        try (PackageInstaller.Session session = installer.openSession(sessionId);
             InputStream in = new FileInputStream(apkPath);
             OutputStream out = session.openWrite("package", 0, -1)) {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            session.fsync(out);
            out.close();
            session.commit(resultSender(ACTION_INSTALL, sessionId));
        }
    }

    public void uninstallPackage(String packageName, boolean keepData) {
        context.getPackageManager().getPackageInstaller().uninstall(packageName, resultSender(ACTION_DELETE, packageName.hashCode()));
    }

    private android.content.IntentSender resultSender(final String action, int requestCode) {
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                ctx.unregisterReceiver(this);
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                int code = status == PackageInstaller.STATUS_SUCCESS ? 1 : status;
                String packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
                if (ACTION_INSTALL.equals(action) && onInstalled != null) {
                    onInstalled.packageInstalled(packageName, code);
                } else if (ACTION_DELETE.equals(action) && onDeleted != null) {
                    onDeleted.packageDeleted(packageName, code);
                }
            }
        }, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender();
    }
}
