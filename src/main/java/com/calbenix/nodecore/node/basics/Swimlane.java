/*
 * Draws a lane as a rectangle split by a divider into a text band filled with bgFill and a body
 * filled with childBgFill, both on the canvas and in SVG. updateCache stores six corner points as
 * bbox fractions in node.coordCache, and draw and renderSvg read these back, so the cache must be
 * filled first. When type() is not 2, anchor is 8 or the text is outside, every method falls back
 * to plain Rectangle behaviour or returns the cache unchanged. childBoundsInset reserves the same
 * band so that children stay clear of it.
 */
package com.calbenix.nodecore.node.basics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.calbenix.nodecore.BlockText;
import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.io.SvgExport;
import com.calbenix.nodecore.node.FrameNode;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.node.NodeStyle;
import com.calbenix.nodecore.utils.SvgPath;
import com.calbenix.nodecore.utils.XmlOutput;

public class Swimlane extends Rectangle {

	@Override
	public void renderSvg(SvgExport.SvgWriter out, Node n, SvgExport exp) {
		if (n.type() != 2 || n.style.anchor == 8 || n.style.textIsOutside()){
			super.renderSvg(out, n, exp);
			return;
		}
		// The cache holds x,y pairs: 0-3 are the band's outer corners, 4-7 are the divider ends,
		// and 8-11 are the body's outer corners.
		float[] cache = n.coordCache;
		float x = n.bbox.left, y = n.bbox.top, w = n.bbox.width(), h = n.bbox.height();
		float r = Math.min(n.style.round, Math.min(n.bbox.width()/2, n.bbox.height()/2));
		boolean doRound = r >= 0.5f;
		SvgPath spth = new SvgPath(exp);
		spth.setRound(r);

		// Each fraction becomes an absolute coordinate as x + f*w; sort() orders the edges when
		// the band lies to the right or at the bottom.
		tbox.set(cache[0]*w + x, cache[1]*h + y, cache[4]*w + x, cache[5]*h + y);
		tbox.sort();
		if (doRound){
			torder[0] = 0;
			torder[1] = 2;
			torder[2] = 4;
			torder[3] = 6;
			// Index order {0,2,4,6} walks the band and {10,8,6,4} walks the body, so that each
			// shape ends along the divider.
			drawHalfRound(spth, cache, torder, r, x, y, w, h);
			renderPathSvg(out, n, spth, 2, exp, tbox, n.style.bgFill);
		}else{
			spth.rewind();
			spth.addRect(tbox.left, tbox.top, tbox.right, tbox.bottom, Path.Direction.CW);
			renderPathSvg(out, n, spth, 2, exp, tbox, n.style.bgFill);
		}

		tbox.set(cache[8]*w + x, cache[9]*h + y, cache[4]*w + x, cache[5]*h + y);
		tbox.sort();
		if (doRound){
			torder[0] = 10;
			torder[1] = 8;
			torder[2] = 6;
			torder[3] = 4;
			drawHalfRound(spth, cache, torder, r, x, y, w, h);
			renderPathSvg(out, n, spth, 2, exp, "alt", tbox, n.style.childBgFill);
		}else{
			spth.rewind();
			spth.addRect(tbox.left, tbox.top, tbox.right, tbox.bottom, Path.Direction.CW);
			renderPathSvg(out, n, spth, 2, exp, "alt", tbox, n.style.childBgFill);
		}

		if (n.style.borderWidth >= 0.0f){
			// The border rect is written square when the radius is at most 0.5.
			if (r <= 0.5f){
				r = 0;
			}
			XmlOutput.Attrs svgStyle = exp.getTagStyle(n.style, 1, null);
			XmlOutput.Tag rectTag = SvgPath.rectTag(n.bbox.left, n.bbox.top, n.bbox.right, n.bbox.bottom, r, exp);
			out.append(rectTag.add(svgStyle));
			// The divider runs from the point at indices 4-5 to the point at 6-7, drawn with the
			// border style.
			out.startTag("line")
					.attr("x1",exp.x(cache[4]*w + x)).attr("y1", exp.y(cache[5]*h + y))
					.attr("x2", exp.x(cache[6]*w + x)).attr("y2", exp.y(cache[7]*h + y))
					.append(svgStyle).endTag();
		}
	}

