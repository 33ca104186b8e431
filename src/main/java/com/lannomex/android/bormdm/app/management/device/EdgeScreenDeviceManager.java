/*
 * Adds one edge screen switch on top of the air-feature layer. It passes the fixed
 * ALL_EDGE_SCREEN_FUNCTIONS value and the enabled flag to the policy's allowEdgeScreen in a single
 * call.
 */
package com.lannomex.android.bormdm.app.management.device;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;

public class EdgeScreenDeviceManager extends AirFeatureDeviceManager {

    private static final int ALL_EDGE_SCREEN_FUNCTIONS = 31;

    public EdgeScreenDeviceManager(Context context) {
        super(context);
    }

    @Override
    protected void allowEdgeFunctions(boolean enabled) {
        try {
            airFeaturePolicy.allowEdgeScreen(ALL_EDGE_SCREEN_FUNCTIONS, enabled);
        } catch (Exception e) {
            AppLogger.error("SamDeviceManMdm52", "Exception : " + e);
        }
    }

}
