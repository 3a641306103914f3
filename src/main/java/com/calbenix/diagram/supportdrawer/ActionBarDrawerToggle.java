/*
 * Adds only a constructor, which forwards the activity, the drawer layout, the drawer image and
 * the open and close description resources unchanged to the support class.
 */
package com.calbenix.diagram.supportdrawer;

import android.app.Activity;

/**
 * The support library's ActionBarDrawerToggle, bound to this package's DrawerLayout.
 */
public class ActionBarDrawerToggle extends android.support.v4.app.ActionBarDrawerToggle {

	public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerImageRes,
			int openDrawerContentDescRes, int closeDrawerContentDescRes) {
		super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
	}
}