	public void drawHalfRound(SvgPath pth, float[] cache, int[] order, float rnd, float x, float y, float w, float h){
		pth.rewind();
		pth.moveToClosed(cache[order[0]]*w + x, cache[order[0]+1]*h + y, false);
		pth.lineTo(cache[order[1]]*w + x, cache[order[1]+1]*h + y);
		pth.lineTo(cache[order[2]]*w + x, cache[order[2]+1]*h + y);
		pth.finishRound();
		pth.lineTo(cache[order[3]]*w + x, cache[order[3]+1]*h + y);
		pth.finishRound();
		pth.close();
	}

	/**
	 * These scratch objects are static and shared by every Swimlane, so calls to draw or renderSvg
	 * must not overlap.
	 */
	static Path path = new Path();
	private static RectF tbox = new RectF();
	private static int[] torder = new int[4];

	@Override
	public void draw(DiagramView.DrawContext draw, RectF bbox, Node n) {
		if (n.type() != 2 || n.style.anchor == 8 || n.style.textIsOutside()){
			super.draw(draw, bbox, n);
			return;
		}
		Canvas cg = draw.canvas;
		float scale = draw.scale();
		float[] cache = n.coordCache;
        float x = bbox.left, y = bbox.top, w = bbox.width(), h = bbox.height();
		float soffsx = 0, soffsy = 0;
		float r = Math.min(n.style.round*scale, Math.min(bbox.width()/2, bbox.height()/2));
		boolean doRound = DiagramView.performance.PATH_EFFECT && r >= 0.5f;
		Paint p;

		if (DiagramView.performance.DRAW_FILL){

			if (doRound){
				//slight extra offset to prevent rounded bg from showing at edge
				soffsx = Math.abs(cache[6] - cache[4]);
				soffsy = Math.abs(cache[7] - cache[5]);
				if (soffsx > soffsy){
					soffsx = (cache[6] - cache[4])/soffsx * 0.1f;
					soffsy = 0;
				}else{
					soffsy = (cache[7] - cache[5])/soffsy * 0.1f;
					soffsx = 0;
				}
			}

			if (n.style.bgFill.isVisible()){
				p = n.style.getPaint(NodeStyle.Mode.BG, scale);
				tbox.set(cache[0]*w + x, cache[1]*h + y, cache[4]*w + x, cache[5]*h + y);
				tbox.sort();
				if (doRound){
					path.rewind();
					path.moveTo(cache[0]*w + x, cache[1]*h + y);
					path.lineTo(cache[2]*w + x, cache[3]*h + y);
					path.lineTo(cache[4]*w + x, cache[5]*h + y);
					path.lineTo(cache[4]*w + x + soffsx, cache[5]*h + y + soffsy);
					path.lineTo(cache[6]*w + x - soffsx, cache[7]*h + y - soffsy);
					path.lineTo(cache[6]*w + x, cache[7]*h + y);
					path.close();
					drawPath(cg, path, tbox, r, p, n.style.bgFill);
				}else{
					n.style.bgFill.fillRect(cg, tbox, p);
				}
			}

			if (n.style.childBgFill.isVisible()){
				p = n.style.getPaint(NodeStyle.Mode.CBG, scale);
				tbox.set(cache[8]*w + x, cache[9]*h + y, cache[4]*w + x, cache[5]*h + y);
				tbox.sort();
				if (doRound){
					path.rewind();
					path.moveTo(cache[10]*w + x, cache[11]*h + y);
					path.lineTo(cache[8]*w + x, cache[9]*h + y);
					path.lineTo(cache[6]*w + x, cache[7]*h + y);
					path.lineTo(cache[6]*w + x - soffsx, cache[7]*h + y - soffsy);
					path.lineTo(cache[4]*w + x + soffsx, cache[5]*h + y + soffsy);
					path.lineTo(cache[4]*w + x, cache[5]*h + y);
					path.close();
					drawPath(cg, path, tbox, r, p, n.style.childBgFill);
				}else{
					n.style.childBgFill.fillRect(cg, tbox, p);
				}
			}
		}
		if (n.style.borderWidth >= 0.0f){
			p = n.style.getPaint(NodeStyle.Mode.BORDER, scale);
			// The border rounds only above 0.5, while the fills round at 0.5 or more.
			if (DiagramView.performance.PATH_EFFECT && r > 0.5f){
				cg.drawRoundRect(bbox, r, r, p);
			}else{
				cg.drawRect(bbox, p);
			}
			cg.drawLine(x + cache[4]*w, y + cache[5]*h, x + cache[6]*w, y + cache[7]*h, p);
		}
	}

