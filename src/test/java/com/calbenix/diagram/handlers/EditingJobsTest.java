/*
 * Robolectric tests that work a diagram the way a user does, through DiagramDriver. Setup makes
 * nodes a and b, and each test then acts by taps, drags, toolbar buttons, menu items and the
 * activities those start, and checks the model. Many tests then undo or redo through the
 * fragment's history to check that a single step puts everything back. Activities the screen
 * starts are built with Robolectric from the next started intent.
 */
package com.calbenix.diagram.handlers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.calbenix.diagram.DiagramApp;
import com.calbenix.diagram.DocPropsDialog;
import com.calbenix.diagram.DocumentManager;
import com.calbenix.diagram.FileUtils;
import com.calbenix.diagram.R;
import com.calbenix.diagram.StylePresetBrowser;
import com.calbenix.diagram.StylePresets;
import com.calbenix.diagram.node.EditDialog;
import com.calbenix.diagram.node.NodeStyleEdit;
import com.calbenix.diagram.widget.BlockEditText;
import com.calbenix.nodecore.Selection;
import com.calbenix.nodecore.command.MakeFrame;
import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.node.FCollapsePoint;
import com.calbenix.nodecore.node.FrameNode;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.node.NodeStyle;
import com.calbenix.testing.AppHost;
import com.calbenix.testing.DiagramDriver;
import com.calbenix.ui.widget.ColorField;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Reversing edges from the toolbar, select mode's add/remove toggle, collapsing frames, changing
 * the undo levels, multi-line node text, style and preset deletes and text search, on a diagram
 * opened from the start screen.
 */
@RunWith(RobolectricTestRunner.class)
public class EditingJobsTest {
	DiagramDriver d;
	/**
	 * Made anew before each test, on the diagram DiagramDriver opens.
	 */
	Node a, b;

	@Before
	public void openNewDiagram() {
		d = new DiagramDriver();
		a = d.addNode(80, 100);
		b = d.addNode(220, 260);
	}

	@Test
	public void toolbarReverseSwapsEndsAndTipsWithUndoAndRedo() {
		Edge e = d.connect(a, b);
		e.tips[Edge.START].setText("1");
		e.tips[Edge.END].setText("n");
		// The control points are copied before reversing; the copy is null when the edge has none,
		// which skips the later check.
		float[] pts = e.controlPts == null ? null : e.controlPts.clone();
		float[] mid = d.midpoint(e);
		// Tapping the edge's midpoint selects it, and the reverse button acts on the selection.
		d.tapAt(mid[0], mid[1]);
		assertTrue(d.dc.editor.getSelection().contains(e));

		d.df.toolbar.revEdgeBut.clicked();
		assertSame(b, e.start);
		assertSame(a, e.end);
		assertEquals("n", e.tips[Edge.START].getText());
		assertEquals("1", e.tips[Edge.END].getText());

		d.df.getHistory().undo(false);
		assertSame(a, e.start);
		assertEquals("1", e.tips[Edge.START].getText());
		// Only the saved length is compared, in case the edge's array is longer than the copy.
		if (pts != null) assertArrayEquals(pts, java.util.Arrays.copyOf(e.controlPts, pts.length), 0f);

		d.df.getHistory().redo();
		assertSame(b, e.start);
	}

	@Test
	public void twoSelectedEdgesReverseInOneUndoStep() {
		Node c = d.addNode(300, 80);
		Edge e1 = d.connect(a, b);
		Edge e2 = d.connect(b, c);
		Selection sel = d.dc.editor.getSelection();
		sel.add(e1);
		sel.add(e2);

		// One click reverses both edges, and the single undo below restores both starts.
		d.df.toolbar.revEdgeBut.clicked();
		assertSame(b, e1.start);
		assertSame(c, e2.start);
		d.df.getHistory().undo(false);
		assertSame(a, e1.start);
		assertSame(b, e2.start);
	}

	@Test
	public void selectModeRectangleRemovesWhenToggleSaysRemove() {
		Selection sel = d.dc.editor.getSelection();
		sel.add(a);
		sel.add(b);
		d.df.selectMode.enable();
		// In select mode this click sets the toggle to remove, so a rectangle from 40 px outside a
		// to 40 px outside b takes both out; the second click sets it back to add.
		d.df.toolbar.selModeBut.clicked();

		d.drag(d.sx(a) - 40, d.sy(a) - 40, d.sx(b) + 40, d.sy(b) + 40);
		assertFalse(sel.contains(a));
		assertFalse(sel.contains(b));

		d.df.toolbar.selModeBut.clicked();
		d.drag(d.sx(a) - 40, d.sy(a) - 40, d.sx(b) + 40, d.sy(b) + 40);
		assertTrue(sel.contains(a) && sel.contains(b));
	}

