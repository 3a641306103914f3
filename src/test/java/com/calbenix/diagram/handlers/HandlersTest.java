/*
 * Robolectric tests that check the diagram screen's touch and drag handling on a new diagram,
 * using DiagramDriver to reach the activity, fragment and diagram context and to add two nodes
 * before each test. Each test feeds taps, drags, long presses or drag events to the fragment's
 * view. It then checks the edges, styles and text in the diagram, the intent of the activity that
 * was started, or the undo history. For the editor dialogs, a test captures the started intent,
 * builds that dialog activity from it and clicks its buttons, so the dialog's result is applied
 * back to the diagram before the asserts.
 */
package com.calbenix.diagram.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.calbenix.diagram.DiagramApp;
import com.calbenix.diagram.DiagramFragment;
import com.calbenix.diagram.Preferences;
import com.calbenix.diagram.R;
import com.calbenix.diagram.widget.BlockEditText;
import com.calbenix.nodecore.DiagramContext;
import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.node.FrameNode;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.node.NodeStyle;
import com.calbenix.nodescapef.FdiaActivity;
import com.calbenix.testing.DiagramDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * Edge mode, auto fullscreen, editing by double tap and style drag-and-drop, driven through the
 * DiagramFragment of a diagram created from the start screen as the app does.
 */
@RunWith(RobolectricTestRunner.class)
public class HandlersTest {
	/**
	 * Reassigned by openNewDiagram before each test; a and b are the two nodes every test starts
	 * from.
	 */
	DiagramDriver d;
	FdiaActivity act;
	DiagramFragment df;
	DiagramContext dc;
	Node a, b;

	@Before
	public void openNewDiagram() {
		d = new DiagramDriver();
		act = d.act;
		df = d.df;
		dc = d.dc;
		a = d.addNode(80, 100);
		// a lies above and to the left of b, so the tests treat the point (sx(a), sy(b)), in a's
		// column at b's row, as empty space on neither node.
		b = d.addNode(220, 260);
	}

	// --- edge mode, auto fullscreen

	@Test
	public void edgeModeTapToTapAddsOneEdgeAndBackLeavesEdgeMode() {
		df.edgeMode.enable();
		// With edge mode on, the first tap is expected to pick the start node and the second the
		// end node, giving exactly one edge from a to b.
		d.tap(a);
		d.tap(b);
		ArrayList<Edge> edges = d.edges();
		assertEquals(1, edges.size());
		assertSame(a, edges.get(0).start);
		assertSame(b, edges.get(0).end);

		// A single undo removes the edge and keeps both nodes, so the new edge was recorded as its
		// own step.
		df.getHistory().undo(false);
		assertEquals(0, d.edges().size());
		assertEquals(2, dc.diagram.countNodesFrames());

		// Back is expected to leave edge mode instead of leaving the screen.
		act.onBackPressed();
		assertFalse(df.edgeMode.enabled);
	}

	@Test
	public void edgeDraggedToEmptySpaceOpensNodeEditor() {
		// With this preference set, a node created at the end of an edge drag is expected to open
		// the node editor at once.
		DiagramApp.prefs.PROMPT_ON_NODE_CREATE = true;
		df.edgeMode.enable();
		// The drag goes straight down from a to b's row and ends on empty space, so it should
		// create a third node joined to a, not an edge to b.
		d.drag(d.sx(a), d.sy(a), d.sx(a), d.sy(b));
		assertEquals(3, dc.diagram.countNodesFrames());
		Intent started = shadowOf(act).getNextStartedActivity();
		assertEquals(com.calbenix.diagram.node.EditDialog.class.getName(), started.getComponent().getClassName());
		// The new-node editor is started with the "undo" extra false, while editing an existing
		// edge passes true.
		assertFalse(started.getBooleanExtra("undo", true));
	}

	@Test
	public void autoFullscreenHidesOnTouchAndTopBandTapShows() {
		DiagramApp.getPrefs().edit().putBoolean("hidetitle", true).commit();
		// INTERPRET runs after commit so that the stored "hidetitle" value reaches the running app
		// before the taps.
		Preferences.INTERPRET();
		assertFalse(df.isFullscreen());

		d.tap(a);
		assertTrue(df.isFullscreen());

		// The tap lands 2 pixels below the top of the view. The check comes after d.idle(1000), so
		// the screen is only expected to leave fullscreen once time has moved on.
		d.tapAt(df.dview.getWidth() / 2f, 2);
		d.idle(1000);
		assertFalse(df.isFullscreen());
	}

