package com.lannomex.android.bormdm.app.management.screenlock;

import android.content.Context;

/**
 * Structure class to keep {@link Context} reference
 */
public class ContextHolder {
    /**
     * Package-private, so subclasses and classes in this package read it directly.
     */
    final Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }
}
