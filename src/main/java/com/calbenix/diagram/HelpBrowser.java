/*
 * Help screen that lists tutorial titles and offers buttons to report a bug, rate the app and show
 * the about page. Tapping a title launches the tutorial at that list position. The bug button
 * builds a send intent whose body starts with the device and version details from getInfoDump.
 * When a crash log file is readable, the intent also attaches it through FileProvider.
 */
package com.calbenix.diagram;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;

public class HelpBrowser extends Activity 
	implements AdapterView.OnItemClickListener, View.OnClickListener {
	
	public static final String DEF_FILE_EXT = ".fdia";
	
	public static final int RECENT = 0;
	public static final int BROWSER = 1;
	
	String[] helpList;
	ArrayAdapter<String> helpAdapter;
	ListView helpListView;
	Button bugsBut, aboutBut, rateBut;
	TutorialDialog dlog = null;

	
	public void onClick(View v) {
		if (v == bugsBut) {
			Intent reportIntent = new Intent(Intent.ACTION_SEND);
			reportIntent.setType("plain/text");
			reportIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
			reportIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "[BUG] ");
			// The dump is followed by a "Details" line for the user to fill in.
			reportIntent.putExtra(android.content.Intent.EXTRA_TEXT, getInfoDump() + "\nDetails");
			Uri clog = getCrashLog();
			// Without a readable crash log the report goes out with no attachment; with one, the
			// receiving app is granted read access to the content URI.
			if (clog != null) {
				reportIntent.putExtra(android.content.Intent.EXTRA_STREAM, clog);
				reportIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			startActivity(reportIntent);
		} else if (v == rateBut) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Opens the store listing for this package through the market: scheme.
			intent.setData(Uri.parse("market://details?id=" + getPackageName()));
			startActivity(intent);
		} else if (v == aboutBut) {
			TutorialDialog.manager.forceLaunch("about", this);
		}
	}
	
	
	public Uri getCrashLog() {
		final String clogPath = CrashHandler.crashLogPath();
		File clogF = new File(clogPath);
		// Returns null when the file is missing or unreadable, which onClick treats as no
		// attachment.
		if (clogF.exists() && clogF.canRead()) {
			return FileProvider.getUriForFile(this, Constants.FILE_PROVIDER_NAME, clogF);
		} else {
			return null;
		}
	}
	
	public String getInfoDump() {
		StringBuilder sb = new StringBuilder();
		
		PackageInfo info = null;
		try {
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) { }
		
		// A failed package lookup leaves info null, so the report still names the package but says
		// the version is unavailable.
		if (info == null) {
			sb.append("Version: " + getPackageName() + " (unable to get version)\n");
		} else {
			sb.append("Version: " + getPackageName() + " " + info.versionCode + "\n");
		}
		sb.append("OS: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + "), " + Build.VERSION.SDK_INT + "\n");
		sb.append("Device: " + Build.DEVICE + " - " + Build.MODEL + "(" + Build.PRODUCT + ")\n");
		
		return sb.toString();
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// The list position goes straight to the tutorial manager, so the order of tut_titles
		// decides which tutorial opens.
		TutorialDialog.manager.launch(pos, this, true);
	}

	public static Intent buildIntent(Activity parent) {
		Intent out = new Intent(parent, HelpBrowser.class);
		return out;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helpbrowse);
		
		helpList = getResources().getStringArray(R.array.tut_titles);
		
		helpAdapter = new ArrayAdapter<String>(this, R.layout.file_row, helpList);
		helpListView = (ListView)findViewById(R.id.helplist);
		helpListView.setAdapter(helpAdapter);
		bugsBut = (Button)findViewById(R.id.bugbut);
		bugsBut.setOnClickListener(this);
		rateBut = (Button)findViewById(R.id.ratebut);
		rateBut.setOnClickListener(this);
		aboutBut = (Button)findViewById(R.id.aboutbut);
		aboutBut.setOnClickListener(this);
		helpListView.setOnItemClickListener(this);
		// The title joins the app name and the help string with a colon.
		setTitle(getResources().getString(R.string.app_name) + ": " + getResources().getString(R.string.help));
	}
}
