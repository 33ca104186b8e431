package com.lannomex.android.bormdm.app.voip;

import java.io.File;

import static com.lannomex.android.bormdm.app.license.LicenseChecker.LICENSE_FILE_1;
import static com.lannomex.android.bormdm.app.license.LicenseChecker.LICENSE_FILE_2;
import static com.lannomex.android.bormdm.app.license.LicenseChecker.LICENSE_FILE_3;
import static com.lannomex.android.bormdm.app.license.LicenseChecker.LICENSE_FILE_4;

/**
 * Whether secure VoIP holds a licence. The licence is issued to the VoIP app; this agent only
 * reads it and never writes it.
 */
public class LicenseChecker {

    /**
     * True only when every licence file is present, readable and not empty. A missing, partial
     * or unreadable licence counts as not licensed.
     */
    public boolean isLicensed() {
        for (String path : new String[]{LICENSE_FILE_1, LICENSE_FILE_2, LICENSE_FILE_3, LICENSE_FILE_4}) {
            File file = new File(path);
            if (!file.isFile() || !file.canRead() || file.length() == 0) {
                return false;
            }
        }
        return true;
    }
}
