/*
 * Holds one app request in the app_info queue together with its download and silent-install
 * progress. The long constructor sets every stored field. The short one stamps the current time in
 * milliseconds as the creation time and leaves url, path and version unset. Identity is package
 * name plus version code: both equals methods and hashCode use only these. COMPARE_BY_DATE orders
 * entries by the numeric creation time.
 */
package com.lannomex.android.bormdm.app.management.app;

import com.lannomex.android.bormdm.app.queue.QueueItem;

import java.util.Comparator;

/**
 * One install (type 0), uninstall (type 1) or self-update (type 2) request and its progress, kept
 * in the app_info queue. Status: 0 done, 1 needs action, 2 already in target state, 3 to download
 * from url, 4 downloading, 5 rejected (newer version on the device). Silent install status: 44 not
 * silent, 45 silent pending, 46 silent done.
 */
public class AppInfo implements QueueItem {

    private static final long serialVersionUID = 1L;

    /**
     * Newest entry first, by the creation time in milliseconds.
     */
    public static final Comparator<AppInfo> COMPARE_BY_DATE = new Comparator<AppInfo>() {
        // Returns -1 when first is newer, so a sort puts it ahead; for example, times 2000 and
        // 1000 give -1. Null or non-numeric times count as 0 and so sort after entries with
        // positive times.
        @Override
        public int compare(AppInfo first, AppInfo second) {
            long firstTime = parseTime(first.createdAt);
            long secondTime = parseTime(second.createdAt);
            return firstTime < secondTime ? 1 : (firstTime == secondTime ? 0 : -1);
        }
    };

    /**
     * transient, so Java serialization leaves the queue id out, while processId is written.
     */
    private transient Long queueId;
    private Integer processId;

    private String packageName;
    private String url;
    private int status;
    private int type;
    private String messageId;
    private String createdAt;
    private boolean visible;
    private String path;
    private Integer versionCode;
    private boolean mdmApp;
    private boolean removeAppOnMDMRemoval;
    private String appName;
    private String imageUrl;
    /**
     * -1 until setDownloadId stores a download's id.
     */
    private long downloadId = -1;
    private long downloadTime;
    private int downloadCount;
    /**
     * Starts at 44, the not-silent state.
     */
    private int silentInstallStatus = 44;

    public AppInfo(String packageName, String url, int status, int type, String messageId, String createdAt,
                   boolean visible, String path, Integer versionCode, boolean mdmApp, boolean removeAppOnMDMRemoval) {
        this.packageName = packageName;
        this.url = url;
        this.status = status;
        this.type = type;
        this.messageId = messageId;
        this.createdAt = createdAt;
        this.visible = visible;
        this.path = path;
        this.versionCode = versionCode;
        this.mdmApp = mdmApp;
        this.removeAppOnMDMRemoval = removeAppOnMDMRemoval;
    }

    /**
     * The creation time is the current time in milliseconds written as a decimal string, which
     * parseTime reads back for sorting.
     */
    public AppInfo(String packageName, int status, int type, String messageId) {
        this(packageName, null, status, type, messageId, Long.toString(System.currentTimeMillis()),
                true, null, null, false, false);
    }

    /**
     * Treats a null or unparsable time as 0 instead of throwing, so sorting cannot fail on bad
     * data.
     */
    private static long parseTime(String time) {
        try {
            return time == null ? 0 : Long.parseLong(time);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getPackageName() {
        return packageName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public String getMessageId() {
        return messageId;
    }

    public Integer getVersionCode() {
        return versionCode;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public long getDownloadTime() {
        return downloadTime;
    }

    public void setDownloadTime(long downloadTime) {
        this.downloadTime = downloadTime;
    }

    public int getSilentInstallStatus() {
        return silentInstallStatus;
    }

    public void setSilentInstallStatus(int silentInstallStatus) {
        this.silentInstallStatus = silentInstallStatus;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean isMdmApp() {
        return mdmApp;
    }

    public boolean isRemoveAppOnMDMRemoval() {
        return removeAppOnMDMRemoval;
    }

    public void increaseDownloadCount() {
        downloadCount++;
    }

    /**
     * Same package and same version code (both may be null).
     */
    public boolean equals(String packageName, Integer versionCode) {
        // A null package never matches, so two distinct entries without a package are unequal.
        // Versions match when both are null or both are equal: ("a", null) matches ("a", null) but
        // not ("a", 3).
        return this.packageName != null && this.packageName.equals(packageName)
                && (this.versionCode == null ? versionCode == null : this.versionCode.equals(versionCode));
    }

    @Override
    public boolean equals(Object o) {
        // The same instance is equal to itself even when its package name is null, which the
        // two-argument equals would reject.
        if (this == o) return true;
        if (!(o instanceof AppInfo)) return false;
        AppInfo other = (AppInfo) o;
        return equals(other.packageName, other.versionCode);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal entries hash alike; both fields null
        // gives 0.
        int result = packageName != null ? packageName.hashCode() : 0;
        return 31 * result + (versionCode != null ? versionCode.hashCode() : 0);
    }

    @Override
    public Long getQueueId() {
        return queueId;
    }

    @Override
    public void setQueueId(Long queueId) {
        this.queueId = queueId;
    }

    @Override
    public Integer getProcessId() {
        return processId;
    }

    @Override
    public void setProcessId(Integer processId) {
        this.processId = processId;
    }

    @Override
    public String toString() {
        return "AppInfo{packageName=" + packageName + ", type=" + type + ", status=" + status
                + ", versionCode=" + versionCode + ", messageId=" + messageId + ", path=" + path
                + ", downloadId=" + downloadId + ", downloadCount=" + downloadCount
                + ", silentInstallStatus=" + silentInstallStatus + "}";
    }
}
