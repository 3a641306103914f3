/*
 * Holds the app-wide settings object and the static routines that carry stored user settings into
 * the rest of the program. A Preferences instance is built from a Context and scales its minimum
 * sizes and the toolbar, radial-menu and style-browser metrics by the device scale. INTERPRET
 * reads the app's SharedPreferences through PrefWrap and writes the values into static fields of
 * the view, snapper and handle classes and into the instance at DiagramApp.prefs. INTERPRET_SNAPS
 * does the snapping subset alone. IMPORT copies the same keys from a plain map into the store, and
 * Transmitter hands the store and the persistent data back to a calling activity as result extras.
 */
package com.calbenix.diagram;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.calbenix.nodecore.Diagram;
import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.edge.EdgePoint;
import com.calbenix.nodecore.node.FCornerPoint;
import com.calbenix.nodecore.node.NCornerPoint;
import com.calbenix.nodecore.node.NMoveHandle;
import com.calbenix.nodecore.snappers.BasicTipSnapper;
import com.calbenix.nodecore.snappers.ContextPointSnapper;
import com.calbenix.nodecore.snappers.EdgeAxisSnapper;
import com.calbenix.nodecore.snappers.EdgeCommonSnapper;
import com.calbenix.nodecore.snappers.NodeAxisSnapper;
import com.calbenix.nodecore.snappers.NodeSizeSnapper;
import com.calbenix.nodecore.snappers.TipMultiSnapper;
import com.calbenix.nodecore.utils.DoubleTapper;
import com.calbenix.nodecore.utils.ImageStore;
import com.calbenix.ui.Theme;
import com.calbenix.ui.Utils;
import com.calbenix.ui.overlay.RadialMenu;
import com.calbenix.ui.overlay.ToolBar;
import com.calbenix.ui.widget.TileList;

import java.util.HashMap;
import java.util.Map;

/**
 * Most flag defaults here equal the fallback values INTERPRET passes for the keys that overwrite
 * them, e.g. ASK_ON_DEL true for "askdel" and STYLE_BROWSE_POS 2 for "sbrowspos".
 */
public class Preferences // globally persistant from application prefs
{
    public boolean ENABLE_EDITMODE = false;
    public boolean ENABLE_QUICKSAVE = false;
    public boolean WIRE_MODE_NODE = true;
    public boolean ASK_ON_DEL = true;
    public boolean PROMPT_ON_NODE_CREATE = true;
    public boolean PROMPT_EDIT_ADD_STYLE = true;
    public boolean AUTO_FULLSCREEN = false;
    public boolean SHOW_DELETE_DIAGRAM_ITEM = false;
    public int STYLE_BROWSE_POS = 2; // corner index TODO use Theme.Corner
    public boolean STYLE_BROWSE_AUTOHIDE = false;
    /**
     * Only the minimums are multiplied by the device scale in the constructor; the 10000 maximums
     * stay unscaled.
     */
    public int STYLE_BROWSER_MAXW = 10000;
    public int STYLE_BROWSER_MAXH = 10000;
    public int STYLE_BROWSER_MINW = 100;
    public int STYLE_BROWSER_MINH = 140; //TODO autocompute on getWMin, etc.
    public TileList.Metrics styleBrowserMetrics = new TileList.Metrics();
    public Theme styleBrowserTheme;
    public Theme radialMenuTheme;
    public Theme toolbarTheme;
    public boolean TOOLBAR_AUTOHIDE = false;
    public boolean TOOLBAR_MENU = true;
    public ToolBar.Settings toolbarSettings = new ToolBar.Settings();
    public RadialMenu.Settings radialMenuSettings = new RadialMenu.Settings();
    public int UNDO_LEVELS = 20;
    /**
     * Three separate Theme objects are made from the same context, one each for the style browser,
     * the radial menu and the toolbar. The device scale is read once and applied to the toolbar
     * settings, the radial-menu settings and the browser metrics.
     */
    public Preferences(Context ctx)
    {
        float dscale = Utils.getDeviceScale(ctx);
        styleBrowserTheme = new Theme(ctx);
        radialMenuTheme = new Theme(ctx);
        toolbarTheme= new Theme(ctx);
        toolbarSettings.setDeviceScale(dscale);
        radialMenuSettings.setDeviceScale(dscale);
        styleBrowserMetrics.applyScale(dscale);
        // The compound assignment multiplies in float and truncates back to int: at scale 1.5, 100
        // becomes 150 and 140 becomes 210; at 1.33, 140 becomes 186 (186.2 truncated).
        STYLE_BROWSER_MINW *= dscale;
        STYLE_BROWSER_MINH *= dscale;

    }

