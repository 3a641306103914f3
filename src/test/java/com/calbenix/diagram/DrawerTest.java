/*
 * Robolectric tests of the drawer on the main screen. Each test starts the app through AppHost and
 * drives the activity's DrawerLayout with menu items, back, raw touch events and the drawer list's
 * per-document menus. settle advances the main looper and draws frames, so slides finish before
 * any drawer state is asserted. The last two tests close a changed document from its drawer row
 * and count the documents left.
 */
package com.calbenix.diagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.calbenix.diagram.supportdrawer.DrawerLayout;
import com.calbenix.diagram.widget.NavMenuButton;
import com.calbenix.nodecore.command.MakeNode;
import com.calbenix.testing.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;

/** The document drawer of the main screen, started as the app starts. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

	FdiaActivity activity;
	DrawerLayout drawer;

	@Before
	public void start() {
		activity = AppHost.start();
		drawer = activity.mMainLayout;
	}

	// Runs the drawer's slide to its end: it moves when its parent draws a frame.
	void settle() {
		View root = activity.getWindow().getDecorView();
		// Three rounds, each idling the main looper for 500 ms of clock time and then drawing the
		// decor view into a bitmap of its size.
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		}
	}

	@Test
	public void homeButtonOpensAndClosesDrawer() {
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		settle();
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));

		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		settle();
		assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
	}

	@Test
	public void backClosesOpenDrawerFirst() {
		drawer.openDrawer(Gravity.LEFT);
		settle();

		// Back with the drawer open closes it and leaves the activity running.
		activity.onBackPressed();
		settle();
		assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void heldEdgeTouchDoesNotPeekButEdgeDragOpens() {
		float y = drawer.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// A touch held at x = 1 on the left edge, through about 1.5 s of settling, must leave no
		// part of the drawer visible.
		drawer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
		settle();
		assertFalse(drawer.isDrawerVisible(Gravity.LEFT));
		drawer.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 1, y, 0));

		t = SystemClock.uptimeMillis();
		drawer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
		// A drag from x = 1 in ten 40 px steps, 10 ms apart, ends at x = 401 and must open the
		// drawer.
		for (int i = 1; i <= 10; i++)
			drawer.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 1 + i * 40, y, 0));
		drawer.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 401, y, 0));
		settle();
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
	}

	@Test
	public void closingUnsavedDocumentAboveCurrentKeepsSessionCurrent() {
		AppHost.newDiagram((com.calbenix.nodescapef.FdiaActivity) activity);
		// A node added to the new diagram gives it a change when it is closed; the new button then
		// makes a second document.
		DiagramApp.getActiveDiagram().runCommand(new MakeNode(DiagramApp.getActiveDiagram().editor, 0, 0));
		activity.mNavPanel.findViewById(R.id.newbut).performClick();
		AppHost.confirm();

		ListView lst = (ListView) activity.mNavPanel.findViewById(R.id.navlist);
		NavMenuButton row0 = (NavMenuButton) lst.getAdapter().getView(0, null, lst).findViewById(R.id.but);
		row0.performClick();
		// Row 0's menu close item is chosen and the dialog it raises is answered with its negative
		// button, leaving one document with current id 0.
		row0.onMenuItemClick(new RoboMenuItem(R.id.close));
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, DiagramApp.documents.count());
		assertEquals(0, DiagramApp.session.getCurrentDocId());
	}

	@Test
	public void closeWhoseSaveFailsKeepsDocument() throws Exception {
		AppHost.newDiagram((com.calbenix.nodescapef.FdiaActivity) activity);
		File dir = new File(activity.getFilesDir(), "gone");
		assertTrue(dir.mkdirs());
		// A first save into the folder returns 0, then a new node makes a change that the close
		// will try to save.
		assertEquals(0, DiagramApp.documents.getCurrent().save(new File(dir, "a.nsd").getPath()));
		DiagramApp.getActiveDiagram().runCommand(new MakeNode(DiagramApp.getActiveDiagram().editor, 0, 0));
		// The document's folder turns into a plain file, so saving it fails.
		assertTrue(new File(dir, "a.nsd").delete() && dir.delete() && dir.createNewFile());

		ListView lst = (ListView) activity.mNavPanel.findViewById(R.id.navlist);
		NavMenuButton row0 = (NavMenuButton) lst.getAdapter().getView(0, null, lst).findViewById(R.id.but);
		row0.performClick();
		row0.onMenuItemClick(new RoboMenuItem(R.id.close));
		ShadowLooper.idleMainLooper();
		// The close is confirmed, and one document is still there.
		AppHost.confirm();
		assertEquals(1, DiagramApp.documents.count());
	}
}
