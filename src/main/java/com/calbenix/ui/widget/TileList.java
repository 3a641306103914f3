/*
 * Shows a scrollable grid of tiles whose count, drawing, drag data and reordering come from a
 * TileProvider, and reports selection and gestures to a TileListHandler. onSizeChanged derives the
 * tile size and the number of tiles per line from Metrics and Settings. onDraw recomputes numRows,
 * which the touch clamping reads later. A touch starts in a hold state: releasing while held is a
 * tap, moving past a threshold turns it into a scroll or a drag, and a long click can enter
 * reorder mode. The selected set, scroll, down and hold are shared by the touch, long-click and
 * drawing code.
 */
package com.calbenix.ui.widget;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import com.calbenix.ui.DoubleTapper;
import com.calbenix.ui.Theme;
import com.calbenix.ui.Utils;

import java.util.HashSet;

public class TileList extends View implements View.OnLongClickListener
{

	
	
	/**
	 * Indices run from 0 to count()-1; reorderItem returns whether the move happened, and postDraw
	 * is called at the end of every onDraw that has a provider, with the frame's uptimeMillis
	 * start time.
	 */
	public interface TileProvider
	{
		public int count();  
		public void draw(Canvas c, int index, float x, float y, float w, float h, TileList lstView);
		public int getCurrent();
		public DragShadowBuilder getDragShadowBuilder(int index, int w, int h, TileList lstView);
		public ClipData getDragData(TileList lstView, int index);
		public boolean reorderItem(int orig, int dest);
		
		public void postDraw(View tileList, long startTime);
	}

	/**
	 * The value returned by onTileLongClicked is ORed into onLongClick's result, and
	 * onTileSelectionChanged receives whether the change came from the user, whether the selection
	 * really changed and whether it came from a drag.
	 */
	public interface TileListHandler
	{
		boolean onTileLongClicked(int selected);
		void onTileBeforeDrag();
		void onTileLongClickCancelled();
		void onTileSelectionChanged(TileList list, boolean fromUser, boolean changed, boolean fromDrag);
		void onTileDoubleClicked();
		void onTileReorderFinish();
	}
	
	/**
	 * Runs the fling in negated coordinates, because scroll is zero or negative and the Scroller
	 * gets positive positions; for example s=-200, mn=0, mx=-500 gives a start of 200 and a clamp
	 * range of 0..500, which maps back to scroll in -500..0.
	 */
	private class FlingScroll implements Runnable
	{
		private int aMax = 0;
		private int aMin = 0;

		private final Scroller scroller;

		public FlingScroll()
		{
			scroller = new Scroller(getContext());
		}

		public void start(float v, int s, int mn, int mx)
		{
			aMax = -mx;
			aMin = -mn;
			// The Scroller's own Y limits extend far past the content, so the fling can overrun
			// them; the real clamping happens in run.
			scroller.fling(0, -s, 0, -(int) v, 0, 0, -100000 + aMin, 100000 + aMax);
			post(this);
		}

		public void run()
		{
			boolean more = scroller.computeScrollOffset();
			int pos = scroller.getCurrY();
			// Clamps to the stored bounds and then negates back to the view's zero-or-negative
			// scroll convention.
			scroll = -Math.max(Math.min(aMax, pos), aMin);
			invalidate();
			// Reposts itself every frame until the Scroller reports it has finished; after
			// stopFling, a pending run executes once more and then stops.
			if (more)
				post(this);
		}

		public void stopFling()
		{
			if (!scroller.isFinished())
				scroller.forceFinished(true);
		}

	}

	/**
	 * Records the direction decided for the current gesture: 0 means undecided; it is reset on
	 * ACTION_DOWN.
	 */
	static final int SCROLL_COMMIT = 1;
	static final int DRAG_COMMIT = 2;

	/**
	 * A shared, mutable default; each view copies it in init before scaling, so changes reach only
	 * views initialised later.
	 */
	public static Metrics DEFAULT_METRICS = new Metrics();
	public Theme theme;

	public enum SelectMode
	{
		REPLACE, ADD
	};
	public static final int SELECT_REPLACE = 0;
	public static final int SELECT_ADD = 1;

