package com.lannomex.android.bormdm.app;

/**
 * Tells whether this is an operator build, from the build flavour.
 */
public class OperatorConfig {

    public boolean isOperatorSpecific() {
        return !getOperatorName().isEmpty();
    }

    /**
     * The flavour name, e.g. "byod"; empty for the generic build.
     */
    public String getOperatorName() {
        return AppBuildConfig.FLAVOR;
    }
}
