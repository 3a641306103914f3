/*
 * Draws a box node whose only border is one line along a side picked by rotation, with the box's
 * fill and image beneath it. The two ends of that line serve as the node's terminals. draw,
 * renderSvg and getTerminalPt each derive the same quarter-turn index from rot, so they agree on
 * which side is used.
 */
package com.calbenix.nodecore.node.basics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.io.SvgExport;
import com.calbenix.nodecore.node.Fill;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.node.NodeStyle;
import com.calbenix.nodecore.utils.SvgPath;
import com.calbenix.nodecore.utils.XmlOutput;

public class Underline extends Rectangle {

	@Override
	public void renderSvg(final SvgExport.SvgWriter out, final Node n, final SvgExport exp) {
		final float
				r = Math.min(n.style.round,Math.min(n.bbox.width()/2.0f,n.bbox.height()/2.0f));
		SvgPath spth = new SvgPath(exp);
		spth.rewind();
		spth.setRound(r);
		spth.addRect(n.bbox.left,n.bbox.top,n.bbox.right,n.bbox.bottom, Path.Direction.CW);
		renderPathSvg(out,n,spth,2,exp);

		float a,b, c,d;
		// Quarter-turn index: rot 1.6 rad gives 1.6/1.571≈1.02, which rounds to 1 and selects the
		// right side; indices 0 and 2 both select the bottom side.
		final int rid = (int) Math.round(n.rot / (Math.PI/2.0f)) % 4;
		if(rid == 1){
			a = n.bbox.right; b = n.bbox.top;
			c = n.bbox.right; d = n.bbox.bottom;
		} else if(rid == 3){
			a = n.bbox.left; b = n.bbox.top;
			c = n.bbox.left; d = n.bbox.bottom;
		} else {
			a = n.bbox.left; b = n.bbox.bottom;
			c = n.bbox.right; d = n.bbox.bottom;
		}

		// The line is written after the rectangle, so in the SVG it lies on top of the fill.
		final XmlOutput.Attrs svgStyle = exp.getTagStyle(n.style,1,null);
		out.startTag("line").attr("x1",exp.x(a)).attr("y1",exp.y(b))
				.attr("x2",exp.x(c)).attr("y2",exp.y(d))
				.append(svgStyle)
				.endTag();
	}

	@Override
	public void draw(final DiagramView.DrawContext draw, final RectF bbox, final Node n){
		final Canvas canvas = draw.canvas;
		final float scale = draw.scale();

		final float r = Math.min(n.style.round*scale,Math.min(bbox.width()/2.0f,bbox.height()/2.0f));
		final RectF tbox = bbox;
		// PATH_EFFECT selects rounded fills with radius r; otherwise plain rectangles are filled
		// and the rounding is ignored.
		if(DiagramView.performance.PATH_EFFECT){
			if(n.style.bgFill.isVisible() && DiagramView.performance.DRAW_FILL)
				n.style.bgFill.fillRoundRect(canvas, tbox, r, r, n.style.getPaint(NodeStyle.Mode.BG, scale));
			if(n.img != null && DiagramView.performance.DRAW_IMAGE)
				Fill.fillRoundRectImg(canvas, n.img, tbox, r, r);
		} else {
			if(n.style.bgFill.isVisible() && DiagramView.performance.DRAW_FILL)
				n.style.bgFill.fillRect(canvas, tbox, n.style.getPaint(NodeStyle.Mode.BG, scale));
			if(n.img != null && DiagramView.performance.DRAW_IMAGE)
				Fill.fillRectImg(canvas, n.img, tbox);
		}
		// The side line is also drawn for width zero; only a negative width skips it.
		if(n.style.borderWidth >= 0f){
			Paint p = n.style.getPaint(NodeStyle.Mode.BORDER,scale);
			final int rid = (int) Math.round(n.rot / (Math.PI/2.0f)) % 4;
			if(rid == 1)
				canvas.drawLine(bbox.right,bbox.top,bbox.right,bbox.bottom,p);
			else if(rid == 3)
				canvas.drawLine(bbox.left,bbox.top,bbox.left,bbox.bottom,p);
			else
				canvas.drawLine(bbox.left,bbox.bottom,bbox.right,bbox.bottom,p);
		}
	}

	@Override
	public boolean getTerminalPt(final float[] out, int id, final Node n){
		// Ids above 2 are rejected; id 1 gives one end of the side and every other accepted id
		// gives the other end.
		if(id > 2) return false;
		final int rid = (int) Math.round(n.rot / (Math.PI/2.0f)) % 4;
		switch(rid){
			case 0: out[0] = id == 1 ? n.bbox.left : n.bbox.right; out[1] = n.bbox.bottom; break;
			case 1: out[1] = id == 1 ? n.bbox.bottom : n.bbox.top; out[0] = n.bbox.right; break;
			// For index 2 the bottom side's ends are swapped relative to index 0, so terminal 1 is
			// at the right.
			case 2: out[0] = id == 1 ? n.bbox.right : n.bbox.left; out[1] = n.bbox.bottom; break;
			case 3: out[1] = id == 1 ? n.bbox.top : n.bbox.bottom; out[0] = n.bbox.left; break;
		}

		return true;
	}

	@Override
	public int numTerminals(){
		return 2;
	}

	@Override public String getName(){ return "Underline"; }
} //Underline
