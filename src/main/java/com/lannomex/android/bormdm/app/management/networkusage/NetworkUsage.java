/*
 * Holds one mutable traffic record. The plain setters overwrite a counter, while the Delta setters
 * add to it, so a record can be built up from increments. Mobile traffic is kept in two parts: the
 * public mobile getters return the sum of both parts, and the package-private getMobileSentData,
 * getMobileReceivedData and telephony getters return each part on its own. Within the package, id,
 * user name, network name, period and source can be read back next to the counters.
 */
package com.lannomex.android.bormdm.app.management.networkusage;

/**
 * One stored traffic record: the "base" reading of the byte counters, or the "current" usage of
 * one user on one day (hourStart is that day's local midnight). Byte values are counted
 * separately for mobile traffic seen while mobile data was unavailable (the telephony fields);
 * getMobileSent and getMobileReceived include them.
 */
public class NetworkUsage {

    /**
     * Starts at -1 until setId assigns a value.
     */
    private long id = -1;
    private String userName;
    private String networkName;
    private long hourStart;
    private String period;
    private String source;
    private long wifiSent;
    private long wifiReceived;
    private long mobileSent;
    private long mobileReceived;
    private long mobileSentTelephony;
    private long mobileReceivedTelephony;

    /**
     * Leaves userName null; only the other constructor sets it, and there is no setter.
     */
    public NetworkUsage() {
    }

    public NetworkUsage(String userName) {
        this.userName = userName;
    }

    long getId() {
        return id;
    }

    void setId(long id) {
        this.id = id;
    }

    String getUserName() {
        return userName;
    }

    String getNetworkName() {
        return networkName;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    long getHourStart() {
        return hourStart;
    }

    public void setHourStart(long hourStart) {
        this.hourStart = hourStart;
    }

    String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public long getWifiSent() {
        return wifiSent;
    }

    public void setWifiSent(long wifiSent) {
        this.wifiSent = wifiSent;
    }

    /**
     * Adds rather than replaces, e.g. wifiSent 1000 with delta 250 becomes 1250.
     */
    public void setWifiSentDelta(long delta) {
        this.wifiSent += delta;
    }

    public long getWifiReceived() {
        return wifiReceived;
    }

    public void setWifiReceived(long wifiReceived) {
        this.wifiReceived = wifiReceived;
    }

    public void setWifiReceivedDelta(long delta) {
        this.wifiReceived += delta;
    }

    /**
     * Example: mobileSent 300 plus mobileSentTelephony 200 returns 500.
     */
    public long getMobileSent() {
        return mobileSent + mobileSentTelephony;
    }

    public void setMobileSent(long mobileSent) {
        this.mobileSent = mobileSent;
    }

    /**
     * Changes only the data part; the telephony part has its own delta setter.
     */
    public void setMobileSentDelta(long delta) {
        this.mobileSent += delta;
    }

    public long getMobileReceived() {
        return mobileReceived + mobileReceivedTelephony;
    }

    public void setMobileReceived(long mobileReceived) {
        this.mobileReceived = mobileReceived;
    }

    public void setMobileReceivedDelta(long delta) {
        this.mobileReceived += delta;
    }

    /**
     * The data part alone, without the telephony bytes that getMobileSent adds.
     */
    long getMobileSentData() {
        return mobileSent;
    }

    long getMobileReceivedData() {
        return mobileReceived;
    }

    long getMobileSentTelephony() {
        return mobileSentTelephony;
    }

    public void setMobileSentTelephony(long mobileSentTelephony) {
        this.mobileSentTelephony = mobileSentTelephony;
    }

    public void setMobileSentTelephonyDelta(long delta) {
        this.mobileSentTelephony += delta;
    }

    long getMobileReceivedTelephony() {
        return mobileReceivedTelephony;
    }

    public void setMobileReceivedTelephony(long mobileReceivedTelephony) {
        this.mobileReceivedTelephony = mobileReceivedTelephony;
    }

    public void setMobileReceivedTelephonyDelta(long delta) {
        this.mobileReceivedTelephony += delta;
    }
}
