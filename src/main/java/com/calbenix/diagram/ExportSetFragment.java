/*
 * Lets the user choose an export format and its options for the active diagram, then writes the
 * diagram to a file or shares it. Pressing OK calls doValidate, or shareExport first in share
 * mode. For MM, doValidate may show a warning dialog before continuing to askFile. askFile either
 * exports at once (share mode) or opens a FileBrowseFragment carrying the getOptions Bundle, whose
 * callback runs doExport. doExport picks the writer for the format, and done reports the outcome,
 * sends the share intent and pops the back stack. fmExport is shared between doValidate and
 * exportMm, and sX, sY and mPadding feed the live size text.
 */
package com.calbenix.diagram;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calbenix.nodecore.Diagram;
import com.calbenix.nodecore.DiagramContext;
import com.calbenix.nodecore.DiagramData;
import com.calbenix.nodecore.DiagramRenderer;
import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.StandardRenderer;
import com.calbenix.nodecore.ViewTransform;
import com.calbenix.nodecore.io.DotExport;
import com.calbenix.nodecore.io.FreemindExport;
import com.calbenix.nodecore.io.SvgExport;
import com.calbenix.nodecore.io.YEdExport;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.utils.ImageStore;
import com.calbenix.ui.widget.NumberSlider;

import java.io.File;
import java.io.FileOutputStream;

public class ExportSetFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, NumberSlider.OnValueChangeListener, FileBrowseFragment.Handler {

	/**
	 * Static, so other code can see it while a bitmap export is running; exportImg sets it on
	 * entry and clears it on each of its exits, including the rethrown OutOfMemoryError.
	 */
	public static boolean rendering = false;
	public static final int MAX_LIMITED_RES = 960000;

	float maxLimit = 0;

	CheckBox onlySelCheck;
	CheckBox transpCheck;
	Spinner fmtSpin;
	Spinner svgImgModeSpin;
	TextView svgImgModeLabel;
	NumberSlider scaleSlider;
	CheckBox txtCompatCheck;
	CheckBox dotFramesCheck;
	CheckBox dotDirectCheck;
	CheckBox doStylingCheck;
	CheckBox mmSelectRoot;

	/**
	 * Pixels added on each side of the exported image; it seeds the padding slider and
	 * onValueChanged refreshes it from that slider.
	 */
	protected float mPadding = 10;
	NumberSlider paddingSlider;
	TextView scaleLabel;
	TextView padLabel;
	TextView qualTxt;
	NumberSlider qualitySlider;
	protected DiagramContext dc;
	private boolean hasImages = false;
	/**
	 * Bit flags OR-ed into doExport's result and tested with & in done, so both can be set at
	 * once.
	 */
	protected static final int RES_ERROR = 1;
	protected static final int RES_OOMEM = 2;
	/**
	 * Unscaled width and height of the area being exported: the whole diagram or the selection.
	 * setSizeText scales them.
	 */
	public float sX;
	public float sY;
	public TextView sizeinfo;
	/**
	 * Initial value of the scale slider, taken from the "scale" argument (default 1).
	 */
	private float startScale = 1.0f;
	/**
	 * When true, OK shares a temporary file instead of asking for a save location, and askFile
	 * skips the file browser.
	 */
	private boolean shareMode = false;
	Button okBut;
	/**
	 * Set by shareExport and read by done to build the Uri sent in the share intent.
	 */
	File shareFile = null;
	/**
	 * When null, done falls back to a file Uri instead of asking FileProvider for a content Uri.
	 */
	String fileProviderAuthority = null;

	/**
	 * Compared against fmtSpin's selected position, so the order of the format array resource and
	 * of FMTMAPPING must follow these indices.
	 */
	static final int FMT_PNG = 0;
	static final int FMT_JPG = 1;
	static final int FMT_SVG = 2;
	static final int FMT_DOT = 3;
	static final int FMT_GRAPHML = 4;
	static final int FMT_MM = 5;