	@Test
	public void tappingCollapsePointCollapsesAndExpandsFrame() {
		FrameNode f = frameAroundAAndB();

		tapCollapsePoint(f);
		assertTrue(f.collapsed);
		// Collapsing hides the nodes inside the frame.
		assertFalse(a.isVisible());
		// The tap that collapses also reaches the selector, which deselects: select the frame again
		// on its border.
		d.tapAt(d.dc.viewXform.transformX(f.bbox.left + 1), d.dc.viewXform.transformY(f.bbox.centerY()));
		tapCollapsePoint(f);
		assertFalse(f.collapsed);
		assertTrue(a.isVisible());

		// The first undo takes back the expand, the second the collapse.
		d.df.getHistory().undo(false);
		assertTrue(f.collapsed);
		d.df.getHistory().undo(false);
		assertFalse(f.collapsed);
	}

	@Test
	public void undoingAnExpandPutsTheCollapsedFrameBack() {
		FrameNode f = frameAroundAAndB();
		// Copies, since f.bbox changes as the frame collapses and expands.
		RectF open = new RectF(f.bbox);
		tapCollapsePoint(f);
		assertTrue(f.collapsed);
		RectF shut = new RectF(f.bbox);
		// A node put inside the open frame's reach, near its lower left corner, so the frame regrows
		// around it as it opens.
		d.addNode(open.left + 16, open.bottom - 13);
		Selection sel = d.dc.editor.getSelection();
		sel.clear();
		sel.add(f);
		tapCollapsePoint(f);
		assertFalse(f.collapsed);
		d.df.getHistory().undo(false);
		assertTrue(f.collapsed);
		// Undo restores the collapsed box exactly, not one grown around the new node.
		assertEquals(shut, f.bbox);
	}

	@Test
	public void duplicateFromNodeMenuUndoesAndRedoesBesideAFrame() {
		Selection sel = d.dc.editor.getSelection();
		sel.add(a);
		d.dc.runCommand(new MakeFrame(d.dc.editor));
		sel.clear();
		// Counted after the frame exists, so only the duplicate changes it.
		int count = d.dc.diagram.layer(0).nodes.size();
		d.tap(b);
		// b, tapped into the selection, is held for 1 s and dragged 60 px up, and that adds
		// exactly one node.
		d.touch(MotionEvent.ACTION_DOWN, d.sx(b), d.sy(b));
		d.idle(1000);
		d.touch(MotionEvent.ACTION_MOVE, d.sx(b), d.sy(b) - 60);
		d.touch(MotionEvent.ACTION_UP, d.sx(b), d.sy(b) - 60);
		assertEquals(count + 1, d.dc.diagram.layer(0).nodes.size());

		// Undo and redo each move the count by one node.
		d.df.getHistory().undo(false);
		assertEquals(count, d.dc.diagram.layer(0).nodes.size());
		d.df.getHistory().redo();
		assertEquals(count + 1, d.dc.diagram.layer(0).nodes.size());
	}

	/** A frame made from the selection of a and b, as the selection menu's frame item does. */
	private FrameNode frameAroundAAndB() {
		Selection sel = d.dc.editor.getSelection();
		sel.add(a);
		sel.add(b);
		d.dc.runCommand(new MakeFrame(d.dc.editor));
		ArrayList<FrameNode> frames = new ArrayList<FrameNode>();
		d.dc.diagram.layer(0).getFrames(frames);
		return frames.get(0);
	}

	private void tapCollapsePoint(FrameNode f) {
		float[] pt = new float[2];
		new FCollapsePoint(f).getAbsPoint(pt, d.dc.viewXform.scale());
		d.tapAt(d.dc.viewXform.transformX(pt[0]), d.dc.viewXform.transformY(pt[1]));
	}

	@Test
	public void newUndoLevelsKeepEachDocumentsSavedState() {
		DocumentManager.Document saved = DiagramApp.documents.getCurrent();
		// The first document is marked saved before a second is made.
		saved.history.setSaved(true);
		// A second document, from the drawer's new button and its dialog.
		d.act.mNavPanel.findViewById(R.id.newbut).performClick();
		AppHost.confirm();
		DocumentManager.Document unsaved = DiagramApp.documents.getCurrent();
		assertNotSame(saved, unsaved);
		unsaved.history.setNeedsSave();
		assertFalse(unsaved.history.isSaved());

		// Raising the undo levels by five must leave each document's saved flag as it was.
		DiagramApp.setUndoLevels(DiagramApp.prefs.UNDO_LEVELS + 5);
		assertTrue(saved.history.isSaved());
		assertFalse(unsaved.history.isSaved());
	}

