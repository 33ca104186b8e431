/*
 * Forwards default permission policy and permission grant state requests to a KioskDeviceManager
 * built fresh from the same context on every call. It returns that manager's result and keeps no
 * state between calls.
 */
package com.lannomex.android.bormdm.app.management.device;

import android.content.Context;

import java.util.List;

public class RestrictionDeviceManager2 extends EdgeScreenDeviceManager {

	public RestrictionDeviceManager2(Context context) {
		super(context);
	}

	@Override
    public boolean setDefaultPermissionPolicy(Integer policy) {
        return new KioskDeviceManager(context).setDefaultPermissionPolicy(policy);
    }

    @Override
    public boolean setPermissionGrantStates(List<String> grantStates) {
        return new KioskDeviceManager(context).setPermissionGrantStates(grantStates);
    }
}
