package com.lannomex.android.bormdm.app.management.device;

import android.content.Context;

import java.util.List;

public class RestrictionDeviceManager2 extends EdgeScreenDeviceManager {

	public RestrictionDeviceManager2(Context context) {
		super(context);
	}

	@Override
    public boolean setGpsState(Integer state) {
        // A new KioskDeviceManager is built on every call. Nothing is cached between calls.
        return new KioskDeviceManager(context).setGpsState(state);
    }

    @Override
    public boolean setAppsAllowed(List<String> appsAllowed) {
        return new KioskDeviceManager(context).setAppsAllowed(appsAllowed);
    }
}
