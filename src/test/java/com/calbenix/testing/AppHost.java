package com.calbenix.testing;

import android.app.AlertDialog;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.calbenix.diagram.DiagramApp;
import com.calbenix.diagram.TutorialDialog;
import com.calbenix.nodescapef.DiagramFragment;
import com.calbenix.nodescapef.FdiaActivity;
import com.calbenix.nodescapef.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Starts the app as its launcher does. Robolectric keeps static fields from one test to the next
 * while a real start gets a new process, so what the app reads once per process is cleared first.
 */
public final class AppHost {
    private AppHost() {}

    /** The last started activity's controller, to pause, stop or recreate it. */
    public static ActivityController<FdiaActivity> controller;

    public static FdiaActivity start() {
        DiagramApp.prefs = null;
        TutorialDialog.manager = new TutorialDialog.Manager();
        // FileProvider keeps each authority's roots, and every test gets a new storage folder.
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        controller = Robolectric.buildActivity(FdiaActivity.class).setup();
        return controller.get();
    }

    /** The start screen's create button: a new diagram from the preset its spinner shows. */
    public static DiagramFragment newDiagram(FdiaActivity act) {
        View start = act.mNavPanel.currentFragment().getView();
        start.findViewById(R.id.newbutton).performClick();
        ShadowLooper.idleMainLooper();
        return (DiagramFragment) act.mNavPanel.currentFragment();
    }

    /** Presses the positive button of the latest alert dialog and runs what it posted. */
    public static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