    /**
     * Within this class, only INTERPRET and INTERPRET_SNAPS move stored values into the live
     * fields, so changes to the store, including those made by IMPORT, take effect only when one
     * of them runs.
     */
    public static void INTERPRET()
    {
        INTERPRET( new PrefWrap(DiagramApp.getPrefs()) );
    }

    private static void INTERPRET(PrefWrap prefs)
    {
        DiagramApp app = DiagramApp.appContext;
        // Snapping settings are applied first, through the same wrapper, before the remaining
        // keys.
        INTERPRET_SNAPS(prefs);

        // The stored value is multiplied by a million: the default 0.3 gives 300000, truncated to
        // int.
        ImageStore.MAX_IMG_DISPLAY_RES = (int) (1000*1000* prefs.getFloat("maximgres", 0.3f) );

        DiagramView.performance.INTERACT_TXT = prefs.getBoolean("manipText", true);
        DiagramView.performance.INTERACT_TXT_ROT = prefs.getBoolean("rotText", true);
        DiagramView.performance.SMALL_TXT = prefs.getBoolean("smallText", true);
        DiagramView.performance.INTERACT_AA = prefs.getBoolean("aaOn", false);
        DiagramView.performance.INTERACT_EDGE = prefs.getBoolean("fullEdge", true);
        DiagramView.performance.INTERACT_PATH = prefs.getBoolean("pathEffects", false);
        DiagramView.performance.INTERACT_FILL = prefs.getBoolean("manipFill", false);
        DiagramView.performance.INTERACT_IMAGE = prefs.getBoolean("manipImage", true);

        // Stored sizes are multiplied by the screen dpi to get pixels: at 160 dpi the default 0.13
        // gives 20.8.
        DiagramView.settings.CTRL_RANGE = prefs.getFloat("ctrlsz", 0.13f) * Utils.getDpi( app );
        // ctrlalpha is a percent mapped onto 0..255 and set on theme slot 6: 100 gives
        // 100*0.01*255 = 255, and 50 gives 127.5, truncated to 127.
        DiagramView.theme.setAlpha(6, (int) ( prefs.getFloat("ctrlalpha", 100)*0.01f*255 ) );
        DiagramView.settings.MOVE_HANDLE_DIST = prefs.getFloat("movehandleoffs", 0.5f) * Utils.getDpi(app);
        DiagramView.settings.SHOW_MOVE_HANDLE = prefs.getBoolean("nodemovehandle", true);
        // Damping values are stored as percents and turned into fractions: the defaults 0, 50, 25
        // and 50 become 0, 0.5, 0.25 and 0.5.
        NMoveHandle.DAMPING = prefs.getFloat("nmovedamp", 0f)*0.01f;
        NCornerPoint.DAMPING = prefs.getFloat("nsizedamp", 50f)*0.01f;
        FCornerPoint.DAMPING = prefs.getFloat("fsizedamp", 25f)*0.01f;
        EdgePoint.DAMPING = prefs.getFloat("edgemiddamp", 50f)*0.01f;
        Diagram.DEFAULT_BGCOLOR = prefs.getInt("bgcolor", 0xFFFFFFFF); //default opaque white
        // dtaptime is stored in seconds: 0.4 becomes 400 ms.
        DoubleTapper.DOUBLE_TAP_TIME_MS =  1000f*prefs.getFloat("dtaptime", 0.4f);
        // The stored size is halved and converted to pixels, then split 35% and 65% between the
        // two setMetrics arguments: at 160 dpi, 1.23/2*160 = 98.4, giving 34.44 and 63.96.
        float totalPie = prefs.getFloat("piesize", 1.23f)/2f * Utils.getDpi( app);
        DiagramApp.prefs.radialMenuSettings.setMetrics(totalPie*0.35f, totalPie*0.65f);
        DiagramView.settings.MOVE_THRESHOLD =  prefs.getFloat("movethresh", 0.05f) * Utils.getDpi( app);
        DiagramApp.prefs.ENABLE_EDITMODE = prefs.getBoolean("enableemode", false);
        DiagramApp.prefs.ENABLE_QUICKSAVE = prefs.getBoolean("enablesave", false);
        DiagramView.settings.WIRE_MODE_NODE = prefs.getBoolean("wiremodenode", true);
        DiagramApp.prefs.ASK_ON_DEL = prefs.getBoolean("askdel", true);
        DiagramApp.prefs.PROMPT_ON_NODE_CREATE = prefs.getBoolean("promptnode", true);
        DiagramApp.prefs.PROMPT_EDIT_ADD_STYLE = prefs.getBoolean("styledup", true);
        DiagramApp.prefs.AUTO_FULLSCREEN = prefs.getBoolean("hidetitle", false);
        // These keys are stored as strings and parsed. A value that isn't a decimal integer makes
        // Integer.parseInt throw NumberFormatException, and the assignments after it in INTERPRET
        // are then skipped.
        DiagramApp.prefs.STYLE_BROWSE_POS = Integer.parseInt( prefs.getString("sbrowspos", "2") );
        DiagramApp.prefs.STYLE_BROWSE_AUTOHIDE = prefs.getBoolean("autohidebrowse", false);
        DiagramApp.prefs.toolbarSettings.ANCHOR = Integer.parseInt(prefs.getString("toolcorn", "0"));
        DiagramApp.prefs.toolbarSettings.ORIENTATION = Integer.parseInt(prefs.getString("toolorient", "1"));
        DiagramApp.prefs.TOOLBAR_AUTOHIDE = prefs.getBoolean("toolbarhide", false);
        DiagramApp.prefs.TOOLBAR_MENU = prefs.getBoolean("toolbarmenu", true);
        // undolevels is stored as a float and truncated, so 20.9 gives 20.
        DiagramApp.setUndoLevels( (int) prefs.getFloat("undolevels", 20f) ); //TODO error check
        DiagramApp.prefs.SHOW_DELETE_DIAGRAM_ITEM = prefs.getBoolean("deldgram", false);
        TutorialDialog.Manager.ENABLED= prefs.getBoolean("tutson", true);
    }