	private int THM_SELECTED_NODE = 0;
	private int THM_ACTIVE = 0;
	private int THM_TEXT = 0; //scrollbars & any text?
	/**
	 * Holds tile indices; initDrag and reorder moves change it directly, without calling select.
	 */
	public HashSet<Integer> selected;
	private Metrics metrics;
	public Settings settings;

	float styleW; //width of a single tile
	float styleH; //height of a single tile
	FlingScroll flingScroll;
	TileListHandler handler = null;

	public boolean canReorder = false;

	/**
	 * When true, tiles fill numColumns slots top to bottom and then continue rightwards, so
	 * numColumns counts tiles per vertical line and numRows counts lines across.
	 */
	boolean horizontal = false; // true means we have x-scroll
	public int numColumns = 3;
	public float scroll = 0; // inner scroll offset in pixels (zero or negative)
	/**
	 * Set to ceil(count / numColumns) in onDraw; onTouchEvent uses the last drawn value to clamp
	 * scroll and fling.
	 */
	int numRows = 1;

	TileProvider tileData = null;

	public boolean canDrag = false;

	private int bgColor = 0xFFFFFFFF;

	//start mouse event stuff
	float[] upleft = new float[] {0, 0};
	/**
	 * The touch-down point, which onLongClick, initDrag (through ACTION_MOVE) and the drag-band
	 * drawing also read.
	 */
	float[] down = new float[] {0, 0};
	/**
	 * True from ACTION_DOWN until movement passes MOVE_THRESHOLD; taps and long clicks act only
	 * while it is set.
	 */
	boolean hold = false;
	boolean reorderMode = false;
	int reorderItem = -1;
	int commit = 0;
	/**
	 * The scroll value captured when scrolling starts; each move then adds the total finger
	 * displacement since the touch-down point.
	 */
	float scrollStart = 0;
	DoubleTapper doubleTap = new DoubleTapper();
	VelocityTracker velocitizer = null;
	float tBottom = 0;
	RectF arrowBounds = null;
	Path arrowPath = null;
	//end mouse event stuff
	
	boolean canSwitchTabs = true;
	
	/**
	 * Shows the drag-threshold shading around the touched tile; it is cleared when a direction is
	 * decided, on a long click and on release.
	 */
	boolean showDrag = false;
	
	/**
	 * A move counts as a drag only when its cross-axis distance times 2 exceeds its distance along
	 * the scroll axis, which is steeper than about 26.6 degrees.
	 */
	public static final float DRAG_ANG_MULT = 2;

	public TileList(Context context, AttributeSet attrSet)
	{
		super(context, attrSet);
		init(context);
	}

	/**
	 * Scales the theme before setTheme registers its entries, and scales a private copy of
	 * DEFAULT_METRICS so the shared default stays unscaled.
	 */
	private void init(Context ctx)
	{
		theme = new Theme();
		theme.setScale(Utils.getDeviceScale(ctx));
		setTheme(theme);
		selected = new HashSet<Integer>();
		flingScroll = new FlingScroll();
		setOnLongClickListener(this);
		arrowBounds = new RectF();
		arrowPath = new Path();
		settings = new Settings();
		metrics = new Metrics(DEFAULT_METRICS);
		metrics.applyScale(Utils.getDeviceScale(ctx));
		settings.setDeviceScale(Utils.getDeviceScale(ctx));
	}
	
	public float getScale()
	{
		return settings.SCALE;
	}

	public int getBgColor()
	{
		return bgColor;
	}

	public void setBgColor(int col)
	{
		bgColor = col;
	}

	/**
	 * Adds a default entry only where getId returns a negative id, so a theme that is passed in
	 * keeps any colours it already defines.
	 */
	public void setTheme(Theme thm)
	{
		if ((THM_SELECTED_NODE = thm.getId("SelectedNode")) < 0)
			THM_SELECTED_NODE = thm.addEntry("SelectedNode", new Theme.Entry(0x99EECC00, 3));
		if ((THM_ACTIVE = thm.getId("Active")) < 0)
			THM_ACTIVE = thm.addEntry("Active", new Theme.Entry(0xFFFF6600, 1));
		if ((THM_TEXT = thm.getId("Text")) < 0)
			THM_TEXT = thm.addEntry("Text", new Theme.TextEntry(0xFF000000, 14));
		theme = thm;
		invalidate();
	}

