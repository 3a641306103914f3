package com.calbenix.diagram.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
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
import com.calbenix.nodecore.command.MakeNode;
import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.node.NodeStyle;
import com.calbenix.nodescapef.FdiaActivity;
import com.calbenix.testing.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;

/**
 * Edge mode, auto fullscreen, editing by double tap and style drag-and-drop, driven through the
 * DiagramFragment of a diagram created from the start screen as the app does.
 */
@RunWith(RobolectricTestRunner.class)
public class HandlersTest {
	FdiaActivity act;
	DiagramFragment df;
	DiagramContext dc;
	Node a, b;

	@Before
	public void openNewDiagram() {
		act = AppHost.start();
		df = AppHost.newDiagram(act);
		dc = df.dview.dc;
		a = addNode(80, 100);
		b = addNode(220, 260);
	}

	// --- issue 6: edge mode, auto fullscreen

	@Test
	public void edgeModeTapToTapAddsOneEdgeAndBackLeavesEdgeMode() {
		df.edgeMode.enable();
		tap(a);
		tap(b);
		ArrayList<Edge> edges = edges();
		assertEquals(1, edges.size());
		assertSame(a, edges.get(0).start);
		assertSame(b, edges.get(0).end);

		df.getHistory().undo(false);
		assertEquals(0, edges().size());
		assertEquals(2, dc.diagram.countNodesFrames());

		act.onBackPressed();
		assertFalse(df.edgeMode.enabled);
	}

	@Test
	public void edgeDraggedToEmptySpaceOpensNodeEditor() {
		DiagramApp.prefs.PROMPT_ON_NODE_CREATE = true;
		df.edgeMode.enable();
		drag(sx(a), sy(a), sx(a), sy(b));
		assertEquals(3, dc.diagram.countNodesFrames());
		Intent started = shadowOf(act).getNextStartedActivity();
		assertEquals(com.calbenix.diagram.node.EditDialog.class.getName(), started.getComponent().getClassName());
		assertFalse(started.getBooleanExtra("undo", true));
	}

	@Test
	public void autoFullscreenHidesOnTouchAndTopBandTapShows() {
		DiagramApp.getPrefs().edit().putBoolean("hidetitle", true).commit();
		Preferences.INTERPRET();
		assertFalse(df.isFullscreen());

		tap(a);
		assertTrue(df.isFullscreen());

		tapAt(df.dview.getWidth() / 2f, 2);
		idle(1000);
		assertFalse(df.isFullscreen());
	}

	// --- issue 7: edit an existing node or edge

	@Test
	public void doubleTapOnSelectedNodeEditsItAsOneUndoStep() {
		tap(a);
		doubleTapAt(sx(a), sy(a));
		Intent started = shadowOf(act).getNextStartedActivity();
		assertEquals(com.calbenix.diagram.node.EditDialog.class.getName(), started.getComponent().getClassName());

		String before = a.text.text;
		com.calbenix.diagram.node.EditDialog dlg = Robolectric.buildActivity(com.calbenix.diagram.node.EditDialog.class, started).setup().get();
		((BlockEditText) dlg.findViewById(R.id.nodeTxt)).setText("Renamed");
		dlg.findViewById(R.id.okbut).performClick();
		assertEquals("Renamed", a.text.text);

		df.getHistory().undo(false);
		assertEquals(before, a.text.text);
		assertEquals(2, dc.diagram.countNodesFrames());
	}

	@Test
	public void doubleTapOnSelectedEdgeSetsLabelAndTips() {
		Edge e = connect();
		Intent started = openEdgeEditor(e);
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
		assertTrue(dlg.isFinishing());
	}

	@Test
	public void unchangedOkOrCancelLeavesEdgeAsItWas() {
		Edge e = connect();
		Intent started = openEdgeEditor(e);

		com.calbenix.diagram.edge.EditDialog dlg = Robolectric.buildActivity(com.calbenix.diagram.edge.EditDialog.class, started).setup().get();
		((EditText) dlg.findViewById(R.id.edgeTxt)).setText("changed");
		dlg.findViewById(R.id.cancelbut).performClick();
		assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(dlg).getResultCode());
		assertEquals("", e.text.text);

