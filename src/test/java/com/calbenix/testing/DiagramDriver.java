/*
 * Opens a new diagram from the start screen and drives it as a user would: nodes come from
 * MakeNode commands run on the DiagramContext, while edges, taps and drags are MotionEvents sent
 * to the DiagramView at node positions mapped through viewXform.
 */
package com.calbenix.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.calbenix.diagram.DiagramFragment;
import com.calbenix.nodecore.DiagramContext;
import com.calbenix.nodecore.command.MakeNode;
import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodescapef.FdiaActivity;

import java.time.Duration;
import java.util.ArrayList;

/**
 * A new diagram opened from the start screen, driven with touches on its DiagramView.
 */
public class DiagramDriver {
	public final FdiaActivity act;
	public final DiagramFragment df;
	public final DiagramContext dc;

	public DiagramDriver() {
		act = AppHost.start();
		df = AppHost.newDiagram(act);
		dc = df.dview.dc;
	}

	public Node addNode(float x, float y) {
		// The new node is taken from the command after running it through the context.
		MakeNode cmd = new MakeNode(dc.editor, x, y);
		dc.runCommand(cmd);
		return cmd.node;
	}

	public ArrayList<Edge> edges() {
		// Only edges of layer 0 are listed.
		return dc.diagram.layer(0).edges;
	}

	/** An edge from a to b, drawn tap-to-tap in edge mode. */
	public Edge connect(Node a, Node b) {
		df.edgeMode.enable();
		tap(a);
		tap(b);
		df.edgeMode.disable();
		// The edge made by the two taps is expected to be the last one appended to layer 0.
		Edge e = edges().get(edges().size() - 1);
		assertTrue(e.start == a && e.end == b);
		return e;
	}

	public float[] midpoint(Edge e) {
		return new float[] { (sx(e.start) + sx(e.end)) / 2f, (sy(e.start) + sy(e.end)) / 2f };
	}

	public float sx(Node n) {
		return dc.viewXform.transformX(n.x);
	}

	public float sy(Node n) {
		return dc.viewXform.transformY(n.y);
	}

	public void tap(Node n) {
		tapAt(sx(n), sy(n));
	}

	/** A tap well after the previous one, so it is not a double tap. */
	public void tapAt(float x, float y) {
		idle(1000);
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	public void doubleTapAt(float x, float y) {
		tapAt(x, y);
		touch(MotionEvent.ACTION_DOWN, x, y);
		// There is no idle between the two taps, so the test clock does not advance before the
		// second one.
		touch(MotionEvent.ACTION_UP, x, y);
	}

	public void drag(float x0, float y0, float x1, float y1) {
		idle(1000);
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		for(int i = 1; i <= 10; i++)
			touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10f, y0 + (y1 - y0) * i / 10f);
		touch(MotionEvent.ACTION_UP, x1, y1);
	}

	public void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are both the current uptime, with meta state 0; the event is
		// recycled once the view has handled it.
		MotionEvent ev = MotionEvent.obtain(t, t, action, x, y, 0);
		df.dview.dispatchTouchEvent(ev);
		ev.recycle();
	}

	public void idle(long ms) {
		// Advances the main looper's clock by ms and runs the tasks that fall due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
