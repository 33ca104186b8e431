/*
 * Tabs are made through FragmentTabHost.newTab and configured with chained setters before addTab
 * reads their text and tag. The host later reads the listener on each selection and stores a
 * restored fragment with setFragment.
 */
package com.lannomex.android.bormdm.app.tabs;

import android.support.v4.app.Fragment;

/**
 * One tab of a {@link FragmentTabHost}: a tag, a label, a listener and the fragment it shows.
 */
public class Tab {

    private final FragmentTabHost host;
    /**
     * addTab uses this tag to look up a fragment the FragmentManager restored.
     */
    private final String tag;
    private CharSequence text;
    private FragmentTabListener tabListener;
    private Fragment fragment;

    Tab(FragmentTabHost host, String tag) {
        this.host = host;
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public CharSequence getText() {
        return text;
    }

    public Tab setText(int resId) {
        // The resource is resolved at once through the host's context, so changing it after addTab
        // does not update the button.
        this.text = host.getContext().getText(resId);
        return this;
    }

    public FragmentTabListener getTabListener() {
        return tabListener;
    }

    public Tab setTabListener(FragmentTabListener tabListener) {
        this.tabListener = tabListener;
        return this;
    }

    public Fragment getFragment() {
        return fragment;
    }

    /**
     * addTab sets this when the FragmentManager already holds a fragment under this tab's tag.
     */
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }
}
