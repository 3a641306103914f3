/*
 * Lets the user pick an image from the active diagram's image store, add new images from the
 * device, and toggle whether each one is embedded. Provider draws the store into a TileList whose
 * tile 0 is an add button, so a tile's index is its image index plus one. Selecting tile 0 opens
 * the system chooser, and the returned file is resolved through getImage and then selected. OK
 * returns the image id and embed flag, None returns an empty path, and manage mode hides both
 * buttons.
 */
package com.calbenix.diagram;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calbenix.nodecore.DiagramContext;
import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.utils.ImageStore;
import com.calbenix.nodecore.utils.ResourcePath;
import com.calbenix.ui.Utils;
import com.calbenix.ui.widget.TileList;

public class ImageBrowser extends Activity {
	
	private static int REQUEST_CHOOSE_IMAGE = 1;
	
	/**
	 * Set from the "mng" extra; when true, OK and None are hidden so the screen only manages
	 * images.
	 */
	boolean manageMode = false;
	
	TextView pathTxt;
	CheckBox embedCheck;
	TileList imgList;
	Button okBut, noneBut;
	ImageStore.Image currImg;
	
	DiagramContext dc;
	Listener listener;
	Provider imgProvider;
	
	class Listener implements View.OnClickListener, TileList.TileListHandler {

		@Override
		public void onClick(View v) {
			if (v == okBut) {
				ImageBrowser.this.onOK();
			} else if (v == noneBut) {
				ImageBrowser.this.onNone();
			} else if (v == embedCheck) {
				if (embedCheck.isChecked()) {
					currImg.setEmbedded(true);
					imgList.invalidate();
					// Embedding changes the saved diagram, so the active undo stack is marked as
					// needing a save.
					DiagramApp.getActiveUndoStack().setNeedsSave();
				} else {
					// An image whose path is not backed cannot be un-embedded; promptLocalize just
					// ticks the box again and the image stays embedded.
					if (!currImg.getPath().isBacked()) {
						ImageBrowser.this.promptLocalize();
					} else {
						boolean refresh = true;
						// Soft-embedded images skip the refresh after embedding is cleared; other
						// images are refreshed from their path.
						if (currImg.isSoftEmbedded())
							refresh = false;
						currImg.setEmbedded(false);
						if(refresh)
							currImg.refresh();
						imgList.invalidate();
						DiagramApp.getActiveUndoStack().setNeedsSave();
					}
				}
			}
		}
		
