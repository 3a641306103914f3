package com.calbenix.diagram;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * A help page: a tutorial titled from tut_titles, or the about or changelog page. Manager decides
 * which tutorials show; DiagramApp.tutorials holds true for each one not yet seen.
 */
public class TutorialDialog extends AlertDialog {

	/** Page text of each tutorial index, in tut_titles order. */
	static final int[] PAGES = {
		R.string.tut_0, R.string.tut_1, R.string.tut_2, R.string.tut_3, R.string.tut_4,
		R.string.tut_5, R.string.tut_6, R.string.tut_7, R.string.tut_8, R.string.tut_9,
		R.string.tut_10, R.string.tut_11, R.string.tut_12, R.string.tut_13, R.string.tut_14,
	};

	public static Manager manager = new Manager();

	TutorialDialog(Activity host, CharSequence title, int textRes) {
		super(host);
		setTitle(title);
		setMessage(host.getText(textRes));
		setButton(BUTTON_POSITIVE, host.getText(R.string.ok), (DialogInterface.OnClickListener)null);
	}

	public static boolean notSeenYet(int i, Activity host) {
		return DiagramApp.appContext.tutorials[i];
	}

	public static class Manager {
		public static boolean ENABLED = true;

		private ArrayList<Integer> queue = new ArrayList<Integer>();

		public void addToQueue(int i) {
			queue.add(i);
		}

		/**
		 * Shows the first queued tutorial that may show; the rest follow, by the same rule, once
		 * it is dismissed.
		 */
		public void launch(final Activity host) {
			while (!queue.isEmpty()) {
				int i = queue.remove(0);
				if (mayShow(i, host)) {
					show(i, host).setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							launch(host);
						}
					});
					return;
				}
			}
		}

		public void launch(int i, Activity host) {
			launch(i, host, false);
		}

		/** Shows tutorial i if it is enabled and not seen yet, or always when forced. */
		public void launch(int i, Activity host, boolean force) {
			if (force || mayShow(i, host))
				show(i, host);
		}

		/** Shows the "about" or "changelog" page. */
		public void forceLaunch(String name, Activity host) {
			if ("about".equals(name))
				new TutorialDialog(host, host.getText(R.string.tut_about_title), R.string.tut_about).show();
			else
				new TutorialDialog(host, host.getText(R.string.tut_changelog_title), R.string.tut_changelog).show();
		}

		// A detached fragment passes a null host, which shows nothing.
		private boolean mayShow(int i, Activity host) {
			return host != null && ENABLED && notSeenYet(i, host);
		}

		private TutorialDialog show(int i, Activity host) {
			TutorialDialog dlog = new TutorialDialog(host,
					host.getResources().getStringArray(R.array.tut_titles)[i], PAGES[i]);
			dlog.show();
			DiagramApp.appContext.tutorials[i] = false;
			DiagramApp.appContext.writePersistant();
			return dlog;
		}
	}
}