    public static void INTERPRET_SNAPS()
    {
        INTERPRET_SNAPS( new PrefWrap(DiagramApp.getPrefs()) );
    }

    private static void INTERPRET_SNAPS(PrefWrap prefs)
    {
        // Snap distance is multiplied by the device scale rather than the dpi: 10 at scale 2 gives
        // 20.
        DiagramView.settings.SNAP_DISTANCE = prefs.getFloat("snapDist", 10f) * Utils.getDeviceScale( DiagramApp.appContext);
        boolean nodeSnap = prefs.getBoolean("snapNodeEnable", true);
        // One stored flag drives both snapNode and snapCtrl slot 6; resizeSnap below likewise
        // drives slots 1 and 4. A single key therefore switches several controls together.
        DiagramView.settings.snapNode = nodeSnap;
        DiagramView.settings.snapCtrl[6] = nodeSnap;
        NodeAxisSnapper.snapAxes = prefs.getBoolean("snapNodeAxes", true);
        NodeAxisSnapper.snapBounds = prefs.getBoolean("snapNodeBounds", true);
        NodeAxisSnapper.snapStraight= prefs.getBoolean("snapAxisEdges", true);
        ContextPointSnapper.snapExtensions = prefs.getBoolean("snapNodeExtend", true);
        ContextPointSnapper.snapMidpoints = prefs.getBoolean("snapNodeMid", true);
        ContextPointSnapper.snapReflections = prefs.getBoolean("snapNodeRefl", true);

        DiagramView.settings.snapCtrl[0] = prefs.getBoolean("snapEdgeEnable", true);
        EdgeAxisSnapper.snapNode = prefs.getBoolean("snapEdgeNode", true);
        EdgeAxisSnapper.snapEdge= prefs.getBoolean("snapEdgeEdge", true);
        EdgeCommonSnapper.snapMidpoint= prefs.getBoolean("snapEdgeMid", true);

        DiagramView.settings.snapCtrl[3] = prefs.getBoolean("snapTipEnable", true);
        BasicTipSnapper.snapCtrl = prefs.getBoolean("snapTipCtrl", true);
        BasicTipSnapper.snapEndPt = prefs.getBoolean("snapTipEnd", true);
        BasicTipSnapper.snapNodeMid = prefs.getBoolean("snapTipMid", true);
        BasicTipSnapper.snapLastPt = prefs.getBoolean("snapTipPrev", false);
        BasicTipSnapper.snapDefault = prefs.getBoolean("snapTipDefault", true);
        TipMultiSnapper.snapAdjascentTip=prefs.getBoolean("snapTipOthers", true);
        TipMultiSnapper.snapEqualSpacing= prefs.getBoolean("snapTipEqui", true);

        boolean resizeSnap= prefs.getBoolean("snapSizeEnable", true);
        DiagramView.settings.snapCtrl[1] = resizeSnap;
        DiagramView.settings.snapCtrl[4] = resizeSnap;
        NodeSizeSnapper.snapAxes = prefs.getBoolean("snapSizeAxes", true);
        NodeSizeSnapper.snapAspect = prefs.getBoolean("snapSizeAspect", true);
    }



