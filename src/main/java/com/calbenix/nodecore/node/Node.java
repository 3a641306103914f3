/*
 * Models a diagram box whose bounds follow from its centre point, its optional half-extents and
 * its style, with a text block and lines drawn across the shape. recalc is the hub: text changes,
 * style changes and moves all pass through it. It first fixes the quarter-turn text rotation and
 * lays out the text, then sizes and places bbox, and only then positions the text anchor and
 * refreshes the shape coordinate cache and line cache from that bbox. Hit tests, outline drawing,
 * edge terminals and control points all read the bbox and caches it leaves behind. Static scratch
 * rectangles and points are shared by every node.
 */
package com.calbenix.nodecore.node;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.FloatMath;

import com.calbenix.nodecore.BlockText;
import com.calbenix.nodecore.ControlPoint;
import com.calbenix.nodecore.Diagram;
import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.Selection;
import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.utils.ImageStore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.concurrent.CopyOnWriteArraySet;

public class Node {

	public static final int TEXT = 0;
	public static final int GROUP = 1;
	public static final int FRAME = 2;
	public static final int EDGE = 3;
	public static final int PROXY = 4;
	
	public static final int BOTTOM_LEFT = 0;
	public static final int LEFT = 1;
	public static final int TOP_LEFT = 2;
	public static final int TOP = 3;
	public static final int TOP_RIGHT = 4;
	public static final int RIGHT = 5;
	public static final int BOTTOM_RIGHT = 6;
	public static final int BOTTOM = 7;
	public static final int CENTER = 8;
	public static final int LEFTOF = 9;
	public static final int ABOVE = 10;
	public static final int RIGHTOF = 11;
	public static final int BELOW = 12;
	
	/**
	 * Shared id counter: each non-temporary constructor and the copy constructor take the current
	 * value and advance it.
	 */
	public static int nextId = 0;
	
	/**
	 * Scratch rectangle shared by all nodes for drawing; drawSelect replaces it with the rectangle
	 * returned by transformed().
	 */
	private static RectF tmpRect = new RectF();
	
	public NodeStyle style;
	public RectF bbox;
	
	public float x, y, rot;
	/**
	 * px/py are half-extents that override the natural size once they reach 1; bw/bh are the
	 * natural size taken from the text plus padding or from the style default.
	 */
	public float px, py, bw, bh;
	
	/**
	 * tAnch is the text offset from the bbox centre, aMult scales the text width to align it, and
	 * tRot is the quarter-turn index from getRot, or 0 when the style does not rotate text.
	 */
	public TextAnchor tAnch;
	public float aMult;
	public int tRot;

	public BlockText text;
	public ImageStore.Image img;
	
	public TextAnchor anchor = null;
	public Dependency dep = null;
	public float[] coordCache = null, lineCache = null;
	
	public int id;
	
	/**
	 * Created on the first addEdge. A copy-on-write set lets callers iterate edges while edges are
	 * added or removed.
	 */
	public CopyOnWriteArraySet<Edge> edges = null;
	
	public void addEdge(Edge e) {
		if(edges == null) edges = new CopyOnWriteArraySet<Edge>();
		edges.add(e);
	}
	
	public void removeEdge(Edge e) {
		if(edges != null) edges.remove(e);
	}
	
	/**
	 * Deep-copies text, bbox, anchors and the coordinate cache, but shares style, image and
	 * dependency. The copy gets a fresh id and starts with no edges and no line cache.
	 */
	public Node(Node n) {
		text = new BlockText(n.text);
		x = n.x;
		y = n.y;
		rot = n.rot;
		px = n.px;
		py = n.py;
		style = n.style;
		id = nextId++;
		anchor = (n.anchor != null ? new TextAnchor(n.anchor) : null);
		img = n.img;
		bbox = new RectF(n.bbox);
		tAnch = new TextAnchor(n.tAnch);
		aMult = n.aMult;
		tRot = n.tRot;
		bw = n.bw;
		bh = n.bh;
		dep = n.dep;
		if(n.coordCache != null)
			coordCache = (float[])n.coordCache.clone();
	}
	
	public int type() { return TEXT; }
	
