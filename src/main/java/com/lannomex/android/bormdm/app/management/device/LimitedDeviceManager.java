/*
 * Device manager variant whose camera control always throws NotSupportedException; everything else
 * comes from DeviceAdminBase.
 */
package com.lannomex.android.bormdm.app.management.device;

import android.content.Context;

import com.lannomex.android.bormdm.app.management.NotSupportedException;

public class LimitedDeviceManager extends DeviceAdminBase {

    public LimitedDeviceManager(Context context) {
        super(context);
    }

    @Override
    public void setCameraAllowed(boolean allow) throws NotSupportedException {
        throw new NotSupportedException();
    }
}