	public void setTileListHandler(TileListHandler handler)
	{
		this.handler = handler;
	}

	public void setProvider(TileProvider d)
	{
		tileData = d;
		invalidate();
	}
	
	public void setDragDrop(boolean yes)
	{
		canDrag = yes;
	}

	public void setHorizontal(boolean yes)
	{
		horizontal = yes;
	}

	/**
	 * The tile size is derived from metrics only in onSizeChanged, so a new Metrics object takes
	 * effect on the next size change.
	 */
	public void setMetrics(Metrics metrics)
	{
		this.metrics = metrics;
		invalidate();
	}

	//set selected nodes - select or add?
	public void select(int id, SelectMode mode)
	{
		select(id, mode, false);
	}
	/**
	 * With REPLACE, dif is false only when the selection is already exactly {id}, or when a
	 * negative id meets an empty selection; a negative id clears the selection. With ADD, dif is
	 * true only for a new non-negative id. The handler is called even when dif is false. For
	 * example, {2,5} followed by REPLACE 5 gives {5} with dif true, and repeating it gives dif
	 * false.
	 */
	public void select(int id, SelectMode mode, boolean fromUser)
	{
		boolean dif = false;
		if (mode == SelectMode.REPLACE)
		{
			if (!(selected.size() == 1 && selected.contains(id)))
			{
				dif = true;
			}
			if (id < 0 && selected.size() < 1)
				dif = false;
			selected.clear();
			
			if (id >= 0)
				selected.add(id);
		}
		else if (mode == SelectMode.ADD)
		{
			if (!selected.contains(id) && id >= 0)
				dif = true;
			if (id >= 0)
				selected.add(id);
		}
		if (handler != null)
		{
			handler.onTileSelectionChanged(this, fromUser, dif, false);
		}
		invalidate();
	}

	/**
	 * With REPLACE, the set is rebuilt only when it differs: ids is null while the set is
	 * non-empty, the lengths differ, or some id is missing. So {1,3} followed by {3,1} changes
	 * nothing. Negative ids are skipped. The handler is notified only for a non-empty, non-null
	 * array, so clearing with null goes unreported.
	 */
	public void select(int[] ids, int mode)
	{
		boolean dif = false;
		if (mode == SELECT_REPLACE)
		{
			if(ids == null)
			{
				if(selected.size()>0)
				{
					dif = true;
				}
			}
			else if (ids.length == selected.size())
			{
				for(int i = 0; i < ids.length; i++)
				{
					if(!selected.contains(ids[i]))
					{
						dif = true;
						break;
					}
				}
			}
			else
			{
				dif = true;
			}
			if(dif)
			{
				selected.clear();
				if (ids != null)
					for (int i = 0; i < ids.length; i++)
					{
						if (ids[i] >= 0)
							selected.add(ids[i]);
					}
			}
		}
		else if (mode == SELECT_ADD)
		{
			if(ids != null && ids.length != selected.size())
			{
				dif = true;
			}
			
			if (ids != null)
				for (int i = 0; i < ids.length; i++)
				{
					if (!selected.contains(ids[i]))
					{
						dif = true;
						if (ids[i] >= 0)
							selected.add(ids[i]);
					}
				}
		}
		if (ids != null && ids.length > 0 && handler != null)
			handler.onTileSelectionChanged(this, false, dif, false);
		invalidate();

	}

	/**
	 * Both values are ints, so the division truncates before round. For example, w=750 with
	 * MAX_COL_WIDTH=200 gives 3 columns, styleW=250 and styleH=250*0.6=150. The horizontal branch
	 * sizes tiles from the height in the same way and divides by ASPECT.
	 */
	@Override
	public void onSizeChanged(int w, int h, int ow, int oh)
	{
		super.onSizeChanged(w, h, ow, oh);
		// Can use this to auto-adjust style if you want to
		if (w != ow || h != oh)
		{
			if (horizontal)
			{
				numColumns = (int) (Math.round(h / metrics.MAX_COL_HEIGHT) + 0.001f);
				if (numColumns < 1)
					numColumns = 1;
				styleH = h / numColumns;
				styleW = styleH / settings.ASPECT;
			}
			else
			{
				numColumns = (int) (Math.round(w / metrics.MAX_COL_WIDTH) + 0.001f);
				if (numColumns < 1)
					numColumns = 1;
				styleW = w / numColumns;
				styleH = styleW * settings.ASPECT;
			}

		}
		invalidate();
	}

