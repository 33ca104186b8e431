package com.lannomex.android.bormdm.app.license;

import android.os.Environment;

import java.io.File;

/**
 * Locations of the secure VoIP licence files on shared storage. They belong to the current
 * enrollment: AndroidHelper deletes them when the agent is reset, and voip.LicenseChecker reads
 * them.
 */
public final class LicenseChecker {

    private static final File LICENSE_DIR =
            new File(Environment.getExternalStorageDirectory(), "borsecurevoip");

    public static final String LICENSE_FILE_1 = new File(LICENSE_DIR, "license.dat").getPath();
    public static final String LICENSE_FILE_2 = new File(LICENSE_DIR, "license.sig").getPath();
    public static final String LICENSE_FILE_3 = new File(LICENSE_DIR, "device.dat").getPath();
    public static final String LICENSE_FILE_4 = new File(LICENSE_DIR, "activation.dat").getPath();

    private LicenseChecker() {
    }
}
