/*
 * Draws a node as an axis-aligned rectangle on a canvas and as SVG, with corners rounded by the
 * style radius capped at half the shorter side. It also answers geometry queries against the
 * node's bbox: a face normal, snapping to an edge, clamping a centre-relative point onto the
 * outline, and where a ray from the centre leaves the box.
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
import com.calbenix.nodecore.node.NodeShape;
import com.calbenix.nodecore.node.NodeStyle;
import com.calbenix.nodecore.utils.SvgPath;

public class Rectangle extends NodeShape {

	@Override
	public void renderSvg(SvgExport.SvgWriter out, Node n, SvgExport exp) {
		// With round 20 on a 30x100 box, r becomes 15, so opposite corner arcs meet but never
		// overlap.
		float r = Math.min(n.style.round, Math.min(n.bbox.width()/2, n.bbox.height()/2));
		SvgPath spth = new SvgPath(exp);
		spth.rewind();
		spth.setRound(r);
		spth.addRect(n.bbox.left, n.bbox.top, n.bbox.right, n.bbox.bottom, Path.Direction.CW);
		renderPathSvg(out, n, spth, 0, exp);
	}

    @Override
    public void draw(DiagramView.DrawContext draw, RectF bbox, Node n) {
        Canvas cg = draw.canvas;
        float scale = draw.scale();
        float r = Math.min(n.style.round*scale, Math.min(bbox.width() / 2, bbox.height() / 2));
        // Corners are rounded only when the PATH_EFFECT flag is on and a radius is set; otherwise
        // square corners are drawn even if round is positive.
        if (DiagramView.performance.PATH_EFFECT && n.style.round>0){
            if (n.style.bgFill.isVisible() && DiagramView.performance.DRAW_FILL){
	            n.style.bgFill.fillRoundRect(cg, bbox, r, r, n.style.getPaint(NodeStyle.Mode.BG, scale));
			}
            if (n.img != null && DiagramView.performance.DRAW_IMAGE){
                Fill.fillRoundRectImg(cg, n.img, bbox, r, r);
            }
            if (n.style.borderWidth >= 0.0f){
                Paint p = n.style.getPaint(NodeStyle.Mode.BORDER, scale);
                cg.drawRoundRect(bbox, r, r, p);
            }
        }else{
	        if (n.style.bgFill.isVisible() && DiagramView.performance.DRAW_FILL){
		        n.style.bgFill.fillRect(cg, bbox, n.style.getPaint(NodeStyle.Mode.BG, scale));
            }
            if (n.img != null && DiagramView.performance.DRAW_IMAGE){
                Fill.fillRectImg(cg, n.img, bbox);
            }
            if (n.style.borderWidth >= 0.0f){
                Paint p = n.style.getPaint(NodeStyle.Mode.BORDER, scale);
                cg.drawRect(bbox, p);
            }
        }
    }

	@Override
	public boolean canRound(){
		return true;
	}

	@Override
    public float[] getNormal(Node n, float cx, float cy, float dx, float dy) {
		// The offset from the centre is divided by the box size, so the larger fraction picks the
		// face: a 100x50 box and a point 40 right and 10 below the centre give fx 0.4 and fy 0.2,
		// so the result is {0.8, 0}.
		float fx = (cx - n.bbox.centerX()) / n.bbox.width();
		float fy = (cy - n.bbox.centerY()) / n.bbox.height();
		if (Math.abs(fx) > Math.abs(fy)) {
			return new float[]{fx * 2, 0};
		} else {
			return new float[]{0, fy * 2};
		}
    }

    @Override
    public void projectAxis(float[] pt, Node n, boolean vertical) {
		if (vertical){
			if (pt[1] > n.y){
				pt[1] = n.bbox.bottom;
			}else{
				pt[1] = n.bbox.top;
			}
		}else{
			if (pt[0] > n.x){
				pt[0] = n.bbox.right;
			}else{
				pt[0] = n.bbox.left;
			}
		}
	}

    @Override
    public void perimeterPt(float[] pt, Node n){
		float w = n.bbox.width(), h = n.bbox.height();
		// Each divisor is widened by how far the other coordinate lies beyond its half-size, then
		// the ratios are clamped: a 100x50 box and pt (80, 10) give tx 1.6, clamped to 1, and ty
		// 10/55, so pt becomes (50, about 4.5).
		float rx = Math.max(Math.abs(pt[1]) - h / 2, 0);
		float ry = Math.max(Math.abs(pt[0]) - w / 2, 0);

		float tx = pt[0] / (w/2 + rx);
		float ty = pt[1] / (h/2 + ry);

		if (tx > 1){
			tx = 1;
		}else if (tx < -1){
			tx = -1;
		}

		if (ty > 1){
			ty = 1;
		}else if (ty < -1){
			ty = -1;
		}

		pt[0] = tx * w / 2;
		pt[1] = ty * h / 2;
	}

	@Override
	public void offsetRadialPt(float[] pt, Node node, float dX, float dY) {
		float nw = node.bbox.width()/2;
		float nh = node.bbox.height()/2;

		// Keeps the slope division finite, which also gives such rays a positive y sign.
		if (dY < 0.00001f && dY > -0.00001f){
			dY = 0.00001f;
		}

		float laspect = Math.abs(dX / dY);
		float naspect = nw / nh;
		float xsign = dX > 0 ? 1 : -1;
		float ysign = dY > 0 ? 1 : -1;

		// The ray's slope against the box aspect picks its exit side: a 100x50 box and direction
		// (30, 10) give slope 3 above aspect 2, so pt becomes (50, about 16.7).
		if (laspect > naspect){
			pt[0] = nw * xsign;
			pt[1] = nw/laspect * ysign;
		}else{
			pt[0] = nh * laspect * xsign;
			pt[1] = nh * ysign;
		}
	}

	@Override
	public String getName() {
		return "Rectangle";
	}
}