	/**
	 * Indexed by format position. The name appears in the browser title and, passed through
	 * FileUtils.lower, forms the extension; e.g. FMT_SVG = 2 gives "SVG" and the extension of
	 * "SVG" lowered.
	 */
	private static String[] FMTMAPPING = new String[]{
			"PNG",
			"JPG",
			"SVG",
			"DOT",
			"GRAPHML",
			"MM"
	};
	/**
	 * Created by doValidate for MM so that validation and writing use the same exporter and root.
	 * exportMm builds one if it is still null and clears it after each write.
	 */
	FreemindExport fmExport = null;

	/**
	 * Reads the keys written by Builder; a missing key gives scale 1, share false and a null
	 * authority.
	 */
	private void applyArguments(Bundle args) {
		startScale = args.getFloat("scale", 1);
		shareMode = args.getBoolean("share", false);
		fileProviderAuthority = args.getString("fpauth");
	}

	/**
	 * The diagram's extents, or an empty rect where getExtents finds none.
	 */
	private static RectF extentsOf(Diagram diagram, float padding) {
		RectF extents = diagram.getExtents(padding, true);
		return extents == null ? new RectF(0f, 0f, 0f, 0f) : extents;
	}

	/**
	 * Order matters: arguments must be applied before initWidgets reads startScale, and sX, sY and
	 * hasImages must be set before initWidgets shows the size text and visibility.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle a = getArguments();

		applyArguments(a);

		View rootView = inflater.inflate(R.layout.exportset, container, false);

		dc = DiagramApp.getActiveDiagram();

		// Padding 0 keeps sX and sY at the raw diagram size, because setSizeText adds the export
		// padding separately.
		RectF extents = extentsOf(dc.diagram, 0f);

		sX = extents.width();
		sY = extents.height();

		checkForImages();
		initWidgets(rootView);

		return rootView;
	}

	/**
	 * Sets hasImages on the first match and returns: a style with an image background, a
	 * frame-only style whose child fill is an image, or any node or frame with its own img. It
	 * never resets the flag to false. setOptionVis uses the flag to offer the SVG image mode.
	 */
	public void checkForImages() {
		for (int i = 0; i < dc.diagram.nodeStyles.size(); i++) {
			if (dc.diagram.nodeStyles.get(i).bgFill.isImage()) {
				hasImages = true;
				return;
			} else if (dc.diagram.nodeStyles.get(i).getShape().isFrameOnly()) {
				if (dc.diagram.nodeStyles.get(i).childBgFill.isImage()) {
					hasImages = true;
					return;
				}
			}
		}

		// A second pass catches images attached directly to nodes or frames rather than through a
		// style.
		for (Node node : dc.diagram.allNodesFrames()) {
			if (node.img != null) {
				hasImages = true;
				return;
			}
		}
	}