	/**
	 * Sorts nodes by descending bbox area, so a 100x50 box comes before a 20x20 one.
	 */
	public static class LargestFirst implements Comparator<Node> {
		@Override
		public int compare(Node a, Node b) {
			return Float.compare(b.bbox.width() * b.bbox.height(), a.bbox.width() * a.bbox.height());
		}
	}
	
	// Maps an anchor position to where it ends up after rotating by r quarter turns
	public static final int getRotAnchor(int anch, int r) {
		// A 180-degree turn mirrors the anchor through the centre. For any other non-zero r only
		// the sign counts, so r of 3 is treated like 1.
		if(r == 0 || anch == CENTER) return anch;
		if(r == 2 || r == -2) {
			switch(anch) {
				case LEFTOF: return RIGHTOF;
				case RIGHTOF: return LEFTOF;
				case ABOVE: return BELOW;
				case BELOW: return ABOVE;
				case BOTTOM_LEFT: return TOP_RIGHT;
				case BOTTOM_RIGHT: return TOP_LEFT;
				case TOP_LEFT: return BOTTOM_RIGHT;
				case TOP_RIGHT: return BOTTOM_LEFT;
				case LEFT: return RIGHT;
				case RIGHT: return LEFT;
				case TOP: return BOTTOM;
				case BOTTOM: return TOP;
			}
		} else switch(anch) {
			case LEFTOF: return r > 0 ? BELOW : ABOVE;
			case RIGHTOF: return r > 0 ? ABOVE : BELOW;
			case ABOVE: return r > 0 ? LEFTOF : RIGHTOF;
			case BELOW: return r > 0 ? RIGHTOF : LEFTOF;
			case BOTTOM_LEFT: return r > 0 ? BOTTOM_RIGHT : TOP_LEFT;
			case BOTTOM_RIGHT: return r > 0 ? TOP_RIGHT : BOTTOM_LEFT;
			case TOP_LEFT: return r > 0 ? BOTTOM_LEFT : TOP_RIGHT;
			case TOP_RIGHT: return r > 0 ? TOP_LEFT : BOTTOM_RIGHT;
			case LEFT: return r > 0 ? BOTTOM : TOP;
			case RIGHT: return r > 0 ? TOP : BOTTOM;
			case TOP: return r > 0 ? LEFT : RIGHT;
			case BOTTOM: return r > 0 ? RIGHT : LEFT;
		}
		return anch;
	}
	
	
	/**
	 * Buckets an angle in radians into quarter turns. Between PI/4 and 3PI/4 gives -1, up to 5PI/4
	 * gives 2, up to 7PI/4 gives 1, and everything else, including negative angles, gives 0. For
	 * example, 1.6 radians gives -1.
	 */
	public static final int getRot(float r) {
		if(r == 0.0f) return 0;
		else if(r > Math.PI*7.0f/4.0f) return 0;
		else if(r > Math.PI*5.0f/4.0f) return 1;
		else if(r > Math.PI*3.0f/4.0f) return 2;
		else if(r > Math.PI*1.0f/4.0f) return -1;
		else return 0;
	}	
	
	public static class TextAnchor {
		
		public static final int FREE = -1;
		
		public float x, y;
		public int pos;
		
		public TextAnchor() {
			x = y = 0;
			pos = CENTER;
		}

		public TextAnchor(TextAnchor a) {
			x = a.x;
			y = a.y;
			pos = a.pos;
		}
		
