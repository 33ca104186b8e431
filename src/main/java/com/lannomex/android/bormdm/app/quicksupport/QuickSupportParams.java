package com.lannomex.android.bormdm.app.quicksupport;

import java.io.Serializable;

/**
 * Settings of a screen-share session: image format (WebP or JPEG) and quality (0-100), session
 * length in minutes, pause between frames in ms, whether status-bar-only changes are skipped, and
 * the tenant the frames go to.
 */
public class QuickSupportParams implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean useWebP;
    private final int quality;
    private final int timeout;
    private final int fileSendWaitTime;
    private final boolean skipStatusBarChanges;
    private final String tenant;

    public QuickSupportParams(boolean useWebP, int quality, int timeout, int fileSendWaitTime,
                              boolean skipStatusBarChanges, String tenant) {
        this.useWebP = useWebP;
        this.quality = quality;
        this.timeout = timeout;
        this.fileSendWaitTime = fileSendWaitTime;
        this.skipStatusBarChanges = skipStatusBarChanges;
        this.tenant = tenant;
    }

    public boolean isUseWebP() {
        return useWebP;
    }

    public int getQuality() {
        return quality;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getFileSendWaitTime() {
        return fileSendWaitTime;
    }

    public boolean isSkipStatusBarChanges() {
        return skipStatusBarChanges;
    }

    public String getTenant() {
        return tenant;
    }
}
