/*
 * Holds the fragment tags and the fixed activity request codes, which the static block numbers in
 * sequence from REQUEST_BASE.
 */
package com.calbenix.diagram;

/**
 * Important constant values
 *
 */
public class Constants {

	public static final String FRAGMENT_CONFIRM_FILEBROWSE = "BrowseActionConfirm";
	public static final String FRAGMENT_SAVE_EXIT = "SaveExitDialog";
	public static final String FRAGMENT_CONFIRM_DELETE = "DeleteDiagramConfirm";
	public static final String FRAGMENT_OPEN_FBROWSE = "OpenBrowse";
	public static final String FRAGMENT_SAVEAS_FBROWSE = "SaveAsBrowse";
	public static final String FRAGMENT_EXPORT_FBROWSE = "ExportBrowse";
	public static final String FRAGMENT_EXPORT_DIAGRAM = "ExportDiagram";
	public static final String FRAGMENT_DIAGRAM = "Diagram";
	public static final String FRAGMENT_CONFIRM_CLOSE = "CloseSaveConfirm";
	public static final String FRAGMENT_DIALOG_TEXTSEARCH = "DialogTextSearch";
	public static final String FRAGMENT_DIALOG_EDIT_FONTPACK = "DialogEditFontPack";

	/**
	 * Each of these is assigned exactly once in the static block below.
	 */
	public static final int REQUEST_IMAGE_BROWSE;
	public static final int REQUEST_SHAPE_PICKER;
	public static final int REQUEST_PREFERENCES;
	public static final int REQUEST_DOC_PROPS;
	public static final int REQUEST_PICK_FONT;
	public static final int REQUEST_PICK_BOLD_FONT;
	public static final int REQUEST_EDIT_FONTPACK;
	
	/**
	 * The name of the FileProvider defined in the manifest.  This is used to provide
	 * access to files to (potentially) arbitrary apps.
	 */
	public static final String FILE_PROVIDER_NAME = "com.calbenix.diagram.fileprovider";
	
	/**
	 * Left non-final: after the static block it holds 17, the first unused code, and
	 * DiagramApp.onCreate starts its result proxy there and raises it by 60, giving proxy codes 17
	 * to 77.
	 */
	public static int REQUEST_BASE;
	
	static {
		REQUEST_BASE = 10;
		// Post-increment hands out 10, 11, 12 and so on up to 16 for REQUEST_EDIT_FONTPACK;
		// inserting a line here shifts every later code.
		REQUEST_IMAGE_BROWSE = REQUEST_BASE++;
		REQUEST_SHAPE_PICKER = REQUEST_BASE++;
		REQUEST_PREFERENCES = REQUEST_BASE++;
		REQUEST_DOC_PROPS = REQUEST_BASE++;
		REQUEST_PICK_FONT = REQUEST_BASE++;

		REQUEST_PICK_BOLD_FONT = REQUEST_BASE++;
		REQUEST_EDIT_FONTPACK = REQUEST_BASE++;
	}
}