		/**
		 * Stores in x/y the text offset from the bbox centre and returns the factor getTextBox
		 * multiplies by the text width. For a quarter turn the box sides are swapped first.
		 */
		public final float calculate(BlockText text, RectF bbox, NodeStyle style, int rot) {
			Paint textPaint = style.getPaint(NodeStyle.Mode.TEXT, 1);
			int anchorPos = pos;
			float bbw = bbox.width(), bbh = bbox.height();
			float xMult = 0;
			if(rot == 1 || rot == -1) {
				float t = bbw;
				bbw = bbh;
				bbh = t;
			}
			if(anchorPos == LEFT || anchorPos == TOP_LEFT || anchorPos == BOTTOM_LEFT) {
				xMult = 1;
				x = style.padding;
			}
			else if(anchorPos == RIGHT || anchorPos == TOP_RIGHT || anchorPos == BOTTOM_RIGHT) {
				xMult = -1;
				x = bbw - style.padding;
			}
			else if(anchorPos == LEFTOF) {
				xMult = -1;
				x = -style.padding;
			} else if(anchorPos == RIGHTOF) {
				xMult = 1;
				x = bbw + style.padding;
			}
			else x = bbw/2;
			
			// Vertical placement subtracts the font descent. Outside anchors put the text fully
			// above or below the box, so ABOVE also subtracts the text height.
			if(anchorPos == TOP || anchorPos == TOP_LEFT || anchorPos == TOP_RIGHT)
				y = style.padding - textPaint.descent();
			else if(anchorPos == BOTTOM || anchorPos == BOTTOM_LEFT || anchorPos == BOTTOM_RIGHT)
				y = bbh - text.height - textPaint.descent() - style.padding;
			else if(anchorPos == BELOW)
				y = bbh + style.padding - textPaint.descent();
			else if(anchorPos == ABOVE)
				y = -style.padding - textPaint.descent() - text.height;
			
			else
				y = bbh/2 - text.height/2 - textPaint.descent();
			
				
			// Makes the offset relative to the bbox centre. For example, with bbw 100, padding 5
			// and a RIGHT anchor, x becomes 95 and then 45.
			x -= bbw/2;
			y -= bbh/2;
			
			text.setAlign(style.justify);
			
			// Combines the anchor side with the justification. With justify 0, left, centre and
			// right anchors give 0, -0.5 and -1. With justify 2 they give 1, 0.5 and 0. Otherwise
			// they give 0.5, 0 and -0.5.
			if(style.justify == 0) xMult = (xMult-1)*.5f;
			else if(style.justify == 2) xMult = (1+xMult)*.5f;
			else xMult *= .5f;
			
			return xMult;
				
		}
		
		/**
		 * True only for LEFTOF, ABOVE, RIGHTOF and BELOW, where the text sits outside the box.
		 * FREE is not counted.
		 */
		public boolean isOutside() {
			return pos >= LEFTOF;
		}
	}
	
	/**
	 * Temporary nodes get id -1 and do not consume nextId. recalc dereferences style, so doRecalc
	 * needs a non-null style.
	 */
	public Node(NodeStyle style, boolean tmp, boolean doRecalc) {
		this.style = style;
		y = x = 0;
		bw = bh = 10;
		px = py = 0;
		rot = 0;
		text = new BlockText();
		if(style != null) text.wrapping = style.defaultWrap;
		bbox = new RectF();
		anchor = null;
		img = null;
		tAnch = new TextAnchor();
		if(tmp) id = -1;
		else id = nextId++;
		if(doRecalc) recalc(true, false);
	}
	
	public Node() { this(null, false, false); }
	public Node(boolean tmp) { this(null, tmp, false); text.wrapping = false; }
	/**
	 * Recalculates only when a style is given.
	 */
	public Node(NodeStyle style) { this(style, false, style != null); }
	
	public boolean isVisible() {
		return dep == null || dep.visible;
	}
	
	/**
	 * Climbs dep.parent links until it reaches a node that is visible or has no dependency, and
	 * returns that node.
	 */
	public Node visibleConnection() {
		if(dep == null || dep.visible) return this;
		else {
			Node out = dep.parent;
			while(out.dep != null && !out.dep.visible) out = out.dep.parent;
			return out;
		}
	}
	
	protected final void calcTextAnchor() {
		aMult = tAnch.calculate(text, bbox, style, tRot);
	}
	
	private static float[] tmpTermPt = {0,0};
	
	private static RectF extremaRect = new RectF();
	
	/**
	 * Grows the screen rectangle outward by the scaled border width plus the theme padding. It
	 * clears the paint's path effect after drawing.
	 */
	public void drawSelect(DiagramView.DrawContext draw, Paint paint) {
		if(RectF.intersects(bbox, draw.viewXform.view)) {
			tmpRect = draw.viewXform.transformed(bbox);
			float offs = -(style.borderWidth*draw.scale() + DiagramView.theme.SELECT_PADDING);
			tmpRect.inset(offs, offs);
			draw.canvas.drawRect(tmpRect, paint);
			paint.setPathEffect(null);
		}
	}