	//start DnD stuff
	@TargetApi(11)
	public void initDrag(float x, float y)
	{
		if(canDrag)
		{
			int ind = itemUnder(x, y);
			if (ind >= tileData.count())
			{
				ind = -1;
			}
			if (ind >= 0)
			{
				final int currId = ind;
				// The shadow is the tile size minus padding on both sides, which matches the area
				// passed to tileData.draw.
				int tw = (int) (styleW - settings.PADDING * 2);
				int th = (int) (styleH - settings.PADDING * 2);
				DragShadowBuilder shadow = tileData.getDragShadowBuilder(currId, tw, th, this);
				if (shadow != null)
				{
					boolean dif = !(selected.size() == 1 && selected.contains(currId));
					selected.clear();
					selected.add(currId);
					if(handler!=null)
					{
						handler.onTileBeforeDrag();
						handler.onTileSelectionChanged(this, true, dif, true);
					}
					ClipData data = tileData.getDragData(this, currId);
					invalidate();
					startDrag(data, shadow, null, 0);
				}
			}
		}
	}

	//end DnD stuff

	public int itemUnder(float x, float y)
	{
		int i = 0;
		if (horizontal)
		{
			int xi = (int) ((x - scroll) / styleW);
			int yi = (int) (y / styleH);
			i = numColumns * xi + yi;
		}
		else
		{
			int yi = (int) ((y - scroll) / styleH);
			int xi = (int) (x / styleW);
			i = numColumns * yi + xi;

		}
		return i;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		// Calling super first keeps the long-click detection from setOnLongClickListener working;
		// returning true keeps the whole gesture in this view.
		super.onTouchEvent(e);

		upleft[0] = 0;
		upleft[1] = 0;

		float x = e.getX(0) - upleft[0];
		float y = e.getY(0) - upleft[1];

		switch (e.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				down[0] = x;
				down[1] = y;
				hold = true;
				flingScroll.stopFling();
				if (velocitizer != null)
				{
					velocitizer.clear();
				}
				else
				{
					velocitizer = VelocityTracker.obtain();
				}	
				if (canDrag && Build.VERSION.SDK_INT > 10)
				{
					showDrag = true;
				}
				commit = 0;
				
				break;

			// A release ends reorder mode, or is a tap if hold is still set, or else flings unless
			// the gesture was committed to a drag. A tap past the last tile clears the selection;
			// a tap on a tile that is already selected fires a double click when doubleTap.yes()
			// holds.
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
			{
				showDrag = false;
				if (reorderMode)
				{
					if (handler != null)
						handler.onTileReorderFinish();
					reorderMode = false;
					reorderItem = -1;
				}
				else if (hold)
				{
					int ind = itemUnder(x, y);
					if (ind >= tileData.count())
					{
						select(-1, SelectMode.REPLACE, true);
					}
					else if (doubleTap.yes() && selected.contains(ind) && handler != null)
					{
						handler.onTileDoubleClicked();
					}
					else
					{
						select(ind, SelectMode.REPLACE, true);
					}
					doubleTap.update();
				}
				else if(commit != DRAG_COMMIT)
				{
					velocitizer.addMovement(e);
					// Measures velocity in pixels per second; the fling bound is the same -max(0,
					// content - view) limit used when dragging.
					velocitizer.computeCurrentVelocity(1000);

					if (horizontal)
					{
						flingScroll.start(velocitizer.getXVelocity(), (int) scroll, 0, (int) -Math.max(0, (styleW * numRows) - getWidth()));
					}
					else
					{
						flingScroll.start(velocitizer.getYVelocity(), (int) scroll, 0, (int) -Math.max(0, (styleH * numRows) - getHeight()));
					}
				}
				// The tracker is recycled at the end of every gesture and obtained or cleared
				// again on the next ACTION_DOWN.
				if (velocitizer != null)
				{
					velocitizer.recycle();
					velocitizer = null;
				}
				hold = false;
				break;
			}
			case MotionEvent.ACTION_MOVE:
			{
				velocitizer.addMovement(e);
				float dx = Math.abs(x - down[0]);
				float dy = Math.abs(y - down[1]);

				// In reorder mode, the first move past MOVE_THRESHOLD only cancels the pending
				// long click and is consumed. Each later move over a different valid tile asks the
				// provider to move the item, and on success the item and the selection follow it.
				// For example, reorderItem 4 under tile 5 calls reorderItem(4,5) and then becomes
				// 5.
				if (reorderMode)
				{

					if (reorderItem >= 0)
					{

						if (hold)
						{
							if (Math.max(dx, dy) > settings.MOVE_THRESHOLD)
							{
								hold = false;
								if (handler != null)
									handler.onTileLongClickCancelled();
							}
							break;
						}

						int indx = itemUnder(x, y);

						if (indx != reorderItem && indx < tileData.count() && indx >= 0)
						{
							boolean worked = tileData.reorderItem(reorderItem, indx);
							if (worked)
							{
								reorderItem = indx;
								selected.clear();
								selected.add(indx);
							}
						}
					}
					break;
				}

				if (hold)
				{
					if (Math.max(dx, dy) > settings.MOVE_THRESHOLD)
					{

						scrollStart = scroll;
						hold = false;
					}
					break;
				}

				if(canDrag && Build.VERSION.SDK_INT>10)
				{
					
					// Decided once per gesture. With the scaled threshold 14 in a vertical grid,
					// dx=10, dy=4 passes only the half threshold for a drag, while dx=10, dy=20
					// passes both, but 10*2 is not greater than 20, so it scrolls. When neither
					// passes, the gesture stays undecided but keeps scrolling.
					if(commit <= 0)
					{
						boolean scrollThresh = (horizontal && dx > settings.SCROLL_DRAG_THRESHOLD) || 
								(!horizontal && dy > settings.SCROLL_DRAG_THRESHOLD);
						boolean dragThresh = (horizontal && dy > settings.SCROLL_DRAG_THRESHOLD / 2) || 
								(!horizontal && dx > settings.SCROLL_DRAG_THRESHOLD / 2);
						if (scrollThresh)
						{
							if (dragThresh && (horizontal && dy * DRAG_ANG_MULT > dx || !horizontal && dx * DRAG_ANG_MULT > dy))
							{
								commit = DRAG_COMMIT;
								initDrag(down[0], down[1]);
							}
							else
							{
								commit = SCROLL_COMMIT;
							}
						}
						else if (dragThresh)
						{
							commit = DRAG_COMMIT;
							initDrag(down[0], down[1]);
						}
						showDrag = false;
					}
				}
				// Clamps scroll to the range tBottom..0. For example, 10 lines of 144 in a view
				// 1000 high gives tBottom=-440.
				if (commit != DRAG_COMMIT)
				{
					if (horizontal)
					{
						scroll = scrollStart + x - down[0];
						// Clamp scroll
						if (scroll > 0)
							scroll = 0;
						tBottom = -Math.max(0, (styleW * numRows) - getWidth());
						if (scroll < tBottom)
							scroll = tBottom;
					}
					else
					{
						scroll = scrollStart + y - down[1];
						// Clamp scroll
						if (scroll > 0)
							scroll = 0;
						tBottom = -Math.max(0, (styleH * numRows) - getHeight());
						if (scroll < tBottom)
							scroll = tBottom;
					}
				}
				break;
			}
			default:
				break;
		}
		invalidate();
		return true;
	}

