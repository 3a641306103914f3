/*
 * Robolectric tests that the open-document list comes back after the activity stops and starts
 * again, is recreated, or starts with a fresh SessionStorage as a new process would. Each test
 * starts through AppHost, opens diagrams from the start screen and stops through
 * AppHost.controller before checking DiagramApp.documents.
 */
package com.calbenix.nodescapef;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.calbenix.diagram.DiagramApp;
import com.calbenix.diagram.FileBrowseFragment;
import com.calbenix.diagram.Preferences;
import com.calbenix.diagram.SessionStorage;
import com.calbenix.testing.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** Open documents kept across pauses, new activities, new processes and rotation. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void sessionWithLostFileSurvivesNextPause() {
        FdiaActivity act = AppHost.start();
        AppHost.newDiagram(act);
        File saved = new File(act.getFilesDir(), "kept.nsd");
        // The test expects save to return 0; the second diagram opened below stays unsaved.
        assertEquals(0, DiagramApp.documents.getCurrent().save(saved.getPath()));
        act.mNavPanel.showStart();
        // Runs posted work so the start screen is in place before its create button is clicked
        // again.
        ShadowLooper.idleMainLooper();
        AppHost.newDiagram(act);
        AppHost.controller.pause().stop();
        assertTrue(saved.delete());

        // Two documents were open at stop, so the count of 1 below asserts that one of them is
        // dropped once the session is read back.
        DiagramApp.session = new SessionStorage(DiagramApp.appContext); // as in a new process
        AppHost.start();
        assertEquals(1, DiagramApp.documents.count());
        // No assertion follows: the test passes if pausing the restored session throws nothing.
        AppHost.controller.pause();
    }

    @Test
    public void lostFileOfLastCurrentDocumentLeavesTheOtherCurrent() {
        FdiaActivity act = AppHost.start();
        AppHost.newDiagram(act);
        act.mNavPanel.showStart();
        ShadowLooper.idleMainLooper();
        AppHost.newDiagram(act);
        File saved = new File(act.getFilesDir(), "last.nsd");
        assertEquals(0, DiagramApp.documents.getCurrent().save(saved.getPath()));
        AppHost.controller.pause().stop();
        // Here the deleted file belongs to the diagram that was current at stop, so the restart
        // must pick another current document.
        assertTrue(saved.delete());

        DiagramApp.session = new SessionStorage(DiagramApp.appContext); // as in a new process
        AppHost.start();
        assertEquals(1, DiagramApp.documents.count());
        assertNotNull(DiagramApp.documents.getCurrent());
    }

    @Test
    public void newActivityRestoresStashedDocuments() {
        AppHost.newDiagram(AppHost.start());
        AppHost.controller.pause().stop();

        // With the same SessionStorage, the second activity must reopen the one document and show
        // the fragment tagged Diagram.
        FdiaActivity second = AppHost.start();
        assertEquals(1, DiagramApp.documents.count());
        assertEquals("Diagram", second.mNavPanel.currentFragmentTag());
    }

    @Test
    public void transmitterKeepsOpenDocuments() {
        AppHost.newDiagram(AppHost.start());
        AppHost.controller.pause().stop();
        Preferences.Transmitter t = Robolectric.buildActivity(Preferences.Transmitter.class).create().get();
        // The Transmitter activity, created while the diagram activity is stopped, must put a
        // serializable persist extra in its result intent.
        assertNotNull(shadowOf(t).getResultIntent().getSerializableExtra("persist"));

        AppHost.controller.restart().resume();
        assertEquals(1, DiagramApp.documents.count());
    }

    @Test
    public void saveAsAfterRotationWritesFile() {
        FdiaActivity act = AppHost.start();
        AppHost.newDiagram(act);
        shadowOf(act).clickMenuItem(R.id.save_as);
        ShadowLooper.idleMainLooper();
        // recreate rebuilds the activity as a rotation does; the Save As file browser must still
        // be the current fragment afterwards.
        act = AppHost.controller.recreate().get();

        FileBrowseFragment fb = (FileBrowseFragment) act.mNavPanel.currentFragment();
        ((EditText) fb.getView().findViewById(R.id.filename)).setText("turned");
        String path = fb.getFilePath();
        fb.getView().findViewById(R.id.okbut).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(new File(path).exists());
    }
}