	public void drawOutline(DiagramView.DrawContext draw, float offset, Paint paint) {
		if(RectF.intersects(bbox, draw.viewXform.view)) {
			draw.viewXform.transform(tmpRect, bbox);
			tmpRect.inset(-offset, -offset);
			draw.canvas.drawRect(tmpRect, paint);
		}
	}
	
	public void moveBy(float dx, float dy) { 
		move(x + dx, y + dy);
	}
	
	/**
	 * Only recalculates the bbox; text layout and the shape coordinate cache are not rebuilt
	 * because txt is false.
	 */
	public void move(float x, float y) {
		this.x = x;
		this.y = y;
		recalc(false, false);
	}
	

	public final void setText(String txt) {
		text.set(txt);
		recalc(true, style.fixedAspect);
	}
	
	public final void setStyle(NodeStyle style) {
		this.style = style;
		recalc(true, style.fixedAspect);
	}
	
	/**
	 * Derived from rot directly, so the result does not depend on whether the style rotates text.
	 */
	public boolean isVertical() {
		int tRot = getRot(rot);
		return tRot == -1 || tRot == 1;
	}
	
	/**
	 * With text included, the result is a static rectangle shared by all nodes, so copy it before
	 * calling again. Without text it is the live bbox.
	 */
	public RectF getExtrema(boolean includeText) {
		if(includeText && text.text.length() > 0) {
			getTextBox(extremaRect);
			extremaRect.union(bbox);
			return extremaRect;
		}
		return bbox;
	}
	
	public void getTextBox(RectF out) {
		
    	// Starts from the bbox centre plus the anchor offset, then shifts by aMult times the text
    	// width to apply the alignment.
    	float cx = tAnch.x + bbox.centerX(), cy = tAnch.y + bbox.centerY();
    	cx += aMult*text.width;
    	text.getBox(out, cx, cy, 1);
    	// For quarter turns of rotating text, turns the box by 90 or 270 degrees about the node
    	// centre.
    	if(style.txtRotate && tRot != 0 && tRot != 2) {
    		float angle = (tRot < 0 ? (float)(3 * Math.PI / 2) : (float)(Math.PI / 2));
    		if (angle > 0.001) {
    			float degrees = 180 * angle / (float)Math.PI;
    			Matrix matrix = new Matrix();
    			matrix.setRotate(degrees, x, y);
    			matrix.mapRect(out);
    		}
    	}
	}
	
	public float getAspect() {
		return img != null ? img.aspect() : style.getAspect();		
	}
	
	public void recalc(boolean txt, boolean aspect) {
		// tRot must be set first, because the wrap width, the size swap and the anchor below all
		// depend on it.
		tRot = style.txtRotate ? getRot(rot) : 0;
		if(txt) {
			text.fontId = style.fontId;
			Paint textPaint = style.getPaint(NodeStyle.Mode.TEXT, 1);
			float bbwidth = 0;
			if(text.wrapping) {
				// The wrap width is twice the half-extent across the text direction, or the
				// previous bbox size when no half-extent is set, minus both paddings. For example,
				// px 60 and padding 5 give 110.
				bbwidth = (tRot != -1 && tRot != 1 ? (px > 1 ? (px*2) : bbox.width()) : (py > 1 ? (py*2) : bbox.height())) - style.padding*2;
			}
			text.calculate(textPaint, style.padding, bbwidth);
		}
		if(style.defaultSize == null) {
			bw = text.width + style.padding*2;
			bh = text.height + style.padding*2;
		} else {
			bw = style.defaultSize[0];
			bh = style.defaultSize[1];
		}
		
		// Under a half turn the style anchor is mirrored so the text keeps its place on screen.
		tAnch.pos = style.txtRotate && tRot == 2 ? getRotAnchor(style.anchor, 2) : style.anchor;
		
		if(tRot == -1 || tRot == 1) {
			float temp = bh;
			bh = bw;
			bw = temp;
		}
		
		// Grows the smaller half-extent to match the style aspect. For example, px 40, py 10 and
		// aspect 2 give a current aspect of 4, which is above 2, so py becomes 20. The aspect is
		// inverted for quarter turns.
		if(aspect && style.fixedAspect) {
			float currAspect = px / py, styleAspect = style.getAspect();
			if(tRot == -1 || tRot == 1) styleAspect = 1/styleAspect;
			
			if(currAspect > styleAspect)
				py = px / styleAspect;
			else
				px = py * styleAspect;
		}
			
		// Half-extents below 1 fall back to the natural size centred on x/y. For height, a small
		// py is still added to each side.
		if(px < 1) {
			bbox.left = x - bw/2;
			bbox.right = bbox.left + bw;
		} else {
			bbox.left = x - px;
			bbox.right = bbox.left + px*2;
		}
		if(py < 1) {
			bbox.top = y - bh/2 - py;
			bbox.bottom = bbox.top + bh + py*2;
		} else {
			bbox.top = y - py;
			bbox.bottom = bbox.top + py*2;
		}
		// The anchor and the shape cache are computed here because they need the final bbox.
		if(txt) {
			calcTextAnchor();
			coordCache = style.getShape().updateCache(this, coordCache);
		}
		if(text.hlineCache != null) {
			buildLineCache();
		} else lineCache = null;
	}
	
