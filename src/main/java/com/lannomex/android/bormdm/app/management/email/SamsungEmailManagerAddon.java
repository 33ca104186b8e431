package com.lannomex.android.bormdm.app.management.email;

import android.content.Context;

/**
 * Email manager of the Samsung addon: the reflective account calls of
 * ReflectiveSamsungEmailManager.
 */
public class SamsungEmailManagerAddon extends ReflectiveSamsungEmailManager {

    public SamsungEmailManagerAddon(Context context) {
        super(context);
    }
}
