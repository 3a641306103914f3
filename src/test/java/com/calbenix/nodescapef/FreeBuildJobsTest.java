/*
 * Robolectric tests of the free build's jobs, starting from the start screen. Each test begins in
 * AppHost with one new diagram open, then works through menu items, navigation panel buttons and
 * dialogs, calling ShadowLooper.idleMainLooper after each step so that posted work and fragment
 * changes finish before the asserts. The tests check the diagram screen and its ad area, preset
 * versions and renaming, the document list, exporting and sharing, opening files with their
 * styles, view intents, and the save prompt on exit, including a save-as that fails.
 */
package com.calbenix.nodescapef;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Spinner;

import com.calbenix.diagram.DiagramApp;
import com.calbenix.diagram.FileBrowseFragment;
import com.calbenix.diagram.StylePresetBrowser;
import com.calbenix.diagram.StylePresets;
import com.calbenix.nodecore.DiagramFile;
import com.calbenix.nodecore.command.MakeNode;
import com.calbenix.nodecore.node.NodeShape;
import com.calbenix.testing.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/**
 * The free build's jobs from the start screen: a new diagram from a built-in or renamed preset,
 * opening files and view intents, the full version menu item, the document drawer and the
 * save-on-exit prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class FreeBuildJobsTest {
    FdiaActivity act;

    @Before
    public void start() {
        // Every test starts with the start screen left behind and one new diagram open, so the
        // document count begins at 1.
        act = AppHost.start();
        AppHost.newDiagram(act);
    }

    @Test
    public void createFromPresetOpensDiagramScreenWithFallbackAd() {
        assertEquals("Diagram", act.mNavPanel.currentFragmentTag());
        DiagramFragment df = (DiagramFragment) act.mNavPanel.currentFragment();
        assertNotNull(df.dview);
        assertNotNull(df.sbrowse);
        assertTrue(df.dview.dc.diagram.nodeStyles.size() > 0);

        LinearLayout adlay = (LinearLayout) df.getView().findViewById(R.id.adlay);
        // The ad layout holds two children: the first is hidden and the second, a SelfAd, is
        // visible.
        assertEquals(2, adlay.getChildCount());
        assertEquals(View.GONE, adlay.getChildAt(0).getVisibility());
        assertTrue(adlay.getChildAt(1) instanceof SelfAd);
        assertEquals(View.VISIBLE, adlay.getChildAt(1).getVisibility());
    }

    @Test
    public void outdatedPresetIsReloadedFromBuiltin() throws Exception {
        StylePresets sp = DiagramApp.appContext.stylePresets;
        String name = sp.getNames(true).get(0);
        int idx = sp.builtinId(name);
        // A stored copy of an older version gets replaced by the built-in one on the next new diagram.
        String path = sp.getPathFor(name);
        String old = new String(java.nio.file.Files.readAllBytes(new File(path).toPath()), "UTF-8");
        java.nio.file.Files.write(new File(path).toPath(),
                old.replace(":psetv:1:" + StylePresets.builtinVersions[idx], ":psetv:1:9").getBytes("UTF-8"));
        assertEquals(9, DiagramFile.readMetadata(path, act).getInt("psetv"));

        // newDiagramFromPreset returns an index of 0 or more on success. After the call, the
        // stored file must carry the built-in version again.
        assertTrue(DiagramApp.documents.newDiagramFromPreset(name) >= 0);
        assertEquals(StylePresets.builtinVersions[idx], DiagramFile.readMetadata(path, act).getInt("psetv"));
    }

    @Test
    public void fullVersionItemOpensStorePage() {
        // The full version item must start an ACTION_VIEW intent carrying the market details URI
        // for the other package.
        shadowOf(act).clickMenuItem(R.id.fullvers);
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("market://details?id=com.calbenix.nodescape", i.getDataString());
    }

    @Test
    public void drawerListsOpenDocument() {
        ListView lst = (ListView) act.mNavPanel.findViewById(R.id.navlist);
        // The drawer lists only the single open document, shown under its title.
        assertEquals(1, lst.getAdapter().getCount());
        assertEquals(DiagramApp.documents.getCurrent().getTitle(), lst.getAdapter().getItem(0));
    }

    @Test
    public void backWithUnsavedDiagramAsksToSave() {
        DiagramFragment df = (DiagramFragment) act.mNavPanel.currentFragment();
        // Adding a node marks the document unsaved, which is the condition for the exit prompt.
        df.dview.dc.runCommand(new MakeNode(df.dview.dc.editor, 0, 0));
        assertTrue(DiagramApp.documents.anyUnsaved());
        // Back first leaves fullscreen-able and browsing states; a few presses reach the prompt.
        for (int n = 0; n < 5 && act.getSupportFragmentManager().findFragmentByTag("SaveExitDialog") == null; n++) {
            act.onBackPressed();
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(act.getSupportFragmentManager().findFragmentByTag("SaveExitDialog"));
        // While the prompt is open, the activity must not be finishing.
        assertFalse(act.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void exportedImageHasNoOnScreenMarks() throws Exception {
        DiagramFragment df = (DiagramFragment) act.mNavPanel.currentFragment();
        // The node uses the JOINT shape with border colour 0 and empty text, so an export with no
        // on-screen marks shows nothing of the node above the credit strip.
        MakeNode mk = new MakeNode(df.dview.dc.editor, 0, 0);
        df.dview.dc.runCommand(mk);
        mk.node.style.shapeId = NodeShape.JOINT;
        mk.node.style.borderColor = 0;
        mk.node.setText("");
        // The export flow has three steps: the menu item, OK on the options screen, then the
        // ExportBrowse file browser with the name "joint". The path is read before OK is clicked
        // so the written PNG can be opened afterwards.
        shadowOf(act).clickMenuItem(R.id.export);
        ShadowLooper.idleMainLooper();
        act.mNavPanel.currentFragment().getView().findViewById(R.id.okbut).performClick();
        ShadowLooper.idleMainLooper();
        FileBrowseFragment fb = (FileBrowseFragment) act.getSupportFragmentManager().findFragmentByTag("ExportBrowse");
        ((EditText) fb.getView().findViewById(R.id.filename)).setText("joint");
        String path = fb.getFilePath();
        fb.getView().findViewById(R.id.okbut).performClick();
        ShadowLooper.idleMainLooper();

        byte[] png = java.nio.file.Files.readAllBytes(new File(path).toPath());
        Bitmap img = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The credit strip takes the bottom 70 rows; above it only the background may show.
        for (int y = 0; y < img.getHeight() - 70; y++)
            for (int x = 0; x < img.getWidth(); x++)
                assertEquals(img.getPixel(0, 0), img.getPixel(x, y));
    }

    @Test
    public void newDiagramFromRenamedBuiltinPreset() {
        // The style manager is started by intent and built from it. The built-in "Logic" preset is
        // chosen by its index in the name list and renamed through the latest alert dialog.
        shadowOf(act).clickMenuItem(R.id.styleman);
        StylePresetBrowser spb = Robolectric.buildActivity(StylePresetBrowser.class,
                shadowOf(act).getNextStartedActivity()).setup().get();
        ListView sets = (ListView) spb.findViewById(R.id.setlist);
        sets.performItemClick(null, DiagramApp.appContext.stylePresets.getNames(true).indexOf("Logic"), 0);
        spb.findViewById(R.id.renamebut).performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("My Logic");
        AppHost.confirm();

        // The new-diagram dialog's spinner is indexed by the same name list, so "My Logic" is
        // found under its new name. A second document with node styles must be created.
        act.mNavPanel.findViewById(R.id.newbut).performClick();
        Spinner spin = (Spinner) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.stylespin);
        spin.setSelection(DiagramApp.appContext.stylePresets.getNames(true).indexOf("My Logic"));
        AppHost.confirm();
        assertEquals(2, DiagramApp.documents.count());
        assertTrue(DiagramApp.getActiveDiagram().diagram.nodeStyles.size() > 0);
    }

    @Test
    public void openWithStylesOfOpenFileMakesNewDiagram() {
        String path = new File(FileBrowseFragment.getDefaultSaveDir(), "a.nsd").getPath();
        // save returns 0 on success, and the browser then opens a.nsd by the name typed in.
        assertEquals(0, DiagramApp.documents.getCurrent().save(path));
        act.mNavPanel.findViewById(R.id.openbut).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) act.findViewById(R.id.filename)).setText("a.nsd");
        act.findViewById(R.id.okmorebut).performClick();
        // Choosing item 1 from the list that okmorebut opens must add a second document, not
        // replace the current one.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals(2, DiagramApp.documents.count());
    }

    @Test
    public void replacedStylesUndoAndRedoTheFilesBackground() {
        com.calbenix.nodecore.Diagram diagram = DiagramApp.getActiveDiagram().diagram;
        int own = diagram.bgColor;
        // b.nsd is saved with the background 0xFF336699, then the original colour is put back
        // before the current document is saved as a.nsd.
        diagram.bgColor = 0xFF336699;
        assertEquals(0, DiagramFile.save(diagram, new File(FileBrowseFragment.getDefaultSaveDir(), "b.nsd").getPath(), act));
        diagram.bgColor = own;
        assertEquals(0, DiagramApp.documents.getCurrent().save(new File(FileBrowseFragment.getDefaultSaveDir(), "a.nsd").getPath()));
        act.mNavPanel.findViewById(R.id.openbut).performClick();
        ShadowLooper.idleMainLooper();
        // The folder's tab, as a.nsd, just saved, is the recent tab's choice.
        ((android.widget.TabHost) act.findViewById(R.id.tabhost)).setCurrentTab(1);
        ((EditText) act.findViewById(R.id.filename)).setText("b.nsd");
        act.findViewById(R.id.okmorebut).performClick();
        // Replace w/ styles
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        ShadowLooper.idleMainLooper();
        // Replacing the styles must also take over b.nsd's background colour. Undo must then
        // restore the previous colour and redo must bring b.nsd's back.
        assertEquals(0xFF336699, diagram.bgColor);

        DiagramFragment df = (DiagramFragment) act.mNavPanel.currentFragment();
        df.getHistory().undo(false);
        assertEquals(own, diagram.bgColor);
        df.getHistory().redo();
        assertEquals(0xFF336699, diagram.bgColor);
    }

    @Test
    public void viewIntentForMissingFileShowsStartScreen() {
        // A view intent for a file that does not exist must leave the new activity on the start
        // screen.
        FdiaActivity a2 = Robolectric.buildActivity(FdiaActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("file:///missing.nsd"))).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("OpenBrowse", a2.mNavPanel.currentFragmentTag());
    }

    @Test
    public void sharedDiagramGoesOutAsReadableContentUri() {
        shadowOf(act).clickMenuItem(R.id.sharefile);
        // Sharing the file must start a chooser that wraps a send intent with a readable content
        // stream.
        assertReadableContentStream(shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void sharedImageGoesOutAsReadableContentUri() {
        DiagramFragment df = (DiagramFragment) act.mNavPanel.currentFragment();
        // A node is added first, presumably so that the shared image is not empty; after the
        // options screen's OK, the chooser is checked like the shared file.
        df.dview.dc.runCommand(new MakeNode(df.dview.dc.editor, 0, 0));
        shadowOf(act).clickMenuItem(R.id.shareimage);
        ShadowLooper.idleMainLooper();
        act.mNavPanel.currentFragment().getView().findViewById(R.id.okbut).performClick();
        ShadowLooper.idleMainLooper();
        assertReadableContentStream(shadowOf(act).getNextStartedActivity());
    }

    private void assertReadableContentStream(Intent chooser) {
        // The chooser carries the send intent in EXTRA_INTENT, and that intent carries the stream
        // URI. The URI must use the content scheme and be queryable through this activity's
        // resolver, with a first row whose SIZE is greater than 0.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        try (android.database.Cursor c = act.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertTrue(c.getLong(c.getColumnIndex(android.provider.OpenableColumns.SIZE)) > 0);
        }
    }

    @Test
    public void failedSaveAsOnExitKeepsAppAndDocument() throws Exception {
        DiagramFragment df = (DiagramFragment) act.mNavPanel.currentFragment();
        df.dview.dc.runCommand(new MakeNode(df.dview.dc.editor, 0, 0));
        // The same back loop as above reaches the save prompt, and confirming it opens the file
        // browser in the container.
        for (int n = 0; n < 5 && act.getSupportFragmentManager().findFragmentByTag("SaveExitDialog") == null; n++) {
            act.onBackPressed();
            ShadowLooper.idleMainLooper();
        }
        AppHost.confirm();
        FileBrowseFragment fb = (FileBrowseFragment) act.getSupportFragmentManager().findFragmentById(R.id.container);
        // The name's folder is a plain file, so nothing can be written there.
        assertTrue(new File(FileBrowseFragment.getDefaultSaveDir(), "plain").createNewFile());
        ((EditText) fb.getView().findViewById(R.id.filename)).setText("plain/x");
        fb.getView().findViewById(R.id.okbut).performClick();
        ShadowLooper.idleMainLooper();
        // After the failed save the app must stay open and still hold its single document.
        assertFalse(act.isFinishing());
        assertEquals(1, DiagramApp.documents.count());
    }
}
