/*
 * Robolectric tests of TutorialDialog as the app opens it: the pages shown on first start, the
 * tutson preference turned off, and the Help screen's topic list and about button. assertPage
 * checks that the latest alert is a showing TutorialDialog with the expected title and message
 * text.
 */
package com.calbenix.diagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.calbenix.testing.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Tutorial, help, about pages, as the app's start and its Help screen open them. */
@RunWith(RobolectricTestRunner.class)
public class TutorialDialogTest {

	String[] titles;

	@Before
	public void titles() {
		titles = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.tut_titles);
	}

	AlertDialog latest() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void assertPage(CharSequence title, int text) {
		assertTrue(latest() instanceof TutorialDialog);
		assertTrue(latest().isShowing());
		assertEquals(title, shadowOf(latest()).getTitle());
		assertEquals(RuntimeEnvironment.getApplication().getText(text), shadowOf(latest()).getMessage());
	}

	// The start screen's Help menu item, as the user opens it.
	HelpBrowser openHelp() {
		FdiaActivity main = AppHost.start();
		shadowOf(main).clickMenuItem(R.id.help);
		Intent help = shadowOf(main).getNextStartedActivity();
		// The Help item only starts an intent, so the HelpBrowser is built from that intent and
		// set up here.
		return Robolectric.buildActivity(HelpBrowser.class, help).setup().get();
	}

	@Test
	public void firstStartShowsTutorialsOnceInQueueOrder() {
		FdiaActivity main = AppHost.start();
		assertPage(titles[0], R.string.tut_0);
		// Clearing the tutorials array and reading it back shows that showing page 0 stored it as
		// seen.
		DiagramApp.appContext.tutorials = null;
		DiagramApp.appContext.readPersistant();
		assertFalse(DiagramApp.appContext.tutorials[0]);

		// Dismissing page 0 runs the queue on, and the next page that may show is index 12.
		latest().dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertPage(titles[12], R.string.tut_12);

		Dialog last = latest();
		// Page 0 is seen now, so launching it again without force shows nothing new.
		TutorialDialog.manager.launch(0, main);
		assertSame(last, latest());
	}

	@Test
	public void tutorialsOffShowsNothing() {
		// With tutson false, no dialog shown during start is a TutorialDialog.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putBoolean("tutson", false).commit();
		AppHost.start();
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d instanceof TutorialDialog);
	}

	@Test
	public void helpTopicRowOpensItsPage() {
		HelpBrowser help = openHelp();
		Dialog first = latest();
		ListView list = (ListView) help.findViewById(R.id.helplist);
		// Row 0 of the help list opens a new dialog showing page 0.
		list.performItemClick(null, 0, 0);
		assertNotSame(first, latest());
		assertPage(titles[0], R.string.tut_0);
	}

	@Test
	public void helpAboutOpensAboutPage() {
		openHelp().findViewById(R.id.aboutbut).performClick();
		assertPage(RuntimeEnvironment.getApplication().getText(R.string.tut_about_title), R.string.tut_about);
	}
}
