package com.calbenix.testing;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its own code: Robolectric's TabHost shadow keeps tabs in a list of its own and
 * looks the tab widget up in the activity, so a TabHost built before it is attached (the style
 * browser) gets none and its tab widget gets no tab views (the shape selector).
 */
@Implements(TabHost.class)
public class TabHostShadow extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}
}