    /**
     * Every key is written whether or not it is in the map; a missing key gets the same default
     * INTERPRET would use, so the store ends with a full set. The keys and defaults here mirror
     * INTERPRET and INTERPRET_SNAPS and need to change together with them.
     */
    public static void IMPORT(Map<?,?> map)
    {
        PrefWrap prefs = new PrefWrap(map);
        SharedPreferences outprefs = DiagramApp.getPrefs();
        SharedPreferences.Editor pedit = outprefs.edit();


        pedit.putFloat("snapDist", prefs.getFloat("snapDist", 10f) );
        pedit.putBoolean("snapNodeEnable", prefs.getBoolean("snapNodeEnable", true) );
        pedit.putBoolean("snapNodeAxes", prefs.getBoolean("snapNodeAxes", true));
        pedit.putBoolean("snapNodeBounds", prefs.getBoolean("snapNodeBounds", true));
        pedit.putBoolean("snapAxisEdges", prefs.getBoolean("snapAxisEdges", true));
        pedit.putBoolean("snapNodeExtend", prefs.getBoolean("snapNodeExtend", true));
        pedit.putBoolean("snapNodeMid", prefs.getBoolean("snapNodeMid", true));
        pedit.putBoolean("snapNodeRefl", prefs.getBoolean("snapNodeRefl", true));

        pedit.putBoolean("snapEdgeEnable", prefs.getBoolean("snapEdgeEnable", true));
        pedit.putBoolean("snapEdgeNode", prefs.getBoolean("snapEdgeNode", true));
        pedit.putBoolean("snapEdgeEdge", prefs.getBoolean("snapEdgeEdge", true));
        pedit.putBoolean("snapEdgeMid", prefs.getBoolean("snapEdgeMid", true));

        pedit.putBoolean("snapTipEnable", prefs.getBoolean("snapTipEnable", true));
        pedit.putBoolean("snapTipCtrl", prefs.getBoolean("snapTipCtrl", true));
        pedit.putBoolean("snapTipEnd", prefs.getBoolean("snapTipEnd", true));
        pedit.putBoolean("snapTipMid", prefs.getBoolean("snapTipMid", true));
        pedit.putBoolean("snapTipPrev", prefs.getBoolean("snapTipPrev", false));
        pedit.putBoolean("snapTipDefault", prefs.getBoolean("snapTipDefault", true));
        pedit.putBoolean("snapTipOthers", prefs.getBoolean("snapTipOthers", true));
        pedit.putBoolean("snapTipEqui", prefs.getBoolean("snapTipEqui", true));

        pedit.putBoolean("snapSizeEnable", prefs.getBoolean("snapSizeEnable", true));
        pedit.putBoolean("snapSizeAxes", prefs.getBoolean("snapSizeAxes", true));
        pedit.putBoolean("snapSizeAspect", prefs.getBoolean("snapSizeAspect", true));

        pedit.putFloat("maximgres", prefs.getFloat("maximgres", 0.3f) );
        pedit.putBoolean("manipText", prefs.getBoolean("manipText", true));
        pedit.putBoolean("rotText", prefs.getBoolean("rotText", true));
        pedit.putBoolean("smallText", prefs.getBoolean("smallText", true));
        pedit.putBoolean("aaOn", prefs.getBoolean("aaOn", false));
        pedit.putBoolean("fullEdge", prefs.getBoolean("fullEdge", true));
        pedit.putBoolean("pathEffects", prefs.getBoolean("pathEffects", false));
        pedit.putBoolean("manipFill", prefs.getBoolean("manipFill", false));
        pedit.putBoolean("manipImage", prefs.getBoolean("manipImage", true));
        pedit.putFloat("ctrlsz", prefs.getFloat("ctrlsz", 0.13f));
        pedit.putFloat("ctrlalpha", prefs.getFloat("ctrlalpha", 100));
        pedit.putFloat("movehandleoffs", prefs.getFloat("movehandleoffs", 0.5f) );
        pedit.putBoolean("nodemovehandle", prefs.getBoolean("nodemovehandle", true));

        pedit.putFloat("nmovedamp", prefs.getFloat("nmovedamp", 0f));
        pedit.putFloat("nsizedamp", prefs.getFloat("nsizedamp", 50f));
        pedit.putFloat("fsizedamp", prefs.getFloat("fsizedamp", 25f));
        pedit.putFloat("edgemiddamp", prefs.getFloat("edgemiddamp", 50f));
        pedit.putInt("bgcolor", prefs.getInt("bgcolor", 0xFFFFFFFF)); //default opaque white
        pedit.putFloat("dtaptime", prefs.getFloat("dtaptime", 0.4f));
        pedit.putFloat("piesize", prefs.getFloat("piesize", 1.23f));
        pedit.putFloat("movethresh", prefs.getFloat("movethresh", 0.05f));
        pedit.putBoolean("enableemode", prefs.getBoolean("enableemode", false));
        pedit.putBoolean("enablesave", prefs.getBoolean("enablesave", false));
        pedit.putBoolean("wiremodenode", prefs.getBoolean("wiremodenode", true));

        pedit.putBoolean("askdel", prefs.getBoolean("askdel", true));
        pedit.putBoolean("promptnode", prefs.getBoolean("promptnode", true));
        pedit.putBoolean("styledup", prefs.getBoolean("styledup", true));
        pedit.putBoolean("hidetitle", prefs.getBoolean("hidetitle", false));
        pedit.putBoolean("autohidebrowse", prefs.getBoolean("autohidebrowse", false));
        pedit.putString("sbrowspos", prefs.getString("sbrowspos", "2"));
        pedit.putString("toolcorn", prefs.getString("toolcorn", "0"));
        pedit.putString("toolorient", prefs.getString("toolorient", "1"));
        pedit.putBoolean("toolbarhide", prefs.getBoolean("toolbarhide", false));
        pedit.putBoolean("toolbarmenu", prefs.getBoolean("toolbarmenu", true));
        pedit.putFloat("undolevels", prefs.getFloat("undolevels", 20f) ); //TODO error check
        pedit.putBoolean("deldgram", prefs.getBoolean("deldgram", false)  ); //TODO error check
        pedit.putBoolean("tutson", prefs.getBoolean("tutson", true)  ); //TODO error check
        // commit writes synchronously. This method only updates the store and leaves the static
        // fields as they were.
        pedit.commit();
    }

