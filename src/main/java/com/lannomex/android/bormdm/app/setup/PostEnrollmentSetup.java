package com.lannomex.android.bormdm.app.setup;

import android.content.Context;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.voip.LicenseChecker;
import com.lannomex.android.bormdm.app.voip.SecureVoipStarter;

/**
 * Companion-app steps after enrollment: secure VoIP is started when it is switched on and not
 * licensed yet (the same rule as SettingsProcessor).
 */
public class PostEnrollmentSetup {

    private final Context context;

    public PostEnrollmentSetup(Context context) {
        this.context = context;
    }

    /**
     * Right after a successful enrollment.
     */
    public void run() {
        if (new AndroidHelper(context).isVoipAppInstalled()) {
            startSecureVoipIfNeeded();
        }
    }

    /**
     * When the VoIP app has just been installed.
     */
    public void onVoipInstalled() {
        startSecureVoipIfNeeded();
    }

    private void startSecureVoipIfNeeded() {
        if (new PrefManager(context).isVoipSecure() && !new LicenseChecker().isLicensed()) {
            new SecureVoipStarter(context).start();
        }
    }
}
