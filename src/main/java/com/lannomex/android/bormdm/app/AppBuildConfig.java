package com.lannomex.android.bormdm.app;

/**
 * Build constants in the form of a generated BuildConfig; ACRA reads them through
 * {@code @ReportsCrashes(buildConfigClass = AppBuildConfig.class)}.
 */
public final class AppBuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "de.iotiq.android.gbs";
    public static final String BUILD_TYPE = "release";
    // Empty for the generic build; an operator build names its operator here.
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
