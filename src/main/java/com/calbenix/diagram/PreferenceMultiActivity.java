/*
 * Shows the app's settings pages, choosing between two mechanisms by Android version. Below API 11
 * it inflates a single XML screen, picked by the intent's action through PREFERENCE_SCREENS, and
 * wires click handlers on three keys to confirmation dialogs. On API 11 and later,
 * PreferenceActivity builds headers from a resource and hosts PreferenceMultiFragment, which
 * repeats the same handlers. Confirmed actions change state on the DiagramApp application object
 * or on the active diagram's editor.
 */
package com.calbenix.diagram;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.AttributeSet;

import java.util.HashMap;
import java.util.List;

public class PreferenceMultiActivity extends PreferenceActivity
{
    /**
     * Maps a screen key to its preference XML resource; PreferenceMultiFragment looks up its
     * "screen" argument here too, and the static block fills the map once when the class loads.
     */
    public static final HashMap<String, Integer> PREFERENCE_SCREENS = new HashMap<String, Integer>();
    static
    {
        PREFERENCE_SCREENS.put("snap", R.xml.preferences_snap);
        PREFERENCE_SCREENS.put("perf", R.xml.preferences_perf);
        PREFERENCE_SCREENS.put("ctrl", R.xml.preferences_ctrl);
        PREFERENCE_SCREENS.put("dlog", R.xml.preferences_dlog);
        PREFERENCE_SCREENS.put("ui", R.xml.preferences_ui);
        PREFERENCE_SCREENS.put("area", R.xml.preferences_area);
        PREFERENCE_SCREENS.put("misc", R.xml.preferences_misc);
    }
    
    /**
     * The action chosen here becomes the screen key that onCreate reads below API 11, so it should
     * be a key of PREFERENCE_SCREENS, or null to get the combined compat screen.
     */
    public static Intent buildIntent(Activity parent, String action)
    {
        Intent out = new Intent(parent, PreferenceMultiActivity.class);
        out.setAction(action);
        return out;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Below API 11 there are no headers or fragments, so the activity inflates the page
        // itself; on newer versions this block is skipped and onBuildHeaders supplies the content.
        if (Build.VERSION.SDK_INT < 11)
        {
            String action = getIntent().getAction();
            int resId = R.xml.preferences_compat;
            if (action != null)
                resId = PREFERENCE_SCREENS.get(action).intValue();
            addPreferencesFromResource(resId);
            
            // Listeners are attached only when a single screen was loaded, so the compat screen
            // gets none.
            if (action != null)
            {
                if (action.equals("misc"))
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
                else if (action.equals("dlog"))
                {
                    Preference tutsOn = findPreference("tutson");
                    tutsOn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
                    {
                        @Override
                        public boolean onPreferenceClick(Preference preference)
                        {
                            // PreferenceActivity toggles the checkbox before calling this
                            // listener, so tutorials are reset only when the tap turned the box
                            // on; turning it off does nothing extra.
                            if (((CheckBoxPreference)preference).isChecked())
                                resetTuts();
                            return true;
                        }
                    });
                }
                 else if (action.equals("area"))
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
        }
    }
    
    /**
     * Resets tutorial state on the shared application object, then calls writePersistant after the
     * change.
     */
    public void resetTuts()
    {
        DiagramApp app = (DiagramApp)getApplication();
        app.resetTutorials();
        app.writePersistant();
    }
    
    /**
     * Empties the application's recentFiles list in place, then calls writePersistant; it is
     * reached only through the Yes button of confirmClearPrompt.
     */
    public void clearRecentFiles()
    {
        DiagramApp app = (DiagramApp)getApplication();
        app.recentFiles.clear();
        app.writePersistant();
    }
    
    /**
     * Acts on the editor of whatever diagram DiagramApp.getActiveDiagram returns, not on anything
     * owned by this activity.
     */
    public void invertStyles()
    {
        DiagramApp.getActiveDiagram().editor.luminanceInvertStyles();
    }
    
    /**
     * show() does not block, so this method returns at once; the clear happens later, only if Yes
     * is pressed, and Cancel's null listener just dismisses the dialog.
     */
    public void confirmClearPrompt()
    {
        Resources r = getResources();
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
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
    
    /**
     * Same pattern as confirmClearPrompt: the inversion runs only from the Yes button, after this
     * method has already returned.
     */
    public void invertStylePrompt()
    {
        Resources r = getResources();
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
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

    // ========================================================================
    
    public static class ArbDialog extends DialogPreference
    {
        /**
         * This two-argument form is the constructor Android uses when the preference is inflated
         * from XML; it adds nothing beyond DialogPreference.
         */
        public ArbDialog(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }
    }

    // ========================================================================
    
    /**
     * API 11+ stuff
     */
    
    @Override
    public boolean onIsMultiPane()
    {
        // The pane mode comes from a resource boolean, so the value can differ per device
        // configuration without code changes.
        return getResources().getBoolean(R.bool.prefs_multi_pane);
    }

    @Override
    public void onBuildHeaders(List<Header> target)
    {
        // PreferenceActivity calls this only on API 11 and later; the older path above never uses
        // headers.
        loadHeadersFromResource(R.xml.preference_headers, target);
    }

    @Override 
    protected boolean isValidFragment(String fragmentName)
    {
        // Only PreferenceMultiFragment may be created by name, so a header or intent naming any
        // other fragment class is rejected.
        return PreferenceMultiFragment.class.getName().equals(fragmentName);
    }
}