	void initWidgets(View view) {

		sizeinfo = (TextView) view.findViewById(R.id.sizeinfo);

		// Runs before the sliders are bound, which is fine because setSizeText only needs sizeinfo
		// plus sX, sY and mPadding.
		setSizeText(startScale);

		scaleSlider = (NumberSlider) view.findViewById(R.id.scale);
		scaleSlider.setValue(startScale);
		scaleSlider.setOnValueChangeListener(this);

		scaleLabel = (TextView) view.findViewById(R.id.scalelbl);

		paddingSlider = (NumberSlider) view.findViewById(R.id.padding);
		paddingSlider.setValue(mPadding);
		paddingSlider.setOnValueChangeListener(this);

		padLabel = (TextView) view.findViewById(R.id.textViewPad);

		qualitySlider = (NumberSlider) view.findViewById(R.id.quality);
		// Used only for JPEG; exportImg always writes PNG at a fixed 90.
		qualitySlider.setValue(90);

		transpCheck = (CheckBox) view.findViewById(R.id.transp);
		transpCheck.setChecked(false);

		onlySelCheck = (CheckBox) view.findViewById(R.id.onlyselchk);
		// Enabled only when some nodes are selected. getOptions ANDs isEnabled, so a box that is
		// checked but disabled never limits the export.
		onlySelCheck.setEnabled(dc.editor.getSelection().hasNodes());

		qualTxt = (TextView) view.findViewById(R.id.quallabel);
		okBut = (Button) view.findViewById(R.id.okbut);

		fmtSpin = (Spinner) view.findViewById(R.id.formatSpin);
		svgImgModeSpin = (Spinner) view.findViewById(R.id.imgmode);
		svgImgModeLabel = (TextView) view.findViewById(R.id.imgmodelbl);

		txtCompatCheck = (CheckBox) view.findViewById(R.id.txtcompat);
		txtCompatCheck.setChecked(false);

		doStylingCheck = (CheckBox) view.findViewById(R.id.dostyles);
		doStylingCheck.setChecked(true);

		dotFramesCheck = (CheckBox) view.findViewById(R.id.dotframes);
		dotFramesCheck.setChecked(true);

		dotDirectCheck = (CheckBox) view.findViewById(R.id.dotdirect);
		dotDirectCheck.setChecked(true);
		// Starts disabled because styling starts checked; onClick keeps the two boxes linked
		// afterwards.
		dotDirectCheck.setEnabled(false); //always use enabled if styling

		mmSelectRoot = (CheckBox) view.findViewById(R.id.selroot);
		// Choosing the selected node as root is offered only when exactly one node is selected.
		mmSelectRoot.setEnabled(dc.editor.getSelection().nodes.size() == 1);

		if (shareMode) {
			okBut.setText(R.string.share);
		}

		okBut.setOnClickListener(this);
		onlySelCheck.setOnClickListener(this);
		doStylingCheck.setOnClickListener(this);
		fmtSpin.setOnItemSelectedListener(this);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.img_formats, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fmtSpin.setAdapter(adapter);

		adapter = ArrayAdapter.createFromResource(getActivity(), R.array.svg_img_modes, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		svgImgModeSpin.setAdapter(adapter);

		// Matches the spinner's first position, PNG.
		setOptionVis(0);
	}

	public void onClick(View view) {
		if (view == okBut) {
			if (shareMode) {
				shareExport();
			} else {
				doValidate(null);
			}
		} else if (view == onlySelCheck) {
			// Recomputes sX and sY for the new scope: the selected nodes and edges folded into an
			// empty rect, or the whole diagram. The size text then refreshes at the current scale.
			boolean onlySelected = onlySelCheck.isChecked();

			RectF extents = new RectF(0f, 0f, 0f, 0f);

			if (onlySelected) {
				DiagramData.calcNodeExtents(extents, dc.editor.getSelection().nodes, 0f, true);
				DiagramData.calcEdgeExtents(extents, dc.editor.getSelection().edges, 0f, true);
			} else {
				extents = extentsOf(dc.diagram, 0f);
			}

			sX = extents.width();
			sY = extents.height();

			float value = scaleSlider.getValue();

			setSizeText(value);
		} else if (view == doStylingCheck) {
			// Directed edges are forced on while styling is on; the user may change the setting
			// only when styling is off.
			dotDirectCheck.setEnabled(!doStylingCheck.isChecked());
			if (doStylingCheck.isChecked()) {
				dotDirectCheck.setChecked(true);
			}
		}
	}

	/**
	 * Shows the pixel size render will produce: extent * scale + 2 * padding, truncated. E.g. sX =
	 * 400, scale 1.5, padding 10 gives 620.
	 */
	public void setSizeText(float scale) {
		sizeinfo.setText(String.format("%d x %d", (int) (sX * scale + mPadding * 2), (int) (sY * scale + mPadding * 2)));
	}

	/**
	 * Renders the diagram to a bitmap and compresses it to pth: fmt 0 is PNG, fmt 1 is JPEG. An
	 * empty extents means the whole diagram; otherwise only that rect is drawn. Transparency
	 * applies only to PNG. It returns false if writing fails, and an OutOfMemoryError propagates
	 * to doExport.
	 */
	public boolean exportImg(Diagram diagram, String pth, int fmt, float scale, int quality, boolean transp, float padding, RectF extents) {
		boolean result;

		Bitmap bitmap;

		rendering = true;

		// The image cache is cleared and a GC is requested before the large bitmap is allocated,
		// to free as much heap as possible.
		diagram.imgStore.clearCache();

		System.gc();

		try {
			// Empty when "only selection" was off, because doExport then leaves custExtents at
			// zero.
			if (extents.isEmpty()) {
				bitmap = render(scale, fmt == 0 && transp, padding);
			} else {
				bitmap = render(scale, fmt == 0 && transp, extents, padding);
			}
		} catch (OutOfMemoryError e) {
			rendering = false;
			throw e;
		}

		result = true;

		// Write out the bitmap to the output stream
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(pth);

			if (fmt == 0) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
			} else if (fmt == 1) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			}

