/*
 * One Robolectric test that starts the launcher activity through AppHost, with native graphics. It
 * checks that the app's Application class is used, that the start screen's file browser shows its
 * create area, and that the tutorial dialog is showing. It then draws the window's decor view into
 * a bitmap and saves it as a PNG under target/.
 */
package com.calbenix.nodescapef;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.calbenix.diagram.DiagramApp;
import com.calbenix.diagram.FileBrowseFragment;
import com.calbenix.diagram.TutorialDialog;
import com.calbenix.testing.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the launcher activity in its host, with a picture of its window in target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void firstStartShowsStartScreenAndTutorial() throws Exception {
        FdiaActivity act = AppHost.start();
        assertTrue(act.getApplication() instanceof DiagramApp);

        FileBrowseFragment f = (FileBrowseFragment) act.mNavPanel.currentFragment();
        assertEquals("OpenBrowse", act.mNavPanel.currentFragmentTag());
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.createarea).getVisibility());
        // On first start the tutorial must be the dialog most recently shown, and it must still be
        // showing.
        assertTrue(ShadowDialog.getLatestDialog() instanceof TutorialDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        View root = act.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size. Native graphics mode makes draw
        // produce real pixels for the PNG.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative to the working directory the tests run in.
        File out = new File("target/start-screen.png");
        try (FileOutputStream fo = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, fo);
        }
        assertTrue(out.length() > 0);
    }
}