		@Override
		public void onTileSelectionChanged(TileList tlst, boolean fromUser, boolean different, boolean dragStart) {
			if (fromUser) {
				int sel = tlst.getSelectedOne();
				// Tile 0 is the add tile, so it opens the image chooser instead of selecting an
				// image.
				if (sel == 0) {
				    Intent intent = new Intent();
				    intent.setType("image/*");
				    intent.setAction(Intent.ACTION_GET_CONTENT);
				    startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.choose_image)), REQUEST_CHOOSE_IMAGE);
				} else {
					updateUI();
				}
			}
		}
		
		@Override
		public void onTileReorderFinish() { }
		
		@Override
		public void onTileLongClickCancelled() { }
		
		@Override
		public boolean onTileLongClicked(int index) {
			return false;
		}

		@Override
		public void onTileDoubleClicked() { }

		@Override
		public void onTileBeforeDrag() { }
		
	}
	
	void assignListener() {
		okBut.setOnClickListener(listener);
		noneBut.setOnClickListener(listener);
		imgList.setTileListHandler(listener);
		embedCheck.setOnClickListener(listener);
	}
	
	void initWidgets() {
		okBut = (Button)findViewById(R.id.okbut);
		imgList = (TileList)findViewById(R.id.imglist);
		pathTxt = (TextView)findViewById(R.id.pathtxt);
		embedCheck = (CheckBox)findViewById(R.id.embedcheck);
		noneBut = (Button)findViewById(R.id.nonebut);
		
		imgList.setProvider(imgProvider);
		imgList.setDragDrop(false);
		
		if (currImg != null) {
			// For example, the image at store index 2 is selected as tile 3.
			imgList.select(dc.diagram.imgStore.imgs.indexOf(currImg) + 1, TileList.SelectMode.REPLACE);
			embedCheck.setChecked(currImg != null && currImg.isEmbedded());
			pathTxt.setText(currImg.getPath().getDescription());
		} else {
			// With no start image there is nothing to confirm or embed, so OK and the embed box
			// stay disabled until updateUI sees a selection.
			okBut.setEnabled(false);
			embedCheck.setEnabled(false);
		}
		
		if (manageMode) {
			okBut.setVisibility(View.INVISIBLE);
			noneBut.setVisibility(View.GONE);
		}
	}
	
	void updateUI() {
		// Selecting the add tile gives -1 here, which clears the path and disables OK and
		// embedding.
		int sel = imgList.getSelectedOne() - 1;
		if (sel >= 0) {
			currImg = dc.diagram.imgStore.imgs.get(sel);
			pathTxt.setText(currImg.getPath().getDescription());
			embedCheck.setChecked(currImg.isEmbedded());
			embedCheck.setEnabled(true);
			okBut.setEnabled(true);
		} else {
			pathTxt.setText("");
			okBut.setEnabled(false);
			embedCheck.setEnabled(false);
		}
		imgList.invalidate();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (resultCode == RESULT_OK) {
	    	if (requestCode == REQUEST_CHOOSE_IMAGE) {
		        Uri uri = data.getData();
		        String imgPath = com.calbenix.nodecore.utils.FileUtils.getPathFromUri(uri, this);
		        
		        ResourcePath rpath = new ResourcePath(imgPath);
		        // getImage yields the store's entry for this path, and that entry's position plus
		        // one is selected so the new image shows as current.
		        ImageStore.Image img = dc.diagram.imgStore.getImage(rpath);
		        int idx = dc.diagram.imgStore.imgs.indexOf(img);
		        imgList.select(idx+1, TileList.SelectMode.REPLACE);
		        updateUI();
	    	}
	    }
	}

		
	public void promptLocalize() {
		embedCheck.setChecked(true);
	}
	
	public void onOK() {
		Intent intent = new Intent();
		intent.putExtra("id", currImg.getId());
		intent.putExtra("embed", embedCheck.isChecked());
		setResult(RESULT_OK, intent);
		finish();
	}
	
	public void onNone() {
		Intent intent = new Intent();
		intent.putExtra("path", "");
		setResult(RESULT_OK, intent);
		finish();
	}

	public static Intent buildIntent(Activity parent, String title, ImageStore.Image startImg) {
		return buildIntent(parent, title, startImg != null ? startImg.getId() : -1, false);
	}
	
	public static Intent buildIntent(Activity parent, String title, int startImg) {
		return buildIntent(parent, title, startImg, false);
	}
	
	public static Intent buildIntent(Activity parent, String title, int startImgId, boolean manage) {
		Intent out = new Intent(parent, ImageBrowser.class);
		if (title != null)
			out.putExtra("title", title);
		// Negative ids are left out, and the -1 default that onCreate reads then starts with no
		// image selected.
		if (startImgId >= 0)
			out.putExtra("id", startImgId);
		if (manage)
			out.putExtra("mng", true);
		return out;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currImg = null;
		// The active diagram must be set before the provider is built and before initWidgets runs,
		// since both read its image store.
		dc = DiagramApp.getActiveDiagram();
		
		Intent intent =	getIntent();
		String title = intent.getStringExtra("title");
		if (title != null)
			setTitle(title);
		
		int id = intent.getIntExtra("id", -1);
		if (id >= 0)
			currImg = dc.diagram.imgStore.findImageById(id);
		
		manageMode = intent.getBooleanExtra("mng", false);
		
		// The layout must be inflated before initWidgets looks up the views, and the listener must
		// be created before assignListener attaches it.
		setContentView(R.layout.imgbrowse);
		listener = new Listener();
		imgProvider = new Provider(dc.diagram.imgStore);
		
		initWidgets();
		assignListener();
		
		TutorialDialog.manager.launch(14, this);
	}
	
	
	public static class Provider implements TileList.TileProvider {

		ImageStore store;
		int curr = -1;
		private int showPlus = 1;
		private static Bitmap addImage = null;
		private static Bitmap embedIcon = null;
		private static RectF tileRect = new RectF();
		/**
		 * Shared by all providers and set up once at class load, so the stroke width and the theme
		 * text colour are fixed at that point.
		 */
		private static Paint pnt = new Paint();
		
		static {
			pnt.setStyle(Paint.Style.STROKE);
			pnt.setStrokeWidth(1.f*Utils.getDeviceScale(DiagramApp.appContext));
			pnt.setColor(DiagramView.theme.getColor(DiagramView.Theme.TEXT));
		}
		
		public Provider(ImageStore is) {
			store = is;
		}
		@Override
		public int count() {
			return store.imgs.size() + showPlus;
		}
		@Override
		public int getCurrent() {
			return curr;
		}
		
		@Override
		public void draw(Canvas canvas, int index, float x, float y, float w,
				float h, TileList t) {
			if (index < showPlus) {
				if (addImage == null) {
					addImage = BitmapFactory.decodeResource(DiagramApp.appContext.getResources(), R.drawable.addimg);
				}
				// The add icon gets a square of side h, centred horizontally in the tile and
				// shrunk by h/8 on each side.
				tileRect.set(x+w/2.f - h/2.f, y, x+w/2.f + h/2.f, y+h);
				tileRect.inset(h/8.f, h/8.f);
				canvas.drawBitmap(addImage, null, tileRect, pnt);
			} else {
				final float padUnit = 0.05f;
				int imgIdx = index - showPlus;
				tileRect.set(x, y, x+w, y+h);
				// Image tiles are padded 5% on each side and then letterboxed to the image's
				// aspect ratio. For example, a 100x50 tile becomes 90x45 (aspect 2); a square
				// image then gets nw = 45 and is inset 22.5 on the left and right.
				tileRect.inset(w*padUnit, h*padUnit);
				float tileAspect = tileRect.width() / tileRect.height();
				ImageStore.Image img = store.imgs.get(imgIdx);
				if (img.aspect() <= tileAspect) {
					float nw = tileRect.height() * img.aspect();
					tileRect.inset((tileRect.width() - nw)/2.f, 0.f);
				} else if (img.aspect() > tileAspect) {
					float nh = tileRect.width() / img.aspect();
					tileRect.inset(0.f, (tileRect.height() - nh)/2.f);
				}
				img.draw(canvas, tileRect);
				canvas.drawRect(tileRect, pnt);
				if (img.isEmbedded()) {
					if (embedIcon == null) {
						embedIcon = BitmapFactory.decodeResource(DiagramApp.appContext.getResources(), R.drawable.embed);
					}
					
					// The embed badge is a square of side h/5 in the top-right corner of the
					// unpadded tile.
					tileRect.set(x+w - h/5.f, y, x+w, y + h/5.f);
					canvas.drawBitmap(embedIcon, null, tileRect, pnt);
				}
			}
		}

		@Override
		public void postDraw(View v, long time) {
			// While the store was loading at the draw time, another redraw is scheduled in 100 ms
			// so tiles fill in as images finish loading.
			if (store.wasLoadingAt(time)) {
				v.postInvalidateDelayed(100);
			}
		}

		@Override
		public View.DragShadowBuilder getDragShadowBuilder(int index, int w,
				int h, TileList parent) {
			return null;
		}

		@Override
		public ClipData getDragData(TileList parent, int index) {
			return null;
		}

		@Override
		public boolean reorderItem(int from, int to) {
			// Moves are only accepted between image tiles; any move involving the add tile returns
			// false.
			if (from >= showPlus && to >= showPlus) {
				from -= curr;
				to -= curr;
				
				ImageStore.Image img = store.imgs.get(from);
				
				// The element at from is lifted out, the elements between from and to each shift
				// one step toward from, and the lifted element lands at to. For example, from 1 to
				// 3: slots 1 and 2 take the old 2 and 3, and slot 3 gets the old 1.
				int dir = 1;
				if (to > from) {
					dir = 1;
					for (int ii=from;ii<to;ii++) {
						store.imgs.set(ii, store.imgs.get(ii+dir));
					}
				} else {
					dir = -1;
					for (int ii=from;ii>to;ii--) {
						store.imgs.set(ii, store.imgs.get(ii+dir));
					}
				}
				
				store.imgs.set(to, img);
				
				curr = to;
				return true;
			}
			return false;
		}
		
	}
}
