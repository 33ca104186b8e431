package com.lannomex.android.bormdm.app.tabs;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Base of the tabbed screens. The layout set with setContentView must hold the fragment container
 * {@code @android:id/tabcontent}; when it has no {@link FragmentTabHost} of its own, one is put
 * above it.
 */
public class BaseTabActivity extends AppCompatActivity {

    private FragmentTabHost tabHost;

    public FragmentTabHost getTabHost() {
        if (tabHost == null) {
            ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
            tabHost = findTabHost(content);
            if (tabHost == null) {
                View layout = content.getChildAt(0);
                content.removeView(layout);
                tabHost = new FragmentTabHost(this);
                tabHost.addView(layout, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
                content.addView(tabHost, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        return tabHost;
    }

    private static FragmentTabHost findTabHost(View view) {
        if (view instanceof FragmentTabHost) {
            return (FragmentTabHost) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                FragmentTabHost found = findTabHost(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
