/*
 * Routes touch, mouse-wheel, drag-and-drop and long-click input for a DiagramView to a stack of
 * DiagramEventHandler objects. Handlers are offered each event from the last added to the first,
 * and the first to accept becomes the focused handler that receives the rest of that gesture. Two
 * FingerTracker instances follow a primary and a secondary pointer, and they decide whether a
 * touch is still a stationary hold or has become a drag. Handlers flagged with mask bit 0x200 are
 * also kept as overlays, which are drawn and cancelled on every gesture, not only when focused.
 */
package com.calbenix.nodecore;

import android.annotation.TargetApi;
import android.graphics.Paint;
import android.os.Build;
import android.util.FloatMath;
import android.util.Log;
import android.view.DragEvent;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.calbenix.nodecore.DiagramEventHandler.Event;
import com.calbenix.nodecore.DiagramEventHandler.LongPressEvent;
import com.calbenix.nodecore.DiagramView.DrawContext;
import com.calbenix.nodecore.utils.DoubleTapper;

import java.util.ArrayList;

public class DiagramInputDispatch implements View.OnLongClickListener {

	private DiagramView dv;
	private DoubleTapper dblTap;
	private ArrayList<DiagramEventHandler> handlers;
	private ArrayList<DiagramEventHandler> overlays; //handlers flagged as overlays (also in main handler chain)
	
	/**
	 * Tracks one gesture point; with two fingers, x and y hold their midpoint. While hold is true,
	 * x and y stay at the start point so movement is always measured from there.
	 */
	public static class FingerTracker {
		public float x; //current x, y, touch coords
		public float y;
		public float downX;
		public float downY;
		public boolean active = false; //if touch ongoing
		public boolean hold = false; //if touch is within hold range
		public int fingers = 0; //number of fingers
		public float fingerDist = 0; //if multiple fingers, distance
		public float downFingerDist = 0; //if multiple fingers, distance at touch start
		
		/**
		 * A repeat call with the same pointer count is ignored, so the tracker only restarts when
		 * fingers are added; e.g. fingers at (0,0) and (30,40) give x,y = (15,20) and fingerDist =
		 * 50.
		 */
		public void start(MotionEvent e) {
			if (active && e.getPointerCount() == fingers)
				return;
			hold = true;
			active = true;
			x = e.getX(0);
			y = e.getY(0);
			fingers = (e.getPointerCount() < 2) ? 1 : 2;
			if (fingers > 1) {
				float ox = e.getX(1);
				float oy = e.getY(1);
				x = (x + ox) * 0.5f;
				y = (y + oy) * 0.5f;
				ox = ox - e.getX(0);
				oy = oy - e.getY(0);
				fingerDist = FloatMath.sqrt(ox*ox + oy*oy);
				downFingerDist = fingerDist;
			}
			downX = x;
			downY = y;
		}
		/**
		 * Starts a single-finger track on a chosen pointer index; downX, downY and fingerDist are
		 * left unchanged.
		 */
		public void start(MotionEvent e, int id) {
			x = e.getX(id);
			y = e.getY(id);
			fingers = 1;
			hold = true;
			active = true;
		}
		/**
		 * id must be 0 or 1, since the partner pointer is read at 1 - id. With MOVE_THRESHOLD 10,
		 * a move from (100,100) to (108,95) has largest offset 8 and stays a hold; once hold turns
		 * false it stays false until the next start.
		 */
		public void update(MotionEvent e, int id) {
			float x = e.getX(id);
			float y = e.getY(id);

			if (hold) hold = Math.max(Math.abs(x - this.x), Math.abs(y - this.y)) <= DiagramView.settings.MOVE_THRESHOLD;
			if (fingers > 1) {
				if (e.getPointerCount() > 1) {
					float x2 = e.getX(1 - id); //if not current, it is the other of the two
					float y2 = e.getY(1 - id);
					if (hold) hold = Math.max(Math.abs(x2 - this.x), Math.abs(y2 - this.y)) <= DiagramView.settings.MOVE_THRESHOLD;
					if (!hold) {
						this.x = (x + x2) * 0.5f;
						this.y = (y + y2) * 0.5f;
						x2 = x2 - x;
						y2 = y2 - y;
						fingerDist = FloatMath.sqrt(x2*x2 + y2*y2);
					}
				}
			}
			else if (!hold) {
				this.x = x;
				this.y = y;
			}
		}
		public void end() {
			active = false;
		}
		/**
		 * Returns the squared distance without a square root, which is enough because callers only
		 * compare two results.
		 */
		public float closeness(float xx, float yy) {
			xx = xx - x;
			yy = yy - y;
			return xx*xx + yy*yy;
		}
	}
	