    /**
     * Builds segments of four floats (x0,y0,x1,y1) for each text line strictly inside the bbox,
     * with ends projected onto the shape outline. The first pass counts the lines so the array can
     * be reused when its length already matches; the second pass fills it.
     */
    protected void buildLineCache() {
    	NodeShape shape = style.getShape();
    	int numHlines = 0;
    	int curr = 0;
    	// For rotated text the lines run vertically. Their x position comes from the line offset
    	// multiplied by -tRot about centerX, and the ends are projected from the top and bottom.
    	if(DiagramView.performance.ROT_TEXT && style.txtRotate && (tRot == -1 || tRot == 1)) {
    		for(int hline = 0; hline < text.hlineCache.length; hline++) {
    			float ypos = bbox.centerX() - tRot * (tAnch.y + text.hlineCache[hline]);
    			if (!(ypos <= bbox.left) && !(ypos >= bbox.right)) numHlines++;
    		}
    		// No line falls inside the box, so the cache is cleared and drawing skips the lines.
    		if(numHlines < 1) {
    			lineCache = null;
    			return;
    		}
    		
    		if(lineCache == null || lineCache.length != numHlines*4)
    	    	lineCache = new float[numHlines*4];
    		
    		for(int hline = 0; hline < text.hlineCache.length; hline++) {
    			float ypos = bbox.centerX() - tRot * (tAnch.y + text.hlineCache[hline]);
    			if (!(ypos <= bbox.left) && !(ypos >= bbox.right)) {
    				tmpPt[0] = ypos;
    				tmpPt[1] = bbox.top;
    				shape.projectAxis(tmpPt, this, true);
    				lineCache[curr*4 + 0] = ypos;
    				lineCache[curr*4 + 1] = tmpPt[1];
    				tmpPt[0] = ypos;
    				tmpPt[1] = bbox.bottom;
    				shape.projectAxis(tmpPt, this, true);
    				lineCache[curr*4 + 2] = ypos;
    				lineCache[curr*4 + 3] = tmpPt[1];
    				curr++;
    			}
    		}
    	} else {

    		// For horizontal text, the line y is centerY plus the anchor offset plus the line
    		// offset, and the ends are projected from the left and right edges.
    		for(int hline = 0; hline < text.hlineCache.length; hline++) {
    			float ypos = bbox.centerY() + (tAnch.y + text.hlineCache[hline]);
    			if (!(ypos <= bbox.top) && !(ypos >= bbox.bottom)) numHlines++;
    		}
    		
    		if(numHlines < 1) lineCache = null;
    		else {
    			if(lineCache == null || lineCache.length != numHlines*4)
    				lineCache = new float[numHlines*4];
    			for(int hline = 0; hline < text.hlineCache.length; hline++) {
    				float ypos = bbox.centerY() + (tAnch.y + text.hlineCache[hline]);
    				if (!(ypos <= bbox.top) && !(ypos >= bbox.bottom)) {
    					tmpPt[0] = bbox.left;
    					tmpPt[1] = ypos;
    					shape.projectAxis(tmpPt, this, false);
    					lineCache[curr*4 + 0] = tmpPt[0];
    					lineCache[curr*4 + 1] = ypos;
    					tmpPt[0] = bbox.right;
    					tmpPt[1] = ypos;
    					shape.projectAxis(tmpPt, this, false);
    					lineCache[curr*4 + 2] = tmpPt[0];
    					lineCache[curr*4 + 3] = ypos;
    					curr++;
    				}
    			}
    		}
    	}
	}
    
	
	/**
	 * A dist below 0.2 tests the exact bbox. Otherwise the bbox is grown by dist on each side.
	 * Text anchored outside the box also counts as a hit.
	 */
	public boolean contains(float x, float y, float dist) {
		boolean out;
		if(dist < 0.2f) out = bbox.contains(x, y);
		else {
			RectF inset = new RectF(bbox);
			inset.inset(-dist, -dist);
			out = inset.contains(x, y);
		}
		if(!out && tAnch.isOutside() && text.text.length() > 0) {
			getTextBox(tmpContainRect);
			out = tmpContainRect.contains(x, y);
		}
		return out;
	}
	
	
	private static RectF tmpContainRect = new RectF();
	
