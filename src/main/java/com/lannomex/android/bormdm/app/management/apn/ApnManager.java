/*
 * Base APN applier that rejects any list by throwing NotSupportedException; a subclass overrides
 * apply where the device supports it.
 */
package com.lannomex.android.bormdm.app.management.apn;

import com.lannomex.android.bormdm.app.management.NotSupportedException;

import java.util.List;

public class ApnManager {


	public void apply(List<String> apns) throws NotSupportedException {

        throw  new NotSupportedException();
    }
}
