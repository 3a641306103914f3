package com.calbenix.testing;

import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's TabHost shadow looks the tab widget up in the activity, so a TabHost built before
 * it is attached (the style browser) gets none; this one returns the widget that setup() found.
 */
@Implements(TabHost.class)
public class TabHostShadow extends ShadowTabHost {
    @RealObject TabHost real;

    @Implementation
    @Override
    protected TabWidget getTabWidget() {
        return ReflectionHelpers.getField(real, "mTabWidget");
    }
}