	public final boolean contains(float[] p, float dist) {
		return contains(p[0], p[1], dist);		
	}
		
	protected static float[] tmpPt = new float[]{0,0};
	
	/**
	 * Uses the direction from the centre to (dx,dy), or the angle given by shift when its
	 * magnitude is at least PI. The shape's radial point is scaled by offs and moved to the node
	 * centre.
	 */
	public void getOffset(float[] out, float dx, float dy, float offs, float shift) {
		float tx = dx - x;
		float ty = dy - y;
		if(Math.abs(shift) >= Math.PI) {
			tx = FloatMath.cos(shift);
			ty = FloatMath.sin(shift);
		}
		style.getShape().offsetRadialPt(out, this, tx, ty);
		out[0] = out[0] * offs + x;
		out[1] = out[1] * offs + y;
	}
	
	public final boolean getTerminalPt(float[] out, int term) {
		return style.getShape().getTerminalPt(out, term, this);
	}
	
	public int numTerminals() {
		return style.getShape().numTerminals();
	}
	
	/**
	 * Terminals are numbered from 1, and 0 means none was found. Squared distances are compared,
	 * so with dist 10 a terminal needs a squared distance below 100 to win.
	 */
	public final int findTerminalAt(float x, float y, float dist) {
		int out;
		int num = numTerminals();
		if(num < 1) out = 0;
		else {
			out = 0;
			float tdist, closestDist = dist * dist;
			for(int term = 1; term < num + 1; term++) {
				getTerminalPt(tmpTermPt, term);
				tmpTermPt[0] -= x;
				tmpTermPt[1] -= y;
				tdist = tmpTermPt[0]*tmpTermPt[0] + tmpTermPt[1] * tmpTermPt[1];
				if(tdist < closestDist) {
					closestDist = tdist;
					out = term;
				}
			}
		}
		
		return out;
	}
	
	public final boolean canRotate() {
		return style.getShape().canRotate()
			|| style.txtRotate;
	}

	/**
	 * With symmetric resizing one SYM corner point is added; otherwise four corner points are
	 * added.
	 */
	public void getControlPoints(ArrayList<ControlPoint> ctlPts, Diagram d, Selection s) {
		if(DiagramView.settings.SYM_NODE_RESIZE) {
			ctlPts.add(new NCornerPoint(this,NCornerPoint.SYM));
		} else {
			for(int i = 0; i < 4; i++)
				ctlPts.add(new NCornerPoint(this,i));
			// This sets the global flag, so later calls produce the single SYM point.
			DiagramView.settings.SYM_NODE_RESIZE = true;
		}
		if(DiagramView.settings.SHOW_MOVE_HANDLE)
			ctlPts.add(new NMoveHandle(this, d, s));
	}

}