	/**
	 * The selection must be non-empty, because next() on an empty set throws.
	 */
	public void beginReorder()
	{

		reorderMode = true;
		reorderItem = selected.iterator().next();
		invalidate();
	}

	/**
	 * Acts only while hold is set. If the pressed tile is not already selected it replaces the
	 * selection, so a long click on one of several selected tiles keeps them all and skips
	 * reorder, which needs exactly one. The handler gets the raw itemUnder index, which may be out
	 * of range.
	 */
	@Override
	public boolean onLongClick(View v)
	{
		boolean ret = false;
		showDrag = false;
		if (hold)
		{
			int elem = itemUnder(down[0], down[1]);
			if ((selected.size() < 1 || !selected.contains(elem))
					&& elem >= 0 && elem < tileData.count())
			{
				select(elem, SelectMode.REPLACE, true);
			}

			boolean reo = false;
			if (canReorder && selected.size() == 1)
			{
				beginReorder();
				reo = true;
			}
			if (handler != null)
			{
				reo = handler.onTileLongClicked(itemUnder(down[0], down[1])) || reo;
			}
			ret = reo;
		}
		return ret;
	}

	/**
	 * The array follows the HashSet's iteration order, not index order.
	 */
	public int[] getSelected()
	{
		int[] out = new int[selected.size()];
		int i = 0;
		for (Integer in : selected)
		{
			out[i++] = in;
		}
		return out;

	}