	// --- edit an existing node or edge

	@Test
	public void doubleTapOnSelectedNodeEditsItAsOneUndoStep() {
		// The first tap selects a; the double tap that follows is expected to open the editor
		// because a is selected.
		d.tap(a);
		d.doubleTapAt(d.sx(a), d.sy(a));
		Intent started = shadowOf(act).getNextStartedActivity();
		assertEquals(com.calbenix.diagram.node.EditDialog.class.getName(), started.getComponent().getClassName());

		String before = a.text.text;
		// The editor activity is built from the captured intent, so it receives the same extras as
		// it would if the system started it.
		com.calbenix.diagram.node.EditDialog dlg = Robolectric.buildActivity(com.calbenix.diagram.node.EditDialog.class, started).setup().get();
		((BlockEditText) dlg.findViewById(R.id.nodeTxt)).setText("Renamed");
		dlg.findViewById(R.id.okbut).performClick();
		assertEquals("Renamed", a.text.text);

		// One undo restores the old text and leaves two nodes, so the edit is a single step that
		// creates no node.
		df.getHistory().undo(false);
		assertEquals(before, a.text.text);
		assertEquals(2, dc.diagram.countNodesFrames());
	}

	@Test
	public void doubleTapOnSelectedEdgeSetsLabelAndTips() {
		Edge e = d.connect(a, b);
		Intent started = openEdgeEditor(e);
		// An existing edge's editor is started with "undo" true.
		assertTrue(started.getBooleanExtra("undo", false));

		com.calbenix.diagram.edge.EditDialog dlg = Robolectric.buildActivity(com.calbenix.diagram.edge.EditDialog.class, started).setup().get();
		((EditText) dlg.findViewById(R.id.edgeTxt)).setText("label");
		((EditText) dlg.findViewById(R.id.tipAtxt)).setText("1");
		((EditText) dlg.findViewById(R.id.tipBtxt)).setText("n");
		((CheckBox) dlg.findViewById(R.id.abovechk)).setChecked(true);
		dlg.findViewById(R.id.okbut).performClick();

		assertEquals("label", e.text.text);
		assertEquals("1", e.tips[Edge.START].getText());
		assertEquals("n", e.tips[Edge.END].getText());
		assertTrue(e.aboveNodes());
		// After OK the dialog is expected to finish itself.
		assertTrue(dlg.isFinishing());
	}

	@Test
	public void unchangedOkOrCancelLeavesEdgeAsItWas() {
		Edge e = d.connect(a, b);
		Intent started = openEdgeEditor(e);

		com.calbenix.diagram.edge.EditDialog dlg = Robolectric.buildActivity(com.calbenix.diagram.edge.EditDialog.class, started).setup().get();
		((EditText) dlg.findViewById(R.id.edgeTxt)).setText("changed");
		// Cancel after typing must report RESULT_CANCELED and leave the new edge's text empty.
		dlg.findViewById(R.id.cancelbut).performClick();
		assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(dlg).getResultCode());
		assertEquals("", e.text.text);

