/*
 * Switches air command and air view modes through the restriction policy inherited from the
 * superclass. Any exception is logged and swallowed, so callers never see a failure.
 */
package com.lannomex.android.bormdm.app.management.device;

import android.app.enterprise.RestrictionPolicy;
import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;

public class AirFeatureDeviceManager extends ExchangeDeviceManager {

    /**
     * Air command, air view and edge screen switches live in the restriction policy.
     */
    protected final RestrictionPolicy airFeaturePolicy;

    public AirFeatureDeviceManager(Context context) {
        super(context);
        // Reads the inherited restrictionPolicy only after super(context) has returned, so this
        // alias holds whatever the superclass left in that field.
        airFeaturePolicy = restrictionPolicy;
    }

    @Override
    protected void allowAirCommandMode(boolean enabled) {
        try {
            airFeaturePolicy.allowAirCommandMode(enabled);
        } catch (Exception e) {
            AppLogger.error("SamDeviceManMdm52", "Exception : " + e);
        }
    }

    @Override
    protected void allowAirViewMode(boolean enabled) {
        try {
            airFeaturePolicy.allowAirViewMode(enabled);
        } catch (Exception e) {
            AppLogger.error("SamDeviceManMdm52", "Exception : " + e);
        }
    }
}
