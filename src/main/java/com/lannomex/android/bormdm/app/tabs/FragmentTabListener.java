package com.lannomex.android.bormdm.app.tabs;

import android.support.v4.app.FragmentTransaction;

/**
 * Callbacks of a tab of {@link FragmentTabHost}. The host commits the transaction after the call.
 */
public interface FragmentTabListener {

    void onTabSelected(Tab tab, FragmentTransaction ft);

    void onTabUnselected(Tab tab, FragmentTransaction ft);

    void onTabReselected(Tab tab, FragmentTransaction ft);
}