	@Test
	public void colourPopupSaturationBarSetsColour() {
		shadowOf(d.act).clickMenuItem(R.id.props);
		DocPropsDialog props = Robolectric.buildActivity(DocPropsDialog.class, shadowOf(d.act).getNextStartedActivity()).setup().get();
		ColorField bg = (ColorField) props.findViewById(R.id.bgcol);
		bg.performClick();
		Dialog popup = ShadowDialog.getLatestDialog();
		// Child 1 of the sbar group is the seek bar under test.
		SeekBar bar = (SeekBar) ((ViewGroup) popup.findViewById(R.id.sbar)).getChildAt(1);
		// Laid out 1000 px wide, so the touch at x = 500 lands at its middle and the colour should
		// come out near half saturation at full value.
		bar.layout(0, 0, 1000, 40);
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 20, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 500, 20, 0));
		popup.findViewById(R.id.okbut).performClick();

		float[] hsv = new float[3];
		Color.colorToHSV(bg.getColor(), hsv);
		assertEquals(0.5f, hsv[1], 0.05f);
		assertEquals(1f, hsv[2], 0.01f);
	}

	@Test
	public void nodeTextWithLineBreakFromEditDialog() {
		d.tap(a);
		// A double tap on the already selected node opens the node editor.
		d.doubleTapAt(d.sx(a), d.sy(a));
		EditDialog dlg = Robolectric.buildActivity(EditDialog.class, shadowOf(d.act).getNextStartedActivity()).setup().get();
		((BlockEditText) dlg.findViewById(R.id.nodeTxt)).setText("Gamma\nray");
		((CheckBox) dlg.findViewById(R.id.wrapchk)).setChecked(false);
		// With wrapping off, the line break typed in the text must reach the node unchanged.
		dlg.findViewById(R.id.okbut).performClick();
		assertEquals("Gamma\nray", a.text.text);
	}

	@Test
	public void undoneStyleDeleteReturnsToItsPlace() {
		NodeStyle s = a.style;
		// The style's index is kept so the test can check that undo puts the same object back
		// there.
		int i = d.dc.diagram.nodeStyles.indexOf(s);
		d.tap(a);
		d.df.toolbar.editNStyleBut.clicked();
		// Confirmed after the style edit button, then the editor is built from the started intent
		// and its delete confirmed.
		AppHost.confirm();
		NodeStyleEdit edit = Robolectric.buildActivity(NodeStyleEdit.class, shadowOf(d.act).getNextStartedActivity()).setup().get();
		edit.findViewById(R.id.delbut).performClick();
		AppHost.confirm();
		assertFalse(d.dc.diagram.nodeStyles.contains(s));

		d.df.getHistory().undo(false);
		assertSame(s, d.dc.diagram.nodeStyles.get(i));
	}

	@Test
	public void textSearchDialogReopensWithLastSearch() {
		shadowOf(d.act).clickMenuItem(R.id.textsearch);
		// idle(0) lets the dialog appear before it is read.
		d.idle(0);
		Dialog dlg = ShadowDialog.getLatestDialog();
		((EditText) dlg.findViewById(R.id.srchtxt)).setText("Gamma");
		((CheckBox) dlg.findViewById(R.id.casesense)).setChecked(true);
		dlg.findViewById(R.id.srchbut).performClick();
		d.idle(0);

		shadowOf(d.act).clickMenuItem(R.id.textsearch);
		d.idle(0);
		// Reopened, the dialog shows the last search text and case setting.
		dlg = ShadowDialog.getLatestDialog();
		assertEquals("Gamma", ((EditText) dlg.findViewById(R.id.srchtxt)).getText().toString());
		assertTrue(((CheckBox) dlg.findViewById(R.id.casesense)).isChecked());
	}

	@Test
	public void deletedPresetLeavesManifest() throws Exception {
		shadowOf(d.act).clickMenuItem(R.id.styleman);
		StylePresetBrowser spb = Robolectric.buildActivity(StylePresetBrowser.class, shadowOf(d.act).getNextStartedActivity()).setup().get();
		ListView lst = (ListView) spb.findViewById(R.id.setlist);
		@SuppressWarnings("unchecked") ArrayAdapter<String> names = (ArrayAdapter<String>) lst.getAdapter();
		// Selects the Venn row by its adapter position before deleting.
		lst.performItemClick(null, names.getPosition("Venn"), 0);
		spb.findViewById(R.id.delbut).performClick();
		AppHost.confirm();
		assertEquals(-1, names.getPosition("Venn"));
		File manifest = new File(FileUtils.getStorageDir(StylePresets.presetSubdir), "MANIFEST");
		// The name must be gone from the list and from the MANIFEST file in the preset folder.
		assertFalse(new String(Files.readAllBytes(manifest.toPath()), "ISO-8859-1").contains("Venn"));
	}

	@Test
	public void deletedNodesComeBackInTheirPlacesOnUndo() {
		Node c = d.addNode(300, 80);
		// A copy of the node list in order; after undo the list must equal it, so a and c return
		// to their old positions.
		ArrayList<Node> nodes = new ArrayList<Node>(d.dc.diagram.layer(0).nodes);
		Selection sel = d.dc.editor.getSelection();
		sel.clear();
		sel.add(a);
		sel.add(c);
		d.df.toolbar.delBut.clicked();
		d.idle(0);
		AppHost.confirm();
		assertFalse(d.dc.diagram.layer(0).nodes.contains(c));

		d.df.getHistory().undo(false);
		assertEquals(nodes, d.dc.diagram.layer(0).nodes);
	}

	@Test
	public void deleteQuestionSurvivesRotation() {
		d.dc.editor.getSelection().add(a);
		d.df.toolbar.delBut.clicked();
		d.idle(0);
		// The delete question raised above must still be showing after the activity is recreated.
		AppHost.controller.recreate();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void downstreamOfNodeWithoutEdgesSelectsItAlone() {
		Selection sel = d.dc.editor.getSelection();
		sel.clear();
		sel.add(a);
		// Downstream from a, which has no edges, keeps a selected and adds nothing.
		shadowOf(d.act).clickMenuItem(R.id.downstrm);
		assertTrue(sel.contains(a));
		assertFalse(sel.contains(b));
	}

	@Test
	public void edgeTipSnapsToItsBendWithEndPointSnapOff() {
		DiagramApp.getPrefs().edit().putBoolean("snapTipEnd", false).commit();
		// Reloads the snap settings after end-point snapping for tips is turned off.
		com.calbenix.diagram.Preferences.INTERPRET_SNAPS();
		Edge e = d.connect(a, b);
		float[] mid = d.midpoint(e);
		d.tapAt(mid[0], mid[1]);
		// Bent through a point straight below a's right side
		e.setNumControlPts(1);
		e.setControlPt(0, new float[] { a.bbox.right - 1, 400 });
		e.recalc(true);
		d.dc.viewXform.setScale(3);
		// The handles are rebuilt after the new bend and the zoom, so the drag below starts on the
		// start tip's handle.
		d.dc.editor.getSelection().refreshControlPoints();
		// The start tip slid along a's lower side to a point one unit short of the bend's line
		d.drag(d.dc.viewXform.transformX(e.lineInfo().pts[0]), d.dc.viewXform.transformY(e.lineInfo().pts[1]),
				d.dc.viewXform.transformX(a.bbox.right - 2), d.dc.viewXform.transformY(a.bbox.bottom));
		e.recalc(true);
		// The tip ends at the bend's x, right - 1, within 0.01, not at right - 2 where it was
		// dropped.
		assertEquals(a.bbox.right - 1, e.lineInfo().pts[0], 0.01f);
	}

	@Test
	public void edgeTipDroppedOnEmptySpaceAddsNoUndoStep() {
		Edge e = d.connect(a, b);
		float[] mid = d.midpoint(e);
		d.tapAt(mid[0], mid[1]);
		// Zoomed in, as the end handles of small nodes are hidden
		d.dc.viewXform.setScale(3);
		float x = d.dc.viewXform.transformX(e.lineInfo().pts[2]), y = d.dc.viewXform.transformY(e.lineInfo().pts[3]);
		// A 1 s hold on the end handle, then a drag 120 px right and 240 px down onto empty space.
		d.touch(MotionEvent.ACTION_DOWN, x, y);
		d.idle(1000);
		d.touch(MotionEvent.ACTION_MOVE, x + 60, y + 120);
		d.touch(MotionEvent.ACTION_MOVE, x + 120, y + 240);
		d.touch(MotionEvent.ACTION_UP, x + 120, y + 240);
		assertSame(b, e.end);

		// The drop kept b as the end, and the first undo removes the edge itself, so the drop made
		// no history step.
		d.df.getHistory().undo(false);
		assertFalse(d.edges().contains(e));
	}
}