	@Override
	public float[] updateCache(Node node, float[] cache) {
		// Returns the given cache untouched, which may be null, so draw and renderSvg take the
		// same fallback.
		if (node.type() != 2 || node.style.anchor == 8 || node.style.textIsOutside()){
			return cache;
		}
		if (cache == null || cache.length < 12){
			cache = new float[12];
		}
		float w = node.bbox.width(), h = node.bbox.height();
		// The cast assumes that any node reaching this point is a FrameNode.
		FrameNode n = (FrameNode) node;
		NodeStyle style = n.style;
		float tw = n.style.txtRotate? n.text.height : n.text.width;

		// Vertical text with anchor 2, 3 or 4 gives tPos 3 and other vertical anchors give 7;
		// horizontal text with anchor 0, 1 or 2 gives tPos 1 and the rest give 5.
		int tPos = 0;
		if (style.anchor != 8 && !style.textIsOutside()) {
			if (n.txtvertical) {
				if (style.anchor == 3 || style.anchor == 4 || style.anchor == 2) {
					tPos = 3;
				} else {
					tPos = 7;
				}
			} else {
				if (style.anchor == 1 || style.anchor == 2 || style.anchor == 0) {
					tPos = 1;
				} else {
					tPos = 5;
				}
			}
		}
		// Rotated text moves the band position by the node's rotation, taken negated.
		if (style.txtRotate){
			tPos = Node.getRotAnchor(tPos, -Node.getRot(node.rot));
		}

		if (style.anchor == 8 || style.textIsOutside()) {
			return cache;
		} else if (tPos == 3) {
			cache[0] = 0;
			cache[2] = 1;
			cache[3] = 0;
			cache[1] = 0;
			cache[4] = 1;
			cache[6] = 0;
			cache[5] = cache[7] = (n.text.height + style.padding * 2) / h;
			cache[8] = 0;
			cache[10] = 1;
			cache[11] = 1;
			cache[9] = 1;
		} else if (tPos == 7){
			cache[8] = 0;
			cache[10] = 1;
			cache[11] = 0;
			cache[9] = 0;
			cache[4] = 1;
			cache[6] = 0;
			cache[5] = cache[7] = 1 - (n.text.height + style.padding * 2) / h;
			cache[0] = 0;
			cache[2] = 1;
			cache[3] = 1;
			cache[1] = 1;
		} else if (tPos == 1) {
			cache[2] = 0;
			cache[0] = 0;
			cache[1] = 1;
			cache[3] = 0;
			cache[4] = cache[6] = (style.padding * 2 + tw) / w;
			cache[5] = 0;
			cache[7] = 1;
			cache[10] = 1;
			cache[8] = 1;
			cache[9] = 1;
			cache[11] = 0;
		} else {
			cache[10] = 0;
			cache[8] = 0;
			cache[9] = 1;
			cache[11] = 0;
			cache[4] = cache[6] = 1 - (style.padding * 2 + tw) / w;
			cache[5] = 0;
			cache[7] = 1;
			cache[2] = 1;
			cache[0] = 1;
			cache[1] = 1;
			cache[3] = 0;
		}
		return cache;
	}

	@Override
	public boolean isFrameOnly(){
		return true;
	}

	@Override
	public RectF childBoundsInset(FrameNode n) {
		NodeStyle style = n.style;
		BlockText text = n.text;
		// The RectF holds four inset amounts, not coordinates: childPadding 4, padding 5 and text
		// width 30 with anchor 1 give left = 4 + 10 + 30 = 44.
		RectF out = new RectF(n.style.childPadding, n.style.childPadding, n.style.childPadding, n.style.childPadding);
		int ta = style.anchor;
		if (ta != 8 && !style.textIsOutside()){
			if (n.txtvertical){
				if (ta == 3 || ta == 4 || ta == 2){
					out.top += text.height + style.padding * 2;
				}else{
					out.bottom += text.height + style.padding * 2;
				}
			}else {
				float tw = n.style.txtRotate ? text.height : text.width;
				if (ta == 1 || ta == 2 || ta == 0) {
					out.left += style.padding * 2 + tw;
				} else {
					out.right += style.padding * 2 + tw;
				}
			}
		}
		return out;
	}

	@Override
	public String getName() {
		return "Swimlane";
	}
}