	public int getSelectedOne()
	{
		// When several tiles are selected, this returns whichever one the set iterates first.
		return selected.size() < 1 ? -1 : selected.iterator().next();
	}

	public static class Metrics
	{

		public float PADDING;
		public float ASPECT;
		public int MIN_WIDTH;
		public int MIN_HEIGHT;

		int MAX_COL_WIDTH;
		int MAX_COL_HEIGHT;

		public Metrics()
		{
			setDefaults();
		}

		public Metrics(Metrics src)
		{
			PADDING = src.PADDING;
			ASPECT = src.ASPECT;
			MIN_WIDTH = src.MIN_WIDTH;
			MIN_HEIGHT = src.MIN_HEIGHT;
			MAX_COL_WIDTH = src.MAX_COL_WIDTH;
			MAX_COL_HEIGHT = src.MAX_COL_HEIGHT;
		}

		public void setDefaults()
		{
			ASPECT = 0.6f;
			PADDING = 4;
			MAX_COL_WIDTH = 100;

			MAX_COL_HEIGHT = 60;

			MIN_WIDTH = 100;
			MIN_HEIGHT = 140;
		}

		/**
		 * Compound assignment truncates the int fields, so a scale of 1.5 turns MAX_COL_HEIGHT 60
		 * into 90 and turns 100 into 150.
		 */
		public void applyScale(float scale)
		{
			PADDING *= scale;

			MIN_WIDTH *= scale;
			MIN_HEIGHT *= scale;

			MAX_COL_WIDTH *= scale;
			MAX_COL_HEIGHT *= scale;
		}
	}
	
	public static class Settings
	{
		public float MOVE_THRESHOLD;
		public float ASPECT;
		public float PADDING;
		float SCROLL_DRAG_THRESHOLD;
		float SCROLLBAR_SIZE;
		public float SCALE;
		
		public Settings()
		{
			setDefaults();
		}
		
		public void setDefaults()
		{
			ASPECT = 0.6f;
			PADDING = 4;
			MOVE_THRESHOLD = 5;
			SCROLL_DRAG_THRESHOLD = 14;
			SCROLLBAR_SIZE = 6;
			SCALE = 1;
		}
		