	/**
	 * Index 0 is the primary pointer and index 1 the secondary, matching the two slots of
	 * focusedHandler.
	 */
	FingerTracker[] ftrack;
	private DiagramEventHandler[] focusedHandler = new DiagramEventHandler[2];
	/**
	 * Kind of element carried by the current drag-and-drop: 1 for a NodeStyle clip, 2 for an
	 * EdgeStyle clip, 0 for none.
	 */
	private int dragDropElem = 0;
	
	public DiagramInputDispatch(DiagramView dview) {
		dv = dview;
		dblTap = new DoubleTapper();
		handlers = new ArrayList<DiagramEventHandler>();
		overlays = new ArrayList<DiagramEventHandler>();
		ftrack = new FingerTracker[2];
		ftrack[0] = new FingerTracker();
		ftrack[1] = new FingerTracker();
	}
	
	/**
	 * An overlay is added to both lists, so it still takes part in the normal handler search.
	 */
	public void addEventHandler(DiagramEventHandler handler) {
		handlers.add(handler);
		if ((handler.mask & 0x200) != 0)
			overlays.add(handler);
	}
	
	public void removeEventHandler(DiagramEventHandler handler) {
		if ((handler.mask & 0x200) != 0)
			overlays.remove(handler);
		handlers.remove(handler);
	}
	
	Paint test;
	
