/*
 * Builds one settings page on API 11 and later, mirroring what PreferenceMultiActivity does itself
 * on older versions. Its "screen" argument is looked up in
 * PreferenceMultiActivity.PREFERENCE_SCREENS to pick the XML, and the same three keys get handlers
 * that open confirmation dialogs. The handlers reach the application through the host activity, so
 * they work only while the fragment is attached.
 */
package com.calbenix.diagram;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

public class PreferenceMultiFragment extends PreferenceFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The "screen" argument must be one of the PREFERENCE_SCREENS keys; for example, "misc"
        // loads preferences_misc.
        String screen = getArguments().getString("screen");
        int resId = PreferenceMultiActivity.PREFERENCE_SCREENS.get(screen).intValue();
        addPreferencesFromResource(resId);
        
        if (screen.equals("misc"))
        {
            Preference clearRecent = findPreference("clearrecent");
            clearRecent.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    confirmClearPrompt();
                    return true;
                }
            });
        }
        else if (screen.equals("dlog"))
        {
            Preference tutsOn = findPreference("tutson");
            tutsOn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    // The checkbox has already toggled when this runs, so a reset happens only
                    // when the box becomes checked.
                    if (((CheckBoxPreference)preference).isChecked())
                        resetTuts();
                    return true;
                }
            });
        }
         else if (screen.equals("area"))
         {
             Preference invStyles = findPreference("invstyles");
             invStyles.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
             {
                 @Override
                 public boolean onPreferenceClick(Preference preference)
                 {
                     invertStylePrompt();
                     return true;
                 }
             });
         }
    }

    public void resetTuts()
    {
        // A fragment has no getApplication of its own, so the application is reached through
        // getActivity, which needs the fragment to be attached.
        DiagramApp app = (DiagramApp)getActivity().getApplication();
        app.resetTutorials();
        app.writePersistant();
    }
    
    public void clearRecentFiles()
    {
        // Clears the shared recentFiles list that the activity version also clears, then calls
        // writePersistant.
        DiagramApp app = (DiagramApp)getActivity().getApplication();
        app.recentFiles.clear();
        app.writePersistant();
    }
    
    public void invertStyles()
    {
        // Uses the static active-diagram lookup, so it does not depend on the fragment's own
        // state.
        DiagramApp.getActiveDiagram().editor.luminanceInvertStyles();
    }
    
    public void confirmClearPrompt()
    {
        Resources r = getResources();
        // The dialog uses the host activity as its context; a fragment is not a Context.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setMessage(r.getString(R.string.clear_recent_confirm));
        alert.setPositiveButton(r.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                clearRecentFiles();
            }
        });
        alert.setNegativeButton(r.getString(R.string.cancel), null);
        alert.show();
    }
    
    public void invertStylePrompt()
    {
        Resources r = getResources();
        // The dialog is tied to the host activity; inversion runs only if Yes is pressed, and
        // Cancel just dismisses it.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setMessage(r.getString(R.string.invert_style_confirm));
        alert.setPositiveButton(r.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                invertStyles();
            }
        });
        alert.setNegativeButton(r.getString(R.string.cancel), null);
        alert.show();
    }
}
