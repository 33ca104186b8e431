// Stand-in for Samsung's Knox SDK (not served by any registry): keeps what is set, no device behind it.
package android.app.enterprise.license;

import android.content.Context;
import android.content.Intent;

public class EnterpriseLicenseManager {

    private static EnterpriseLicenseManager instance;

    private final Context context;

    private EnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static synchronized EnterpriseLicenseManager getInstance(Context context) {
        if (instance == null) {
            instance = new EnterpriseLicenseManager(context.getApplicationContext());
        }
        return instance;
    }

    // No licence server behind it: every activation is refused and reported as a failure.
    public void activateLicense(String licenseKey) {
        Intent result = new Intent("edm.intent.action.license.status");
        result.putExtra("edm.intent.extra.license.status", "fail");
        result.setPackage(context.getPackageName());
        context.sendBroadcast(result);
    }
}