			out.flush();
			out.close();

		} catch (Exception e) {
			if (out != null) {
				try {
					out.close();
				} catch (Exception ignored) {
				}
			}
			result = false;
			rendering = false;
			return false;
		}

		System.gc();
		rendering = false;

		return result;
	}


	public Bitmap render(float scale, boolean transpBG, float padding) {
		return render(scale, transpBG, extentsOf(dc.diagram, 0f), padding);
	}

	/**
	 * Scales the given rect in place, so the caller's RectF is changed, then grows it by padding
	 * on every side. E.g. width 400, scale 2, padding 10 gives -10..810 and an 820-pixel-wide
	 * bitmap. The transform then shifts content so the rect's left and top fall at the bitmap's
	 * origin, offset by one pixel.
	 */
	public Bitmap render(float scale, boolean transpBG, RectF extents, float padding) {

		DiagramRenderer renderer = new StandardRenderer();

		extents.left *= scale;
		extents.top *= scale;
		extents.right *= scale;
		extents.bottom *= scale;

		extents.inset(-padding, -padding);

		ViewTransform transform = new ViewTransform(extents.width() + 2, extents.height() + 2);
		transform.setScale(scale);
		transform.moveTo(-extents.left - 1, -extents.top - 1);

		int backgroundColor;

		Bitmap out;

		out = Bitmap.createBitmap((int) extents.width(), (int) extents.height(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(out);

		backgroundColor = (dc.diagram.bgColor);
		int savedBg = backgroundColor;

		// The background colour's alpha byte is cleared only while drawing, then restored from
		// savedBg, so the diagram keeps its real colour.
		if (transpBG) {
			// drop the alpha channel of the background for a transparent image
			dc.diagram.bgColor = backgroundColor & 0xffffff;
		}

		canvas.drawColor(dc.diagram.bgColor);

		// Visibility is computed for the export transform so off-screen items are drawn, and the
		// no-argument call after drawing recomputes it again.
		dc.updateVisible(transform);

		DiagramView.DrawContext draw = new DiagramView.DrawContext(canvas, transform, dc.diagram.bgColor);
		draw.setInteractive(false);

		renderer.draw(draw, dc);
		if (transpBG) {
			dc.diagram.bgColor = savedBg;
		}

		dc.updateVisible();

		return out;
	}


	/**
	 * The padding goes into the extents. Index 0 of the writer's result is the success value; when
	 * both 0 and 1 are true, an out-of-memory message for SVG is shown, yet the export still
	 * counts as successful.
	 */
	public boolean exportSvg(Diagram diagram, String pth, int imgMode, boolean txtCompat, float padding) {
		RectF extents = extentsOf(diagram, padding);

		SvgExport formatExport = new SvgExport(pth, diagram);
		boolean[] svgResult = formatExport.write(extents, imgMode, txtCompat);

		Log.i("Export SVG file", String.valueOf(svgResult));

		if (svgResult[0] && svgResult[1]) {
			MessageDialog.error(getActivity(), R.string.out_of_mem_svg);
		}

		return svgResult[0];
	}

	public boolean exportDot(Diagram diagram, String pth, boolean useFrames, boolean directed, boolean doStyles) {
		DotExport formatExport = new DotExport(pth, diagram);
		// The writer takes styling before directed, unlike this method's parameter order.
		boolean dotResult = formatExport.write(useFrames, doStyles, directed);

		Log.i("Export DOT file", String.valueOf(dotResult));

		return dotResult;
	}

	public boolean exportGraphml(Diagram diagram, String pth) {
		YEdExport formatExport = new YEdExport(pth, diagram);

		boolean[] graphmlResult = formatExport.write();

		Log.i("Export GraphML file", String.valueOf(graphmlResult[0]));

		return graphmlResult[0];
	}

	/**
	 * Reuses the exporter prepared by doValidate; if there is none, it builds one with the first
	 * selected node as root when requested, or a null root.
	 */
	public boolean exportMm(DiagramContext dc, String pth, boolean doStyles, boolean selectedIsRoot) {
		if (fmExport == null) {
			//no validation has been done yet
			Node root = null;

			if (selectedIsRoot) {
				if (dc.editor.getSelection().nodes.size() > 0) {
					root = dc.editor.getSelection().nodes.iterator().next(); //first selected
				}
			}

			fmExport = new FreemindExport(dc.diagram, root);
		}

		boolean mmResult = fmExport.write(pth, doStyles);
		Log.i("Export MM (freemind) file", String.valueOf(mmResult));
		// Cleared so the next export builds and validates a fresh exporter instead of reusing an
		// old root.
		fmExport = null;

		return mmResult;
	}

	/**
	 * Resets every widget to the raster defaults, then adjusts them for fmt. PNG and JPG use
	 * INVISIBLE rather than GONE, so switching between them keeps the layout steady. Padding stays
	 * visible for PNG, JPG and SVG because exportImg and exportSvg use it.
	 */
	public void setOptionVis(int fmt) {
		scaleSlider.setVisibility(View.VISIBLE);

		sizeinfo.setVisibility(View.VISIBLE);
		onlySelCheck.setVisibility(View.VISIBLE);
		scaleLabel.setVisibility(View.VISIBLE);
		padLabel.setVisibility(View.VISIBLE);
		paddingSlider.setVisibility(View.VISIBLE);
		svgImgModeSpin.setVisibility(View.GONE);
		svgImgModeLabel.setVisibility(View.GONE);
		doStylingCheck.setVisibility(View.GONE);
		mmSelectRoot.setVisibility(View.GONE);
		dotFramesCheck.setVisibility(View.GONE);
		dotDirectCheck.setVisibility(View.GONE);

		qualTxt.setVisibility(View.GONE);
		qualitySlider.setVisibility(View.GONE);
		transpCheck.setVisibility(View.GONE);
		txtCompatCheck.setVisibility(View.GONE);

		if (fmt == FMT_PNG) {
			qualTxt.setVisibility(View.INVISIBLE);
			qualitySlider.setVisibility(View.INVISIBLE);
			transpCheck.setVisibility(View.VISIBLE);
		} else if (fmt == FMT_JPG) {
			qualTxt.setVisibility(View.VISIBLE);
			qualitySlider.setVisibility(View.VISIBLE);
			transpCheck.setVisibility(View.INVISIBLE);
		} else if (fmt == FMT_SVG) {
			scaleSlider.setVisibility(View.GONE);
			sizeinfo.setVisibility(View.GONE);
			onlySelCheck.setVisibility(View.GONE);
			scaleLabel.setVisibility(View.GONE);

			txtCompatCheck.setVisibility(View.VISIBLE);
			if (hasImages) {
				svgImgModeSpin.setVisibility(View.VISIBLE);
				svgImgModeLabel.setVisibility(View.VISIBLE);
			}
		} else if (fmt == FMT_DOT) {
			scaleSlider.setVisibility(View.GONE);
			sizeinfo.setVisibility(View.GONE);
			onlySelCheck.setVisibility(View.GONE);
			scaleLabel.setVisibility(View.GONE);

			doStylingCheck.setVisibility(View.VISIBLE);
			dotFramesCheck.setVisibility(View.VISIBLE);
			dotDirectCheck.setVisibility(View.VISIBLE);

			paddingSlider.setVisibility(View.GONE);
			padLabel.setVisibility(View.GONE);
		} else if (fmt == FMT_GRAPHML) {
			scaleSlider.setVisibility(View.GONE);
			sizeinfo.setVisibility(View.GONE);
			onlySelCheck.setVisibility(View.GONE);
			scaleLabel.setVisibility(View.GONE);

			paddingSlider.setVisibility(View.GONE);
			padLabel.setVisibility(View.GONE);
		} else if (fmt == FMT_MM) {
			doStylingCheck.setVisibility(View.VISIBLE);
			mmSelectRoot.setVisibility(View.VISIBLE);

			scaleSlider.setVisibility(View.GONE);
			sizeinfo.setVisibility(View.GONE);
			onlySelCheck.setVisibility(View.GONE);
			scaleLabel.setVisibility(View.GONE);

			paddingSlider.setVisibility(View.GONE);
			padLabel.setVisibility(View.GONE);
		}
	}

	/**
	 * The spinner position is used directly as the format constant.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		setOptionVis(position);
	}

	public void onNothingSelected(AdapterView<?> parent) {

	}


	/**
	 * pth is null on the normal path and is the share file path in share mode; it is passed
	 * through to askFile unchanged. Only MM has a check. A non-negative validate result is a
	 * message resource shown in a confirmation dialog whose OK continues to askFile. A negative
	 * result continues at once.
	 */
	protected void doValidate(String pth) {
		DiagramContext dc = DiagramApp.getActiveDiagram();
		int fmt = fmtSpin.getSelectedItemPosition();

		if (fmt == FMT_SVG || fmt == FMT_DOT || fmt == FMT_GRAPHML) {
			//no validation support
		} else if (fmt == FMT_MM) {
			Node root = null;

			if (mmSelectRoot.isChecked()) {
				if (dc.editor.getSelection().nodes.size() > 0) {
					root = dc.editor.getSelection().nodes.iterator().next(); //first selected
				}
			}

			fmExport = new FreemindExport(dc.diagram, root);

			//MM validation
			int validResId = fmExport.validate();

			if (validResId >= 0) {
				ValidateMMDialog vd = new ValidateMMDialog(getActivity(), pth);
				vd.show(validResId);
				return;
			}
		}

		askFile(pth);
	}

	/**
	 * Snapshots the current widget state into the keys doExport reads. It travels through the file
	 * browser as aux data, so later widget changes do not affect that export.
	 */
	private Bundle getOptions() {
		Bundle out = new Bundle();

		out.putInt("fmt", fmtSpin.getSelectedItemPosition());
		out.putBoolean("transp", transpCheck.isChecked());
		out.putBoolean("onlySel", onlySelCheck.isEnabled() && onlySelCheck.isChecked());
		out.putFloat("scale", scaleSlider.getValue());
		out.putInt("quality", (int) qualitySlider.getValue());
		out.putInt("imgEmbedMode", svgImgModeSpin.getSelectedItemPosition());
		out.putBoolean("svgTxtCompat", txtCompatCheck.isChecked());
		out.putFloat("padding", paddingSlider.getValue());
		out.putBoolean("dotFrames", dotFramesCheck.isChecked());
		out.putBoolean("dotDirected", dotDirectCheck.isChecked());
		out.putBoolean("doStyles", doStylingCheck.isChecked());
		out.putBoolean("selectedIsRoot", mmSelectRoot.isChecked());

		return out;
	}

	protected void askFile(String pth) {
		if (shareMode) {
			doExport(pth, getOptions());
		} else {
			int fmt = fmtSpin.getSelectedItemPosition();

			String fmtString = FMTMAPPING[fmt];

			String title = getResources().getString(R.string.export_as_) + " " + fmtString;
			// Suggested name is the diagram file's base name plus the lowered format extension.
			String spth = FileUtils.getBaseName(DiagramApp.getActiveDiagram().diagram.currFile) + "." + FileUtils.lower(fmtString);
			Bundle aux = getOptions();

			FileBrowseFragment browser = new FileBrowseFragment.Builder(getActivity())
					.setTitle(title)
					.setOkText(R.string.export)
					.setPath(spth)
					.setExtensions("." + FileUtils.lower(fmtString))
					.setAuxData(aux)
					.setSaveMode(true)
					.setMoreButtonVisible(false).buildFragment()
					.setHandler(this);

			// The browser replaces this fragment in the container and goes on the back stack;
			// onFileBrowserAction pops it again.
			getFragmentManager()
					.beginTransaction()
					.addToBackStack(null)
					.replace(R.id.container, browser, "ExportBrowse")
					.commit();
		}
	}

	protected void shareExport() {
		int fmt = fmtSpin.getSelectedItemPosition();
		String fmtString = FMTMAPPING[fmt];

		String outName = FileUtils.getBaseName(DiagramApp.getActiveDiagram().diagram.currFile);

		// An empty base name falls back to "nodescape".
		if (outName.length() < 1) {
			outName = "nodescape";
		}

		shareFile = FileUtils.getShareFile(outName + "." + FileUtils.lower(fmtString));

		doValidate(shareFile.getAbsolutePath());
	}

	/**
	 * In share mode an error shows a toast; otherwise the file is sent through a chooser with a
	 * MIME type picked by format. Outside share mode an out-of-memory result returns before
	 * popping, since doExport has already shown its message, while a plain error shows an export
	 * error dialog.
	 */
	protected void done(int res) {
		if (shareMode) {
			if ((res & RES_ERROR) != 0) {
				Toast.makeText(getActivity(), R.string.share_save_error, Toast.LENGTH_SHORT).show();
			} else {
				int fmt = fmtSpin.getSelectedItemPosition();

				// A content Uri through FileProvider when an authority was given, otherwise a file
				// Uri.
				Uri uri = fileProviderAuthority != null
						? FileProvider.getUriForFile(getActivity(), fileProviderAuthority, shareFile)
						: Uri.fromFile(shareFile);

				Intent intent = new Intent();
				// Lets the receiving app read the Uri.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				intent.setAction(android.content.Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_STREAM, uri);

				if (fmt == FMT_JPG) {
					intent.setType("image/jpeg");
				} else if (fmt == FMT_PNG) {
					intent.setType("image/png");
				} else if (fmt == FMT_SVG) {
					intent.setType("image/svg+xml");
				} else if (fmt == FMT_DOT) {
					intent.setType("text/plain");
				} else if (fmt == FMT_GRAPHML) {
					intent.setType("application/xml");
				} else if (fmt == FMT_MM) {
					intent.setType("text/plain");
				} else {
					intent.setType("application/octet-stream");
				}

				startActivity(Intent.createChooser(intent, getResources().getText(R.string.send_to)));
			}
		} else {
			if ((res & RES_OOMEM) != 0) {
				return; //nothing to do
			} else if ((res & RES_ERROR) != 0) {
				MessageDialog.error(getActivity(), R.string.error_export);
			}
		}

		getFragmentManager().popBackStack();
	}

	/**
	 * An empty pth skips all writing and reports done(0). For MM the exporter built in doValidate
	 * is used.
	 */
	protected void doExport(String pth, Bundle b) {
		float padding = b.getFloat("padding");

		int fmt = b.getInt("fmt");
		DiagramContext dc = DiagramApp.getActiveDiagram();
		int outRes = 0;

		if (pth.length() >= 1) {
			// Stays empty unless only the selection is exported; only exportImg uses it, and an
			// empty rect makes it draw the whole diagram.
			RectF custExtents = new RectF(0, 0, 0, 0);

			if (b.getBoolean("onlySel")) {
				DiagramData.calcNodeExtents(custExtents, dc.editor.getSelection().nodes, 0f, true);
				DiagramData.calcEdgeExtents(custExtents, dc.editor.getSelection().edges, 0f, true);
			}

			// Image loading is switched out of interactive mode for the export and switched back
			// after; an OutOfMemoryError is caught first, so the reset still runs.
			ImageStore.setInteractive(false);

			try {
				boolean success;

				if (fmt == FMT_SVG) {
					success = exportSvg(dc.diagram, pth, b.getInt("imgEmbedMode"), b.getBoolean("svgTxtCompat"), padding);
				} else if (fmt == FMT_DOT) {
					success = exportDot(dc.diagram, pth, b.getBoolean("dotFrames"), b.getBoolean("dotDirected"), b.getBoolean("doStyles"));
				} else if (fmt == FMT_GRAPHML) {
					success = exportGraphml(dc.diagram, pth);
				} else if (fmt == FMT_MM) {
					success = exportMm(dc, pth, b.getBoolean("doStyles"), b.getBoolean("selectedIsRoot"));
				} else {
					success = exportImg(dc.diagram, pth, fmt, b.getFloat("scale"), b.getInt("quality"), b.getBoolean("transp"), padding, custExtents);
				}

				if (!success) {
					outRes |= RES_ERROR;
				}
			} catch (OutOfMemoryError e) {
				MessageDialog.error(getActivity(), R.string.out_of_mem);
				outRes |= RES_OOMEM;
			}

			ImageStore.setInteractive(true);
		}

		done(outRes);
	}

	/**
	 * Collects the arguments applyArguments reads. buildFragment gets its instance from
	 * DiagramApp.appContext rather than a constructor.
	 */
	public static class Builder {
		private Bundle out = new Bundle();

		public Builder() {

		}

		public Builder setScale(float scale) {
			out.putFloat("scale", scale);
			return this;
		}

		public Builder setShare(boolean yes) {
			out.putBoolean("share", yes);
			return this;
		}

		public Builder setProviderAuthority(String auth) {
			out.putString("fpauth", auth);
			return this;
		}

		public ExportSetFragment buildFragment() {
			ExportSetFragment fragment = DiagramApp.appContext.newExportSetFragment();
			fragment.setArguments(out);
			return fragment;
		}
	}

	/**
	 * Both sliders share this listener, so padding is re-read on every change and the size text is
	 * refreshed at the current scale.
	 */
	public void onValueChanged(float value, boolean fromUser, View srcWidget) {
		mPadding = paddingSlider.getValue();
		setSizeText(scaleSlider.getValue());
	}

	@Override
	public void onFileBrowserAction(FileBrowseFragment fragment, FileBrowseFragment.ActionType action) {
		String path = fragment.getFilePath();

		if (path == null) {
			path = "";
		}

		doExport(path, fragment.getAuxData());

		getFragmentManager().popBackStackImmediate();
	}

	/**
	 * Shows the MM validation message. OK continues to askFile with the stored path; cancel, back
	 * or the negative button drops the export.
	 */
	public class ValidateMMDialog {
		public Context context;
		public String pth;

		public ValidateMMDialog(Context ctx, String pth) {
			context = ctx;
			this.pth = pth;
		}

		public void show(int msgId) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							askFile(pth);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							break;
					}
				}
			};

			DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(msgId).setPositiveButton(R.string.ok, dialogClickListener).setNegativeButton(R.string.cancel, dialogClickListener).setOnCancelListener(dialogCancelListener);
			builder.show();
		}
	}

}
