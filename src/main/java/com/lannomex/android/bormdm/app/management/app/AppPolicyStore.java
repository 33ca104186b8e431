/*
 * Holds a context and a PrefManager built from it, but defines no methods that use them.
 */
package com.lannomex.android.bormdm.app.management.app;

import android.content.Context;

import com.lannomex.android.bormdm.app.PrefManager;

public class AppPolicyStore {
    private Context context;
    private PrefManager appHelper;

    public AppPolicyStore(Context context) {
        this.context = context;
        this.appHelper = new PrefManager(context);
    }
}