    /**
     * Exactly one of prefs or map is set, chosen by the constructor, and havePrefs selects which
     * one every getter reads.
     */
    private static class PrefWrap
    {//provide compatibility for differnt map types between activities
        boolean havePrefs = true;
        SharedPreferences prefs = null;
        Map<?,?> map = null;
        public PrefWrap( SharedPreferences prefs ) {havePrefs = true; this.prefs = prefs;}
        public PrefWrap( Map<?,?> map){ havePrefs = false; this.map = map;}

        public boolean getBoolean(String k, boolean def)
        {
            if(havePrefs) return prefs.getBoolean(k,def);
            else
            {
                // containsKey is checked first, so an absent key returns def. A key mapped to null
                // counts as present, and unboxing it throws NullPointerException.
                if(map.containsKey(k) )
                {
                    return (boolean) map.get(k);
                }
                return def;
            }
        }
        public float getFloat(String k, float def)
        {
            if(havePrefs) return prefs.getFloat(k,def);
            else
            {
                if(map.containsKey(k) )
                {
                    // The cast goes through Float and then unboxes, so a number stored as an
                    // Integer or Double throws ClassCastException instead of converting; the int
                    // getter below behaves the same way.
                    return (float) map.get(k);
                }
                return def;
            }
        }
        public int getInt(String k, int def)
        {
            if(havePrefs) return prefs.getInt(k,def);
            else
            {
                if(map.containsKey(k) )
                {
                    return (int) map.get(k);
                }
                return def;
            }
        }

        public String getString(String k, String def)
        {
            if(havePrefs) return prefs.getString(k,def);
            else
            {
                if(map.containsKey(k) )
                {
                    return (String) map.get(k);
                }
                return def;
            }
        }
    }



    /**
     * Headless activity: it runs app startup, returns the settings under "prefs" and the
     * persistent map under "persist" with RESULT_OK, and finishes without showing any UI.
     */
    public static class Transmitter extends Activity {
        //headless activity, send preferences back to calling program
        @Override public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            DiagramApp app = (DiagramApp) getApplicationContext();
            app.onStartup();
            SharedPreferences prefs = DiagramApp.getPrefs();
            Map<String,?> tprefmap = prefs.getAll();
            // The copy into a HashMap is what lets putExtra accept it as a Serializable, because
            // getAll is typed only as Map.
            HashMap<String,Object> prefmap = new HashMap<String, Object>(tprefmap);
            Intent out = new Intent();
            out.putExtra("prefs", prefmap );
            app.readPersistant();
            HashMap<String,Object> persistmap = app.buildPersistantMap();
            out.putExtra("persist", persistmap);

            setResult(Activity.RESULT_OK, out);
            finish();//TODO pass MULTIPLE diagrams back!!!
        }
    }



}