		// A second dialog built from the same intent and confirmed unchanged must keep the empty
		// label and tips, and the edge must stay below the nodes.
		dlg = Robolectric.buildActivity(com.calbenix.diagram.edge.EditDialog.class, started).setup().get();
		dlg.findViewById(R.id.okbut).performClick();
		assertEquals("", e.text.text);
		assertEquals("", e.tips[Edge.START].getText());
		assertEquals("", e.tips[Edge.END].getText());
		assertFalse(e.aboveNodes());
	}

	// --- drag a style onto the diagram

	@Test
	public void nodeStyleDroppedOnNodeIsAssignedAndUndone() {
		// k is the last node style. The test checks first that b does not already use it, so the
		// assert after the drop shows a real change.
		int k = dc.diagram.nodeStyles.size() - 1;
		assertNotSame(dc.diagram.nodeStyles.get(k), b.style);
		NodeStyle old = b.style;

		dragStyle(0, k, d.sx(b), d.sy(b));
		assertSame(dc.diagram.nodeStyles.get(k), b.style);
		// Both drag flags must be cleared once the ENDED event has been handled.
		assertFalse(dc.editor.dragndropping || df.dview.dragndropping);

		df.getHistory().undo(false);
		assertSame(old, b.style);
	}

	@Test
	public void edgeStyleDroppedOnEdgeRestylesIt() {
		Edge e = d.connect(a, b);
		int k = dc.diagram.edgeStyles.size() - 1;
		assertNotSame(dc.diagram.edgeStyles.get(k), e.style);

		float[] mid = d.midpoint(e);
		// Class 0 picks from nodeStyles and class 1 from edgeStyles, matching the lists k indexes
		// in these tests; the edge's midpoint is used as the point on the edge.
		dragStyle(1, k, mid[0], mid[1]);
		assertSame(dc.diagram.edgeStyles.get(k), e.style);
	}

	@Test
	public void styleDroppedOnEmptySpaceChangesNothing() {
		NodeStyle oldA = a.style, oldB = b.style;
		// The drop point has a's x and b's y, which is off both nodes.
		dragStyle(0, dc.diagram.nodeStyles.size() - 1, d.sx(a), d.sy(b));
		assertSame(oldA, a.style);
		assertSame(oldB, b.style);
		// Two undos must empty the history, so the drop on empty space added no undo step beyond
		// what already existed.
		assertTrue(df.getHistory().hasUndos());
		df.getHistory().undo(false);
		df.getHistory().undo(false);
		assertFalse(df.getHistory().hasUndos());
	}

	// --- selection menu from a long press

	@Test
	public void longPressInsideSelectionOpensSelectionMenu() {
		df.selectMode.enable();
		// The rectangle reaches 40 pixels past both nodes on every side, so a and b are both
		// selected.
		d.drag(d.sx(a) - 40, d.sy(a) - 40, d.sx(b) + 40, d.sy(b) + 40);
		float x = d.sx(a), y = d.sy(b);
		d.touch(MotionEvent.ACTION_DOWN, x, y);
		// Holding the press for 1000 ms without moving makes it a long press at a point inside the
		// selection but on neither node.
		d.idle(1000);
		// Left of the centre only the selection menu has frame.
		d.touch(MotionEvent.ACTION_MOVE, x - 60, y);
		d.touch(MotionEvent.ACTION_UP, x - 60, y);
		// The test counts the menu as reached when the selection's active node is a FrameNode.
		assertTrue(dc.editor.getSelection().activeNode instanceof FrameNode);
	}

	// --- helpers

	/** Selects the edge with one tap, then double-taps it. */
	private Intent openEdgeEditor(Edge e) {
		float[] mid = d.midpoint(e);
		d.tapAt(mid[0], mid[1]);
		assertTrue(dc.editor.getSelection().contains(e));
		d.doubleTapAt(mid[0], mid[1]);
		Intent started = shadowOf(act).getNextStartedActivity();
		assertEquals(com.calbenix.diagram.edge.EditDialog.class.getName(), started.getComponent().getClassName());
		return started;
	}

	/** A style tile dragged in from the style browser and dropped at (x, y). */
	private void dragStyle(int clazz, int style, float x, float y) {
		// The ClipData comes from the view's own builder, so it has the same format as a tile
		// dragged from the style browser.
		ClipData clip = DiagramView.buildDragDataForStyle(clazz, style);
		// The events arrive in the system's order. Both drag flags must be set once ENTERED is
		// handled, before the location and drop are sent at (x, y).
		dragEvent(DragEvent.ACTION_DRAG_STARTED, 0, 0, clip);
		dragEvent(DragEvent.ACTION_DRAG_ENTERED, 1, 1, clip);
		assertTrue(dc.editor.dragndropping && df.dview.dragndropping);
		dragEvent(DragEvent.ACTION_DRAG_LOCATION, x, y, clip);
		dragEvent(DragEvent.ACTION_DROP, x, y, clip);
		dragEvent(DragEvent.ACTION_DRAG_ENDED, x, y, clip);
	}

	/** As the system sends it: the description always, the data only with the drop. */
	private void dragEvent(int action, float x, float y, ClipData clip) {
		// Only ACTION_DROP carries the ClipData itself; every other event passes null data and
		// only the clip's description.
		ClipData data = action == DragEvent.ACTION_DROP ? clip : null;
		df.dview.dispatchDragEvent(DragEvent.obtain(action, x, y, 0, 0, 0, null, clip.getDescription(), data, null, null, false));
	}
}