	public void onDraw(DrawContext draw) {
		int i;
		// Overlay handlers are skipped here because the loop below draws them, so a focused
		// overlay is not drawn twice; the secondary handler is only drawn when a primary one
		// exists.
		if (focusedHandler[0] != null) {
			if ((focusedHandler[0].mask & 0x200) == 0) {
				focusedHandler[0].onDraw(draw, dv.dc);
			}
			if (focusedHandler[1] != null && (focusedHandler[1].mask & 0x200) == 0)
				focusedHandler[1].onDraw(draw, dv.dc);
		}
		if (overlays.size() > 0) {
			for (i = 0; i < overlays.size(); i++) {
				if (overlays.get(i).enabled)
					overlays.get(i).onDraw(draw, dv.dc);
			}
		}
	}
	

	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Skips the transform and visibility update when the size has not changed.
		if (w != oldw || h != oldh) {
			
			//main diagram
			dv.dc.viewXform.setWH(w, h);
			dv.dc.updateVisible();
			
			//do for event handlers
			for (int i = 0; i < handlers.size(); i++)
				handlers.get(i).onViewSizeChanged(w, h);
				
		}
	}
	
	public boolean onTouchEvent(MotionEvent e) {
		boolean result = true;
		int i;

		// Returning false tells the view the touch was not consumed.
		if (handlers.size() < 1) //nothing to do without at least one handler
			return false;

		switch (e.getAction()) {
        	case MotionEvent.ACTION_DOWN:
        		{
        			ftrack[0].start(e);
        			
	        		Event evt = new Event(dv, ftrack[0].x, ftrack[0].y);

	        		// The touch counts as consumed if any enabled handler has a mask bit in 0x1e,
	        		// even when none of them handles onTouch.
	        		result = false;
	        		for (i = handlers.size()-1; i >= 0; i--) {
	        			if (handlers.get(i).enabled && (handlers.get(i).mask & 0x1e) != 0) {
	        				result = true;
		        			if (handlers.get(i).onTouch(evt, dblTap.yes())) {
		        				dv.invalidate();
		        				dv.dc.emitSelectionChange();
		        				break;
		        			}
	        			}
	        		}
        		}
        		return result;
        	case MotionEvent.ACTION_UP:
        		{
        			if (ftrack[0].active == false) return false;
        			ftrack[1].end();
        			ftrack[0].end();

        			boolean b = false;
        			
        			// A release that never left the hold range is a tap, not the end of a drag;
        			// dblTap.update() runs only after a tap.
        			if (ftrack[0].hold) { //released without drag --tap event
        				Event evt = new Event(dv, ftrack[0].x, ftrack[0].y);
        				
        				for (i = handlers.size()-1; i >= 0; i--) {
        					if (handlers.get(i).enabled) {
	        					if (handlers.get(i).onTap(evt, dblTap.yes()))
	        						break;
        					}
    					}
        				dv.dc.emitSelectionChange();
        				dblTap.update();
        			}
        			else if (ftrack[0].fingers < 2) {
        				// The secondary drag is ended before the primary one, and a selection
        				// change is emitted only if either existed.
        				b = false;
	            		if (focusedHandler[1] != null) {
	            			Event evt = new Event(dv, ftrack[1].x, ftrack[1].y);
	            			focusedHandler[1].onDragEnd(evt);
	            			b = true;
	            		}
        				if (focusedHandler[0] != null) {
        					Event evt = new Event(dv, ftrack[0].x, ftrack[0].y);
        					focusedHandler[0].onDragEnd(evt);
        					b = true;
        				}
        				if (b)
                			dv.dc.emitSelectionChange();
        			}
        			else {
        				if (focusedHandler[0] != null) {
        					Event evt = new Event(dv, ftrack[0].x, ftrack[0].y);
        					focusedHandler[0].onTwoFingerDragEnd(evt, ftrack[0].fingerDist);
        					dv.dc.emitSelectionChange();
        				}
        			}
            		
            		// Focus is cleared on every release, so the next gesture starts a fresh
            		// handler search.
            		focusedHandler[0] = null;
            		focusedHandler[1] = null;
        			
            		dv.performance.interact(false);
        			dv.invalidate();
        		}
        		break;
        	case MotionEvent.ACTION_CANCEL:
        		{
        			if (ftrack[0].active == false) return false;
        			ftrack[1].end();
        			ftrack[0].end();
        			if (overlays.size() > 0) {
    					for (i = 0; i < overlays.size(); i++) {
    						if (overlays.get(i).enabled)
    							overlays.get(i).cancel();
    					}
    				}
    				if (focusedHandler[0] != null)
    					focusedHandler[0].cancel();
    				if (focusedHandler[1] != null)
    					focusedHandler[1].cancel();

    				focusedHandler[0] = null;
            		focusedHandler[1] = null;
    				
    				dv.performance.interact(false);
        			dv.invalidate();
        		}
        		break;
        	case MotionEvent.ACTION_MOVE:
        		{
        			if (ftrack[0].active == false) return false;
        			// One pointer left: if a secondary drag was running, one of the two fingers
        			// has lifted.
        			if (e.getPointerCount() < 2) {
        				float x = e.getX(0), y = e.getY(0);
        				if (ftrack[1].active && focusedHandler[1] != null) {
    		        		int i2; //give first to closer pt

    		        		// The tracker whose last point is nearer the remaining pointer keeps
    		        		// the gesture. If ftrack[0] is farther, both trackers and their
    		        		// handlers are swapped so the remaining finger always ends up in slot
    		        		// 0 and the lifted one is ended from slot 1.
    		        		i2 = (ftrack[0].closeness(x, y) > ftrack[1].closeness(x, y) ? 0 : 1);

    		        		if (i2 == 0) { //quick swap
    		        			FingerTracker tf = ftrack[1];
    		        			ftrack[1] = ftrack[0];
    		        			ftrack[0] = tf;
    		        			DiagramEventHandler td = focusedHandler[1];
    		        			focusedHandler[1] = focusedHandler[0];
    		        			focusedHandler[0] = td;
    		        		}

    		        		Event evt = new Event(dv, ftrack[1].x, ftrack[1].y);
	        				focusedHandler[1].onDragEnd(evt);
	        				focusedHandler[1] = null;
	        				ftrack[1].end();
	        				ftrack[0].update(e, 0);
	        				evt = new Event(dv, ftrack[0].x, ftrack[0].y);
	                		focusedHandler[0].onDrag(evt);
	                		dv.invalidate();
	                		break;

        				}
        				
        				// A two-finger gesture that drops to one pointer keeps reporting
        				// two-finger drags; with one pointer, update only refreshes the hold flag.
        				if (ftrack[0].fingers > 1) {
        					ftrack[0].update(e, 0);
        					if (focusedHandler[0] != null) {
        						Event evt = new Event(dv, ftrack[0].x, ftrack[0].y);
        						focusedHandler[0].onTwoFingerDrag(evt, ftrack[0].fingerDist);
        						dv.invalidate();
        					}
        					break;
        				}

        				boolean wasHold = ftrack[0].hold;
        				ftrack[0].update(e, 0);
        				if (!ftrack[0].hold) {
        					// The drag start fires only on the move that first leaves the hold
        					// range, and it is reported at the down position so the handler sees
        					// where the drag began.
        					if (wasHold) {
    	        				//drag start event...
	            				Event evt = new Event(dv, ftrack[0].downX, ftrack[0].downY);

	            				for (i = handlers.size()-1; i >= 0; i--) {
	            					if (handlers.get(i).enabled && handlers.get(i).onDragStart(evt, dblTap.yes())) {
	                					focusedHandler[0] = handlers.get(i);
	                					break;
	            					}
	        					}
	            				dv.dc.emitSelectionChange();
        					}

	                		// If no handler took the drag start, focusedHandler[0] stays null and
	                		// the moves still count as consumed.
	                		if (focusedHandler[0] != null) {
	                			Event evt = new Event(dv, ftrack[0].x, ftrack[0].y);
	                			focusedHandler[0].onDrag(evt);
	                    		dv.invalidate();
	                    		return true;
	                		}
        				}
        			}
        			else {
        				if (ftrack[0].fingers > 1) {
        					ftrack[0].update(e, 0);
        					if (focusedHandler[0] != null) {
        						Event evt = new Event(dv, ftrack[0].x, ftrack[0].y);
        						focusedHandler[0].onTwoFingerDrag(evt, ftrack[0].fingerDist);
        						dv.invalidate();
        					}
        					break;
        				}
        				
        				// A second finger placed before any movement turns the gesture into a
        				// two-finger drag; start(e) does not return early here because the pointer
        				// count now differs from fingers.
        				if (ftrack[0].hold) { //redo drag focus
        					ftrack[0].start(e);
    						Event evt = new Event(dv, ftrack[0].x, ftrack[0].y);
    						for (i = handlers.size()-1; i >= 0; i--) {
    							if (handlers.get(i).enabled && handlers.get(i).onTwoFingerDragStart(evt, ftrack[0].fingerDist, dblTap.yes())) {
        							focusedHandler[0] = handlers.get(i);
        							return true;
    							}
    						}
        					
    	    				dv.dc.emitSelectionChange();
        					break;
        				}
        				
        				float x = e.getX(0), y = e.getY(0);
        				int i2; //give first to closer pt

        				// The pointer nearer the primary tracker stays primary, and the other one,
        				// at 1 - i2, becomes the secondary.
        				i2 = (ftrack[0].closeness(x, y) <= ftrack[1].closeness(x, y) ? 0 : 1);

	                	ftrack[0].update(e, i2);
	                	
	                	if (focusedHandler[0] != null) {
                			Event evt = new Event(dv, ftrack[0].x, ftrack[0].y);
                			focusedHandler[0].onDrag(evt);
                    		dv.invalidate();
                		}
	                	
	                	// A secondary drag is only looked for when the primary handler allows it,
	                	// and the candidate must accept secondary drags and must not be the
	                	// primary handler.
	                	if (!ftrack[1].active && //look for second handler
	                			focusedHandler[0] != null && focusedHandler[0].allowsSecondaryDrag()) {
	                		ftrack[1].start(e, 1 - i2);
	        				Event evt = new Event(dv, ftrack[1].x, ftrack[1].y);
	        				
	        				for (i = handlers.size()-1; i >= 0; i--) {
	        					if (handlers.get(i).enabled &&
	        							handlers.get(i).acceptsSecondaryDrag() && 
	        							handlers.get(i) != focusedHandler[0] &&
	        							handlers.get(i).onDragStart(evt, dblTap.yes())) {
		        					focusedHandler[1] = handlers.get(i);
		        					break;
	        					}
	    					}
		    				dv.dc.emitSelectionChange();
	                	}
	                	
	                	if (focusedHandler[1] != null) {
	                		ftrack[1].update(e, 1 - i2);
	                		Event evt = new Event(dv, ftrack[1].x, ftrack[1].y);
	                		focusedHandler[1].onDrag(evt);
	                		dv.invalidate();
	                		return true;
	                	}
        			}
        		}
        		break;
        	default:
        		break;
		}
		
		// Button state 2 is MotionEvent.BUTTON_SECONDARY; getButtonState needs API level 14.
		if (Build.VERSION.SDK_INT >= 14 && e.getButtonState() == 2) //right mouse on some devices...?
			onLongClick(null);
		
		return result;
			
	}

	@TargetApi(12)
	public boolean onGenericMotionEvent(MotionEvent event) {
		boolean result = false;
		int i;
		if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
			switch(event.getAction()) {
			case MotionEvent.ACTION_SCROLL: //mouse scroll wheel
				Event evt = new Event(dv, event.getX(0), event.getY(0));
				
				boolean b;
				// A non-negative vertical scroll value is passed as true and a negative one as
				// false.
				b = event.getAxisValue(MotionEvent.AXIS_VSCROLL) >= 0;
				
				for (i = handlers.size()-1; i >= 0; i--) {
					if (handlers.get(i).enabled && handlers.get(i).onScrollWheel(evt, b)) {
						result = true;
						dv.invalidate();
						break;
					}
				}
				
				break;
			default: //other generic motion events are ignored
				break;
			}			
		}

		return result;
	}
	
	public boolean onDragEvent(DragEvent event) {
		boolean result = false;
		int i;
		
		try {
			
			if (event == null) return false;
	
			switch (event.getAction()) {
				case DragEvent.ACTION_DRAG_STARTED: {
	
					// Only clips whose label has the NOP_dgram: prefix and names a known element
					// are accepted; returning true registers interest in the rest of the drag.
					String clipLabel = event.getClipDescription().getLabel().toString();
					if (clipLabel.startsWith("NOP_dgram:")) {
						String elem = clipLabel.substring("NOP_dgram:".length());
						if (elem.equals("NodeStyle"))
							dragDropElem = 1;
						else if (elem.equals("EdgeStyle"))
							dragDropElem = 2;
						else dragDropElem = 0;
						if (dragDropElem > 0) result = true;
					}
					break;
				}
				case DragEvent.ACTION_DRAG_ENTERED: {
					Event evt = new Event(dv, event.getX(), event.getY());
					
					// The first handler to accept the entry becomes the drop target for the
					// location, exit and drop events that follow.
					for (i = handlers.size() - 1; i >= 0; i--) {
						if (handlers.get(i).enabled && handlers.get(i).onDragEnter(evt, dragDropElem)) {
							focusedHandler[0] = handlers.get(i);
							break;
						}
					}
					
					if (focusedHandler[0] != null) {
						dv.dc.emitSelectionChange();
						dv.invalidate();
						result = true;
					}

					break;
				}
				case DragEvent.ACTION_DRAG_LOCATION: {
					
					if (focusedHandler[0] != null) {
						Event evt = new Event(dv, event.getX(), event.getY());
						focusedHandler[0].onDragHover(evt);
						dv.invalidate();
						result = true;
					}
	
					break;
				}
				case DragEvent.ACTION_DRAG_EXITED: {
					if (focusedHandler[0] != null) {
						Event evt = new Event(dv, event.getX(), event.getY());
						focusedHandler[0].onDragCancel(evt);
						focusedHandler[0] = null;
						dv.dc.emitSelectionChange();
						dv.invalidate();
					}
					result = true;
					break;
				}
				// The element kind is always reset when a drag ends, but a drop resets it only if
				// a handler was focused.
				case DragEvent.ACTION_DRAG_ENDED: {
					if (focusedHandler[0] != null) {
						Event evt = new Event(dv, event.getX(), event.getY());
						focusedHandler[0].onDragCancel(evt);
						focusedHandler[0] = null;
						dv.dc.emitSelectionChange();
						dv.invalidate();
					}
					result = true;
					dragDropElem = 0;
					break;
				}
				case DragEvent.ACTION_DROP: {
					if (focusedHandler[0] != null) {
						Event evt = new Event(dv, event.getX(), event.getY());
						focusedHandler[0].onDragDrop(evt, event.getClipData());
						focusedHandler[0] = null;
						dv.dc.emitSelectionChange();
						dv.invalidate();
						dragDropElem = 0;
					}
					result = true;
					break;
				}
				default:
					break;
			}
		}
		catch(Exception ex) {
			//bizarre drag&drop exception in some buggy Android systems
			Log.e("Error while handling drag event", "Perhaps device has faulty drag implementation?", ex);
			result = false;
		}
		

		return result;
	}

	@Override
	public boolean onLongClick(View view) {
		boolean result = false;
		int i;
		// Only a press that has not moved past the threshold can become a long press. Clearing
		// hold stops the release from firing a tap and stops a drag start, so later moves go
		// straight to this handler's onDrag.
		if (ftrack[0].hold) {
			Event evt = new LongPressEvent(dv, ftrack[0].x, ftrack[0].y);
			for (i = handlers.size()-1; i >= 0; i--) {
				if (handlers.get(i).enabled && handlers.get(i).onLongPress((LongPressEvent)evt)) {
					// The value returned to the view follows the event's vibrate flag, not simply
					// whether a handler accepted.
					result = ((LongPressEvent)evt).vibrate;
					focusedHandler[0] = handlers.get(i);
					ftrack[0].hold = false;
					dv.invalidate();
					break;
				}
			}
		}
		return result;
	}

	
}
