/*
 * Adds nothing to ContextHolder; its constructor only hands the context on.
 */
package com.lannomex.android.bormdm.app.management.screenlock;

import android.content.Context;

public class DefaultContextHolder extends ContextHolder {
    public DefaultContextHolder(final Context context) {
        super(context);
    }
}