		dlg = Robolectric.buildActivity(com.calbenix.diagram.edge.EditDialog.class, started).setup().get();
		dlg.findViewById(R.id.okbut).performClick();
		assertEquals("", e.text.text);
		assertEquals("", e.tips[Edge.START].getText());
		assertEquals("", e.tips[Edge.END].getText());
		assertFalse(e.aboveNodes());
	}

	// --- issue 8: drag a style onto the diagram

	@Test
	public void nodeStyleDroppedOnNodeIsAssignedAndUndone() {
		int k = dc.diagram.nodeStyles.size() - 1;
		assertNotSame(dc.diagram.nodeStyles.get(k), b.style);
		NodeStyle old = b.style;

		dragStyle(0, k, sx(b), sy(b));
		assertSame(dc.diagram.nodeStyles.get(k), b.style);
		assertFalse(dc.editor.dragndropping || df.dview.dragndropping);

		df.getHistory().undo(false);
		assertSame(old, b.style);
	}

	@Test
	public void edgeStyleDroppedOnEdgeRestylesIt() {
		Edge e = connect();
		int k = dc.diagram.edgeStyles.size() - 1;
		assertNotSame(dc.diagram.edgeStyles.get(k), e.style);

		float[] mid = midpoint(e);
		dragStyle(1, k, mid[0], mid[1]);
		assertSame(dc.diagram.edgeStyles.get(k), e.style);
	}

	@Test
	public void styleDroppedOnEmptySpaceChangesNothing() {
		NodeStyle oldA = a.style, oldB = b.style;
		dragStyle(0, dc.diagram.nodeStyles.size() - 1, sx(a), sy(b));
		assertSame(oldA, a.style);
		assertSame(oldB, b.style);
		assertTrue(df.getHistory().hasUndos());
		df.getHistory().undo(false);
		df.getHistory().undo(false);
		assertFalse(df.getHistory().hasUndos());
	}

	// --- helpers

	private Node addNode(float x, float y) {
		MakeNode cmd = new MakeNode(dc.editor, x, y);
		dc.runCommand(cmd);
		return cmd.node;
	}

	private ArrayList<Edge> edges() {
		return dc.diagram.layer(0).edges;
	}

	/** An edge from a to b, drawn tap-to-tap in edge mode. */
	private Edge connect() {
		df.edgeMode.enable();
		tap(a);
		tap(b);
		df.edgeMode.disable();
		return edges().get(0);
	}

	/** Selects the edge with one tap, then double-taps it. */
	private Intent openEdgeEditor(Edge e) {
		float[] mid = midpoint(e);
		tapAt(mid[0], mid[1]);
		assertTrue(dc.editor.getSelection().contains(e));
		doubleTapAt(mid[0], mid[1]);
		Intent started = shadowOf(act).getNextStartedActivity();
		assertEquals(com.calbenix.diagram.edge.EditDialog.class.getName(), started.getComponent().getClassName());
		return started;
	}

	private float[] midpoint(Edge e) {
		return new float[] { (sx(e.start) + sx(e.end)) / 2f, (sy(e.start) + sy(e.end)) / 2f };
	}

	private float sx(Node n) {
		return dc.viewXform.transformX(n.x);
	}

	private float sy(Node n) {
		return dc.viewXform.transformY(n.y);
	}

	private void tap(Node n) {
		tapAt(sx(n), sy(n));
	}

	/** A tap well after the previous one, so it is not a double tap. */
	private void tapAt(float x, float y) {
		idle(1000);
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	private void doubleTapAt(float x, float y) {
		tapAt(x, y);
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	private void drag(float x0, float y0, float x1, float y1) {
		idle(1000);
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		for(int i = 1; i <= 10; i++)
			touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10f, y0 + (y1 - y0) * i / 10f);
		touch(MotionEvent.ACTION_UP, x1, y1);
	}

	private void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(t, t, action, x, y, 0);
		df.dview.dispatchTouchEvent(ev);
		ev.recycle();
	}

	/** A style tile dragged in from the style browser and dropped at (x, y). */
	private void dragStyle(int clazz, int style, float x, float y) {
		ClipData clip = DiagramView.buildDragDataForStyle(clazz, style);
		dragEvent(DragEvent.ACTION_DRAG_STARTED, 0, 0, clip);
		dragEvent(DragEvent.ACTION_DRAG_ENTERED, 1, 1, clip);
		assertTrue(dc.editor.dragndropping && df.dview.dragndropping);
		dragEvent(DragEvent.ACTION_DRAG_LOCATION, x, y, clip);
		dragEvent(DragEvent.ACTION_DROP, x, y, clip);
		dragEvent(DragEvent.ACTION_DRAG_ENDED, x, y, clip);
	}

	/** As the system sends it: the description always, the data only with the drop. */
	private void dragEvent(int action, float x, float y, ClipData clip) {
		ClipData data = action == DragEvent.ACTION_DROP ? clip : null;
		df.dview.dispatchDragEvent(DragEvent.obtain(action, x, y, 0, 0, 0, null, clip.getDescription(), data, null, null, false));
	}

	private void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
