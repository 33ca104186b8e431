/*
 * Builds a vertical layout whose child at index 0 is a horizontal row of equal-width buttons, one
 * per added tab. Callers create a tab with newTab, then pass it to addTab. addTab wires the
 * button's click to selectTab and points the tab at any fragment the support FragmentManager
 * already holds under its tag. selectTab is the only place that changes selectedTab, calls the
 * listeners and refreshes every button's selected state, so tabs and tabButtons must stay
 * index-aligned.
 */
package com.lannomex.android.bormdm.app.tabs;

import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A strip of tab buttons above the content, standing in for the action bar tabs. Selecting a tab
 * calls its listener inside one support FragmentTransaction, which is committed afterwards. The
 * first tab added is selected at once.
 */
public class FragmentTabHost extends LinearLayout {

    /**
     * The row that holds the tab buttons; the constructor inserts it before any other child.
     */
    private final LinearLayout tabStrip;
    /**
     * Parallel to tabButtons: the button at index i belongs to the tab at index i, which the
     * refresh loop in selectTab relies on.
     */
    private final List<Tab> tabs = new ArrayList<>();
    private final List<Button> tabButtons = new ArrayList<>();
    /**
     * Null only until the first addTab; after that it never returns to null, because selectTab
     * ignores a null tab.
     */
    private Tab selectedTab;

    public FragmentTabHost(Context context) {
        this(context, null);
    }

    public FragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        tabStrip = new LinearLayout(context);
        tabStrip.setOrientation(HORIZONTAL);
        // Index 0 keeps the strip above any children added later, such as those inflated from XML.
        addView(tabStrip, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public Tab newTab(String tag) {
        // Tab's constructor is package-private; this binds the tab to this host, whose context
        // Tab.setText uses to resolve the label.
        return new Tab(this, tag);
    }

    public void addTab(final Tab tab) {
        Button button = new Button(getContext(), null, android.R.attr.buttonBarButtonStyle);
        // The label is copied once here, so setText must be called on the tab before addTab.
        button.setText(tab.getText());
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(tab);
            }
        });
        // Width 0 with weight 1 shares the strip evenly: with three tabs, each button takes a
        // third of the width.
        tabStrip.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        tabs.add(tab);
        tabButtons.add(button);

        // A fragment restored by the FragmentManager (e.g. after rotation) is reused and hidden
        // until its tab is selected.
        FragmentManager fm = getFragmentManager();
        // The lookup uses the same tag, so tags must be unique per host, or two tabs would share
        // one restored fragment.
        Fragment restored = fm.findFragmentByTag(tab.getTag());
        if (restored != null) {
            tab.setFragment(restored);
            // The hide goes in its own transaction, committed before any selection transaction
            // below is started.
            fm.beginTransaction().hide(restored).commit();
        }

        // The first tab added is selected through selectTab, so its listener's onTabSelected runs
        // and the button is marked; later tabs only get an unselected button.
        if (selectedTab == null) {
            selectTab(tab);
        } else {
            button.setSelected(false);
        }
    }

    public Tab getSelectedTab() {
        return selectedTab;
    }

    public void selectTab(Tab tab) {
        // A null tab is ignored and the current selection is kept.
        if (tab == null) {
            return;
        }
        // One transaction is shared by the unselect and select callbacks, so switching from tab A
        // to tab B applies A's removal and B's showing in a single commit.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Touching the current tab again only reports a reselect; selectedTab and the other
        // listeners are left alone.
        if (tab == selectedTab) {
            if (tab.getTabListener() != null) {
                tab.getTabListener().onTabReselected(tab, ft);
            }
        } else {
            if (selectedTab != null && selectedTab.getTabListener() != null) {
                // The old tab is reported before selectedTab moves on, so its listener still
                // receives itself as the tab.
                selectedTab.getTabListener().onTabUnselected(selectedTab, ft);
            }
            selectedTab = tab;
            if (tab.getTabListener() != null) {
                tab.getTabListener().onTabSelected(tab, ft);
            }
        }
        // Every button is refreshed, so exactly one shows as selected, whichever tab it was
        // before.
        for (int i = 0; i < tabs.size(); i++) {
            tabButtons.get(i).setSelected(tabs.get(i) == selectedTab);
        }
        // The transaction is committed only if a listener added an operation to it; with no
        // listener, nothing is committed.
        if (!ft.isEmpty()) {
            ft.commit();
        }
    }

    private FragmentManager getFragmentManager() {
        // A host inflated with a theme overlay sees a wrapper of the activity.
        Context context = getContext();
        // Unwraps ContextWrapper layers until a FragmentActivity is found; if the chain ends
        // without one, the cast below throws ClassCastException.
        while (!(context instanceof FragmentActivity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return ((FragmentActivity) context).getSupportFragmentManager();
    }
}