		/**
		 * Resets to the defaults first, so repeated calls do not compound. MOVE_THRESHOLD uses the
		 * raw scale, while the rest use max(1, s); at s=0.75 MOVE_THRESHOLD becomes 3.75 but
		 * SCROLL_DRAG_THRESHOLD stays 14.
		 */
		public void setDeviceScale(float s)
		{
			setDefaults();
			MOVE_THRESHOLD *= s;
			SCALE = Math.max(1, s);
			PADDING *= SCALE;
			SCROLL_DRAG_THRESHOLD *= SCALE;
			SCROLLBAR_SIZE *= SCALE;
			
		}
		
	}
	
	
	@Override
	public void onDraw(Canvas canvas)
	{
		long startTime = SystemClock.uptimeMillis();
		
		canvas.drawColor(bgColor);
		if (tileData == null)
			return;
		// Integer ceiling division: 7 tiles in 3 columns gives 2 + min(1, 1) = 3 lines.
		numRows = tileData.count() / numColumns + Math.min(1, tileData.count() % numColumns);

		for (int i = 0; i < tileData.count(); i++)
		{

			float x = 0;
			float y = 0;

			if (horizontal)
			{
				x = styleW * (i / numColumns) + scroll;
				y = styleH * (i % numColumns);
			}
			else
			{
				x = styleW * (i % numColumns);
				y = styleH * (i / numColumns) + scroll;
			}

			Paint p = theme.getPaint(THM_SELECTED_NODE);
			p.setPathEffect(null);
			float pd = p.getStrokeWidth();
			// The selection frame is inset by its own stroke width, the active frame is inset by
			// padding, and the tile content is drawn inside the padding.
			if (selected.contains(i))
			{
				canvas.drawRect(x + pd / 2, y + pd / 2, x + styleW - pd, y + styleH - pd, p);
			}

			p = theme.getPaint(THM_ACTIVE);
			pd = settings.PADDING;
			if (tileData.getCurrent() == i)
			{
				canvas.drawRect(x + pd / 2, y + pd / 2, x + styleW - pd, y + styleH - pd, p);
			}

			tileData.draw(canvas, i, x + pd, y + pd, styleW - 2 * pd, styleH - 2 * pd, this);
		    // Arrows are drawn on the tiles next to the moving item in the grid, pointing from it
		    // towards each neighbour. The modulo checks stop a left or right neighbour from
		    // wrapping onto another line.
		    if (reorderMode)
			{

				final float ARROWPAD = .1f;
				boolean adraw = true;
				// arrow direction index into Arrow.mats
				int orient = -1;

				if (reorderItem - numColumns == i)
				{
					if (horizontal)
						orient = 2;
					else
					{
						orient = 1;
					}
				}
				else if (reorderItem + numColumns == i)
				{
					if (horizontal)
						orient = 0;
					else
						orient = 3;
				}
				else if (reorderItem - 1 == i && reorderItem % numColumns != 0)
				{
					if (horizontal)
						orient = 1;
					else
						orient = 2;
				}
				else if (reorderItem + 1 == i && (reorderItem + 1) % numColumns != 0)
				{
					if (horizontal)
						orient = 3;
					else
						orient = 0;

				}
				else
				{
					adraw = false;
				}
				switch (orient)
				{
					// Each arrow occupies the half of the neighbour that faces the moving tile,
					// inset by 10% across the arrow's direction.
					case 0:
						arrowBounds.set(x, y + styleH * ARROWPAD, x + styleW / 2f, y + styleH * (1 - ARROWPAD));
						break;
					case 1:
						arrowBounds.set(x + styleW * ARROWPAD, y + styleH / 2f, x + styleW * (1 - ARROWPAD), y + styleH);
						break;
					case 2:
						arrowBounds.set(x + styleW / 2f, y + styleH * ARROWPAD, x + styleW, y + styleH * (1 - ARROWPAD));
						break;
					case 3:
						arrowBounds.set(x + styleW * ARROWPAD, y, x + styleW * (1 - ARROWPAD), y + styleH / 2f);
						break;
				}
				if (adraw)
				{

					Arrow.buildArrow(arrowPath, orient, arrowBounds);

					p.setStyle(Paint.Style.FILL);
					p.setARGB(130, 0, 0, 0);
					canvas.drawPath(arrowPath, p);
				}
			}
		}
		// Shades the touched tile but leaves a clear strip of 2*SCROLL_DRAG_THRESHOLD, centred on
		// the touch point, across the axis perpendicular to scrolling.
		if (showDrag)
		{
			// draw drag thresholds
			
			
			int i = itemUnder(down[0], down[1]);
			float x;
			float y;
			if (horizontal)
			{
				x = styleW * (i / numColumns) + scroll;
				y = styleH * (i % numColumns);
			}
			else
			{
				x = styleW * (i % numColumns);
				y = styleH * (i / numColumns) + scroll;
			}
			Paint p = theme.getPaint(THM_ACTIVE);
			p.setStyle(Paint.Style.FILL);
			p.setColor(0x11000000);
			if(horizontal)
			{
				canvas.drawRect(x, y, x + styleW, down[1]-settings.SCROLL_DRAG_THRESHOLD, p);
				canvas.drawRect(x, down[1]+settings.SCROLL_DRAG_THRESHOLD, x + styleW, styleH * (i%numColumns+1), p);
			}
			else
			{
				canvas.drawRect(x, y, down[0]-settings.SCROLL_DRAG_THRESHOLD, y + styleH, p);
				canvas.drawRect(down[0]+settings.SCROLL_DRAG_THRESHOLD, y, styleW*(i%numColumns+1), y + styleH, p);
			}
			
		}
		// The bar's length is view*view/content and its offset is -scroll/content*view. For
		// example, content 1440, a height of 1000 and scroll -440 give a bar of about 694 starting
		// at about 306. arrowBounds serves as a scratch rectangle here.
		Paint p = theme.getPaint(THM_TEXT);
		p.setAlpha(60);
		p.setStyle(Paint.Style.FILL);
	
		if(horizontal)
		{
			float fullWidth = styleW * numRows;
			if(fullWidth > getWidth())
			{
				float barsize = (getWidth()/fullWidth)*getWidth();
				arrowBounds.set(-scroll/(fullWidth)*getWidth(), getHeight()-settings.SCROLLBAR_SIZE, -scroll/(fullWidth)*getWidth()+barsize, getHeight());
				canvas.drawRoundRect(arrowBounds, settings.SCROLLBAR_SIZE*0.4f, settings.SCROLLBAR_SIZE*0.4f, p);
			}
		}
		else
		{
			float fullHeight = styleH * numRows;
			if(fullHeight > getHeight())
			{
				
				float barsize = (getHeight()/fullHeight)*getHeight();
				
				arrowBounds.set(getWidth()-settings.SCROLLBAR_SIZE, -scroll/(fullHeight)*getHeight(), getWidth(), -scroll/(fullHeight)*getHeight()+barsize);
				canvas.drawRoundRect(arrowBounds, settings.SCROLLBAR_SIZE*0.4f, settings.SCROLLBAR_SIZE*0.4f, p);
			}
		}
		tileData.postDraw(this, startTime);
	}

