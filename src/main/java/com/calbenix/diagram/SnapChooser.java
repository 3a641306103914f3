/*
 * Shows a dialog of checkboxes that turn individual snapping rules on and off, grouped into node
 * position, node size, edge control and edge tip blocks. Each checkbox is bound through keyMap to
 * a boolean shared preference that defaults to true and is written as soon as it is tapped. The
 * caller's mask decides which blocks are visible. The content and the dialog are built on first
 * use and reused. On dismiss, Preferences.INTERPRET_SNAPS is called.
 */
package com.calbenix.diagram;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;

import com.calbenix.ui.Utils;
import com.calbenix.ui.widget.ColumnList;

public class SnapChooser {
	
	/**
	 * Bit flags for showPopup's mask: NODE is 1, EDGE is 2, ALL is 3.
	 */
	public static final int NODE = 1;
	public static final int EDGE = 1<<1;
	public static final int ALL = NODE | EDGE;

	Context context;
	ColumnList popupView;
	Dialog dlog;

	SharedPreferences prefs;
	
	static final int[] nodeSnaps = {
		R.string.axes,
		R.string.bounds,
		R.string.extension_lines,
		R.string.midpoints,
		R.string.reflections,
		R.string.aligned_wires
	};
	
	static final int[] sizeSnaps = {
		R.string.node_sides,
		R.string.default_aspect
	};

	static final int[] wireSnaps = {
		R.string.connected_nodes,
		R.string.other_wires,
		R.string.midpoint
	};
	static final int[] tipSnaps = {
		R.string.control_points,
		R.string.other_end,
		R.string.default_position,
		R.string.previous_position,
		R.string.node_midpoint,
		R.string.other_tips,
		R.string.equal_spacing
	};
	/**
	 * Maps each label string id in the four arrays to the preference key it controls. Every id
	 * listed in them has an entry.
	 */
	static final SparseArray<String> keyMap = new SparseArray<String>();
	static {
		keyMap.put(R.string.axes, 				"snapNodeAxes");
		keyMap.put(R.string.bounds, 			"snapNodeBounds");
		keyMap.put(R.string.extension_lines, 	"snapNodeExtend");
		keyMap.put(R.string.midpoints, 			"snapNodeMid");
		keyMap.put(R.string.reflections, 		"snapNodeRefl");
		keyMap.put(R.string.aligned_wires, 		"snapAxisEdges");
		keyMap.put(R.string.node_sides, 		"snapSizeAxes");
		keyMap.put(R.string.default_aspect, 	"snapSizeAspect");
		keyMap.put(R.string.connected_nodes, 	"snapEdgeNode");
		keyMap.put(R.string.other_wires,		"snapEdgeEdge");
		keyMap.put(R.string.midpoint, 			"snapEdgeMid");
		keyMap.put(R.string.control_points, 	"snapTipCtrl");
		keyMap.put(R.string.other_end, 			"snapTipEnd");
		keyMap.put(R.string.default_position,	"snapTipDefault");
		keyMap.put(R.string.previous_position, 	"snapTipPrev");
		keyMap.put(R.string.node_midpoint, 		"snapTipMid");
		keyMap.put(R.string.other_tips, 		"snapTipOthers");
		keyMap.put(R.string.equal_spacing,		"snapTipEqui");
	}

	
	public void buildPopup() {
		prefs = DiagramApp.getPrefs();
		popupView = new ColumnList(context);
		popupView.addBlock(popupView.defaultHeader(R.string.node_pos));
		popupView.addBlock(popupView.defaultHeader(R.string.node_size));
		popupView.addBlock(popupView.defaultHeader(R.string.edge_ctrl));
		popupView.addBlock(popupView.defaultHeader(R.string.edge_tips));
		
		// The array order must match the order of the headers added above, because index t selects
		// the block each checkbox joins.
		int[][] typeLst = {
			nodeSnaps,
			sizeSnaps,
			wireSnaps,
			tipSnaps
		};
		
		for (int t=0;t<typeLst.length;t++) {
			int[] typSnaps = typeLst[t];
			for (int i=0;i<typSnaps.length;i++) {
				popupView.addItem(buildButton(typSnaps[i]), t);
			}
		}
	}
	
	public CheckBox buildButton(final int res) {
		CheckBox tb;
		tb = new CheckBox(context);
		tb.setText(res);
		// Keeps the theme's left padding and sets the other sides to 10sp.
		tb.setPadding(tb.getPaddingLeft(), 
				Utils.sp2pxI(10, context), 
				Utils.sp2pxI(10, context), 
				Utils.sp2pxI(10, context));
		tb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean state = ((CheckBox)v).isChecked();
				// apply writes asynchronously. The new value takes effect when the dialog is
				// dismissed.
				prefs.edit().putBoolean(keyMap.get(res), state).apply();
				
			}
		});
		tb.setChecked(prefs.getBoolean(keyMap.get(res), true));
		return tb;
	}
	
	public SnapChooser(Context context) {
		this.context = context;
		popupView = null;
	}
	
	public void showPopup(int snapMask) {
		if (popupView==null) {
			buildPopup();
		}
		
		int appW = Utils.getAppSize(context)[0];

		// The list is sized to the app width less 40.
		popupView.setReferenceWidth(appW-40);
		// Node bits control blocks 0 and 1, and edge bits control blocks 2 and 3. For example, a
		// mask of EDGE (2) shows only the two edge blocks.
		boolean showNode = (snapMask&NODE)>0;
		popupView.setBlockVisible(0, showNode);
		popupView.setBlockVisible(1, showNode);
		boolean showEdge = (snapMask&EDGE)>0;
		popupView.setBlockVisible(2, showEdge);
		popupView.setBlockVisible(3, showEdge);
		
		if (dlog==null) {
			dlog = new Dialog(context);
			dlog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlog.setContentView(popupView);
			dlog.setCancelable(true);
			dlog.setCanceledOnTouchOutside(true);
			dlog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					Preferences.INTERPRET_SNAPS();
				}
			});
		}
		dlog.show();
		// Keeps the soft keyboard hidden while the dialog is open.
		dlog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
}