	/**
	 * PTS traces a seven-point arrow pointing along +x and centred at the origin inside the unit
	 * square; mats holds 2x2 rotations indexed by the orient values 0 right, 1 up, 2 left and 3
	 * down, with y growing downward.
	 */
	public static class Arrow
	{
		public static final float INSET = 0.2f;
		public static final float BASE = 0;
		public static float[][] mats = {
				{ 1, 0, 0, 1 },//right
				{ 0, 1, -1, 0 },//up
				{ -1, 0, 0, -1 },//left
				{ 0, -1, 1, 0 },//down

		};
		public static final float[] PTS = { +0.5f, 0, //0
			0, -0.5f, // 1
			0, -0.3f, // 2
			-0.5f, -0.3f, // 3
			-0.5f, +0.3f, // 4
			0f, 0.3f, // 5
			0, 0.5f // 6
		};
		public static final int NUM_PTS_VALS = PTS.length;

		/**
		 * Rotates each point, shifts it by 0.5 into the unit square and scales it to the bounds.
		 * For dir 0, the tip (0.5,0) lands at the middle of the right edge. rewind lets the same
		 * Path be reused on every frame.
		 */
		public static void buildArrow(Path out, int dir, RectF bounds)
		{
			float[] mat = mats[dir];
			float w = bounds.width();
			float h = bounds.height();
			float lft = bounds.left;
			float top = bounds.top;

			out.rewind();

			out.moveTo(+(PTS[0] * mat[0] + PTS[1] * mat[1] + 0.5f) * w + lft
					, (PTS[0] * mat[2] + PTS[1] * mat[3] + 0.5f) * h + top);
			for (int i = 2; i < NUM_PTS_VALS; i += 2)
			{
				out.lineTo(
						+(PTS[i] * mat[0] + PTS[i + 1] * mat[1] + 0.5f) * w + lft
						, (PTS[i] * mat[2] + PTS[i + 1] * mat[3] + 0.5f) * h + top);
			}

			out.close();
		}
	}
	
};
