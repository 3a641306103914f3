/*
 * Draws a frame node whose label sits in a tab on one side of the body, both on an Android canvas
 * and as SVG. updateCache computes eight corner points as fractions of the node's bounding box:
 * four for the tab and four for the body. draw and renderSvg scale those points to the box, read
 * from n.coordCache, so that array must already hold updateCache's result for the current size,
 * text and style. childBoundsInset reserves the tab's thickness so children are laid out beside
 * the tab rather than under it. A node that is not of type 2, has anchor 8, or has its text
 * outside gets the inherited Rectangle behaviour in every override except isFrameOnly and getName.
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

/**
 * Point k of the cache is stored at indices 2k (x) and 2k+1 (y). p0 and p3 are the tab's corners
 * against the body, and p1 and p2 are its outer corners. p4 and p5 are the body's corners on the
 * tab side, p4 on p0's side and p5 on p3's side, and p6 and p7 are the body's far corners.
 */
public class TabFrame extends Rectangle {

    /**
     * Scratch path shared by every instance and every draw call; each use rewinds it before adding
     * points.
     */
    static Path path = new Path();

    /**
     * Scratch bounds shared by draw and renderSvg; each use overwrites it with set() before
     * reading it.
     */
    private static RectF tbox = new RectF();
    /**
     * Endpoints x1, y1, x2, y2 of the SVG separator line between tab and body.
     */
    private static float[] lncoords = new float[4];

    @Override
    public void renderSvg(SvgExport.SvgWriter out, Node n, SvgExport exp) {
        // Same test as in updateCache, so the cache holds tab points exactly when this branch
        // reads them.
        if (n.type() == 2 && n.style.anchor != 8 && !n.style.textIsOutside()) {
            float[] cache = n.coordCache;
            float x = n.bbox.left;
            float y = n.bbox.top;
            float w = n.bbox.width();
            float h = n.bbox.height();
            // The radius is capped at half the smaller side, in unscaled node units; draw caps it
            // at a quarter instead.
            float r = Math.min(n.style.round, Math.min(n.bbox.width() / 2, n.bbox.height() / 2));

            boolean doRound = (r >= 0.5f);
            SvgPath spth = new SvgPath(exp);
            spth.setRound(r);

            // The tab's bounds run from p0 to p2. sort() is needed because the points can be
            // reversed: for a bottom tab with anchor 0, cache[0] is relTw while cache[4] is 0, so
            // left would exceed right.
            tbox.set(cache[0] * w + x, cache[1] * h + y, cache[4] * w + x, cache[5] * h + y);
            tbox.sort();

            if (doRound) {
                spth.rewind();
                spth.moveToClosed(cache[0] * w + x, cache[1] * h + y, false);
                spth.lineTo(cache[2] * w + x, cache[3] * h + y);
                spth.lineTo(cache[4] * w + x, cache[5] * h + y);
                spth.lineTo(cache[6] * w + x, cache[7] * h + y);
                // After p3 the tab outline runs 99.9% of the way toward p5 along the body edge,
                // then back near p4 and on to p0. These points are collinear with p3 and p0, so
                // the rounded path gets no curve at the tab's inner corners, only at its outer
                // ones.
                float roundDistx = (cache[10] - cache[6]) * 0.999f;
                float roundDisty = (cache[11] - cache[7]) * 0.999f;
                // If the tab ends flush with the body edge, p3 equals p5 and the offset is zero.
                // The step then moves 0.1 times the normalized edge length, divided by w or h: for
                // a top tab, 0.1/w becomes 0.1 units once multiplied by w.
                if (Math.abs(roundDistx + roundDisty) < 0.0001f) {
                    roundDistx = (cache[10] - cache[8]) * 0.1f / w;
                    roundDisty = (cache[11] - cache[9]) * 0.1f / h;
                }
                spth.lineTo((cache[6] + roundDistx) * w + x, (cache[7] + roundDisty) * h + y);
                // Same extension from the p0 end, toward p4.
                roundDistx = (cache[8] - cache[0]) * 0.999f;
                roundDisty = (cache[9] - cache[1]) * 0.999f;
                if (Math.abs(roundDistx + roundDisty) < 0.0001f) {
                    roundDistx = (cache[8] - cache[10]) * 0.1f / w;
                    roundDisty = (cache[9] - cache[11]) * 0.1f / h;
                }
                spth.lineTo((cache[0] + roundDistx) * w + x, (cache[1] + roundDisty) * h + y);
                spth.close();
                // The tab is filled with bgFill, and tbox is passed as the fill's bounds.
                renderPathSvg(out, n, spth, 2, exp, tbox, n.style.bgFill);
            } else {
                spth.rewind();
                // Without rounding, the tab is exactly the axis-aligned rectangle tbox.
                spth.addRect(tbox.left, tbox.top, tbox.right, tbox.bottom, Path.Direction.CW);
                renderPathSvg(out, n, spth, 2, exp, tbox, n.style.bgFill);
            }

            // The body's bounds run from p4 to p6, and are sorted for the same reason as the
            // tab's.
            tbox.set(cache[8] * w + x, cache[9] * h + y, cache[12] * w + x, cache[13] * h + y);
            tbox.sort();

            if (doRound) {
                spth.rewind();
                spth.moveToClosed(cache[10] * w + x, cache[11] * h + y, false);
                spth.lineTo(cache[12] * w + x, cache[13] * h + y);
                spth.lineTo(cache[14] * w + x, cache[15] * h + y);
                spth.lineTo(cache[8] * w + x, cache[9] * h + y);
                // The body path mirrors the tab path: from p4 it extends almost to p0 and from p5
                // almost to p3, so the body's tab-side corners stay sharp.
                float roundDistx = (cache[0] - cache[8]) * 0.999f;
                float roundDisty = (cache[1] - cache[9]) * 0.999f;
                // Example: a top tab with anchor 2 has p0 equal to p4 at (0, relTh). The offset is
                // zero, and the fallback steps 0.1 units right along the body edge.
                if (Math.abs(roundDistx + roundDisty) < 0.0001f) {
                    roundDistx = (cache[10] - cache[8]) * 0.1f / w;
                    roundDisty = (cache[11] - cache[9]) * 0.1f / h;
                }
                spth.lineTo((cache[8] + roundDistx) * w + x, (cache[9] + roundDisty) * h + y);
                roundDistx = (cache[6] - cache[10]) * 0.999f;
                roundDisty = (cache[7] - cache[11]) * 0.999f;
                if (Math.abs(roundDistx + roundDisty) < 0.0001f) {
                    roundDistx = (cache[8] - cache[10]) * 0.1f / w;
                    roundDisty = (cache[9] - cache[11]) * 0.1f / h;
                }
                spth.lineTo((cache[10] + roundDistx) * w + x, (cache[11] + roundDisty) * h + y);
                spth.close();
                // The body uses childBgFill and passes the extra "alt" argument, while the tab
                // uses bgFill.
                renderPathSvg(out, n, spth, 2, exp, "alt", tbox, n.style.childBgFill);
            } else {
                spth.rewind();
                spth.addRect(tbox.left, tbox.top, tbox.right, tbox.bottom, Path.Direction.CW);
                renderPathSvg(out, n, spth, 2, exp, "alt", tbox, n.style.childBgFill);
            }

            // A negative borderWidth suppresses both the outline and the separator line.
            if (n.style.borderWidth >= 0) {
                if (r <= 0.5f) r = 0;
                spth.rewind();
                // The outline visits all eight points in order (p0 to p3, then p5, p6, p7, p4).
                // The stretches p3 to p5 and p4 to p0 lie on the body edge, so no outline edge
                // crosses the tab's inner side; the separator line below draws that side.
                spth.moveToClosed(cache[0] * w + x, cache[1] * h + y, false);
                spth.lineTo(cache[2] * w + x, cache[3] * h + y);
                spth.lineTo(cache[4] * w + x, cache[5] * h + y);
                spth.lineTo(cache[6] * w + x, cache[7] * h + y);
                spth.lineTo(cache[10] * w + x, cache[11] * h + y);
                spth.lineTo(cache[12] * w + x, cache[13] * h + y);
                spth.lineTo(cache[14] * w + x, cache[15] * h + y);
                spth.lineTo(cache[8] * w + x, cache[9] * h + y);
                spth.close();
                renderPathSvg(out, n, spth, 1, exp);
                if (doRound) {
                    // Each end of the separator is moved toward its body corner by half the gap,
                    // but by at most r. This is where the rounded outline leaves the body edge.
                    // Example: with the tab at x 0.6–1 of w=200 and r=8, the gap toward p4 is -120
                    // px, clamped to -8. A tab flush with the edge gives 0.
                    float roundDistx = (cache[8] - cache[0]) * 0.5f * w;
                    if (roundDistx >= 0) roundDistx = Math.min(r, roundDistx); else roundDistx = Math.max(-r, roundDistx);
                    float roundDisty = (cache[9] - cache[1]) * 0.5f * h;
                    if (roundDisty >= 0) roundDisty = Math.min(r, roundDisty); else roundDisty = Math.max(-r, roundDisty);
                    float roundDistx2 = (cache[10] - cache[6]) * 0.5f * w;
                    if (roundDistx2 >= 0) roundDistx2 = Math.min(r, roundDistx2); else roundDistx2 = Math.max(-r, roundDistx2);
                    float roundDisty2 = (cache[11] - cache[7]) * 0.5f * h;
                    if (roundDisty2 >= 0) roundDisty2 = Math.min(r, roundDisty2); else roundDisty2 = Math.max(-r, roundDisty2);
                    lncoords[0] = cache[0] * w + x + roundDistx;
                    lncoords[1] = cache[1] * h + y + roundDisty;
                    lncoords[2] =  cache[6] * w + x + roundDistx2;
                    lncoords[3] =  cache[7] * h + y + roundDisty2;
                } else {
                    // Without rounding, the separator runs exactly from p0 to p3.
                    lncoords[0] = cache[0] * w + x;
                    lncoords[1] = cache[1] * h + y;
                    lncoords[2] = cache[6] * w + x;
                    lncoords[3] = cache[7] * h + y;
                }
                // Mode 1 is also the mode passed to renderPathSvg for the outline, so the line is
                // styled like the outline.
                XmlOutput.Attrs svgStyle = exp.getTagStyle(n.style, 1, null);
                out.startTag("line")
                        .attr("x1", exp.x(lncoords[0]))
                        .attr("y1", exp.y(lncoords[1]))
                        .attr("x2", exp.x(lncoords[2]))
                        .attr("y2", exp.y(lncoords[3]))
                        .append(svgStyle).endTag();
            }
        } else {
            super.renderSvg(out, n, exp);
        }
    }

    @Override
    public void draw(DiagramView.DrawContext draw, RectF bbox, Node n) {
        // Same gate as updateCache and renderSvg; otherwise the Rectangle drawing is used.
        if (n.type() == 2 && n.style.anchor != 8 && !n.style.textIsOutside()) {
            Canvas canvas = draw.canvas;
            float scale = draw.scale();
            Paint p;

            float[] cache = n.coordCache;
            float x = bbox.left;
            float y = bbox.top;
            float w = bbox.width();
            float h = bbox.height();
            // The style radius is scaled to screen pixels and capped at a quarter of the smaller
            // side of the given bbox.
            float r = Math.min(n.style.round * scale, Math.min(bbox.width() / 4, bbox.height() / 4));

            // Rounding also needs the PATH_EFFECT performance flag. With it off, fills are plain
            // rectangles and the separator runs corner to corner.
            boolean doRound = (DiagramView.performance.PATH_EFFECT && r >= 0.5f);

            // Both fills depend on DRAW_FILL, and each one is skipped when its fill is invisible.
            if (DiagramView.performance.DRAW_FILL) {
                if (n.style.bgFill.isVisible()) {
                    p = n.style.getPaint(NodeStyle.Mode.BG, scale);
                    tbox.set(cache[0] * w + x, cache[1] * h + y, cache[4] * w + x, cache[5] * h + y);
                    tbox.sort();

                    if (doRound) {
                        path.rewind();
                        path.moveTo(cache[0] * w + x, cache[1] * h + y);
                        path.lineTo(cache[2] * w + x, cache[3] * h + y);
                        path.lineTo(cache[4] * w + x, cache[5] * h + y);
                        path.lineTo(cache[6] * w + x, cache[7] * h + y);
                        // Same near-collinear extension as in renderSvg, keeping the tab's inner
                        // corners sharp under the rounding path effect.
                        float roundDistx = (cache[10] - cache[6]) * 0.999f;
                        float roundDisty = (cache[11] - cache[7]) * 0.999f;
                        if (Math.abs(roundDistx + roundDisty) < 0.0001f) {
                            roundDistx = (cache[10] - cache[8]) * 0.1f / w;
                            roundDisty = (cache[11] - cache[9]) * 0.1f / h;
                        }
                        path.lineTo((cache[6] + roundDistx) * w + x, (cache[7] + roundDisty) * h + y);
                        roundDistx = (cache[8] - cache[0]) * 0.999f;
                        roundDisty = (cache[9] - cache[1]) * 0.999f;
                        if (Math.abs(roundDistx + roundDisty) < 0.0001f) {
                            roundDistx = (cache[8] - cache[10]) * 0.1f / w;
                            roundDisty = (cache[9] - cache[11]) * 0.1f / h;
                        }
                        path.lineTo((cache[0] + roundDistx) * w + x, (cache[1] + roundDisty) * h + y);
                        path.close();
                        drawPath(canvas, path, tbox, r, p, n.style.bgFill);
                    } else {
                        // Unrounded tabs fill the sorted rectangle directly, without building a
                        // path.
                        n.style.bgFill.fillRect(canvas, tbox, p);
                    }
                }
                if (n.style.childBgFill.isVisible()) {
                    p = n.style.getPaint(NodeStyle.Mode.CBG, scale);
                    tbox.set(cache[8] * w + x, cache[9] * h + y, cache[12] * w + x, cache[13] * h + y);
                    tbox.sort();
                    if (doRound) {
                        path.rewind();
                        path.moveTo(cache[10] * w + x, cache[11] * h + y);
                        path.lineTo(cache[12] * w + x, cache[13] * h + y);
                        path.lineTo(cache[14] * w + x, cache[15] * h + y);
                        path.lineTo(cache[8] * w + x, cache[9] * h + y);
                        // Body path: extends from p4 toward p0 and from p5 toward p3, with the
                        // same 0.1-unit fallback when they coincide.
                        float roundDistx = (cache[0] - cache[8]) * 0.999f;
                        float roundDisty = (cache[1] - cache[9]) * 0.999f;
                        if (Math.abs(roundDistx + roundDisty) < 0.0001f) {
                            roundDistx = (cache[10] - cache[8]) * 0.1f / w;
                            roundDisty = (cache[11] - cache[9]) * 0.1f / h;
                        }
                        path.lineTo((cache[8] + roundDistx) * w + x, (cache[9] + roundDisty) * h + y);
                        roundDistx = (cache[6] - cache[10]) * 0.999f;
                        roundDisty = (cache[7] - cache[11]) * 0.999f;
                        if (Math.abs(roundDistx + roundDisty) < 0.0001f) {
                            roundDistx = (cache[8] - cache[10]) * 0.1f / w;
                            roundDisty = (cache[9] - cache[11]) * 0.1f / h;
                        }
                        path.lineTo((cache[10] + roundDistx) * w + x, (cache[11] + roundDisty) * h + y);
                        path.close();
                        drawPath(canvas, path, tbox, r, p, n.style.childBgFill);
                    } else {
                        n.style.childBgFill.fillRect(canvas, tbox, p);
                    }
                }
            }

            if (n.style.borderWidth >= 0) {
                p = n.style.getPaint(NodeStyle.Mode.BORDER, scale);
                // When the border colour is fully transparent and fills are not drawn, the border
                // takes the visible fill's solid colour so the outline stays visible. childBgFill
                // is used only when bgFill is invisible.
                if ((n.style.borderColor & 0xFF000000) == 0 && !DiagramView.performance.DRAW_FILL) {
                    if (! n.style.bgFill.isVisible()) {
                        p.setColor(n.style.childBgFill.solidColor);
                    } else {
                        p.setColor(n.style.bgFill.solidColor);
                    }
                }
                // Same eight-point outline as the SVG export.
                path.rewind();
                path.moveTo(cache[0] * w + x, cache[1] * h + y);
                path.lineTo(cache[2] * w + x, cache[3] * h + y);
                path.lineTo(cache[4] * w + x, cache[5] * h + y);
                path.lineTo(cache[6] * w + x, cache[7] * h + y);
                path.lineTo(cache[10] * w + x, cache[11] * h + y);
                path.lineTo(cache[12] * w + x, cache[13] * h + y);
                path.lineTo(cache[14] * w + x, cache[15] * h + y);
                path.lineTo(cache[8] * w + x, cache[9] * h + y);
                path.close();
                drawPath(canvas, path, r, n, null, scale, 1);
                // This uses r > 0.5, while doRound uses r >= 0.5. Each end is moved toward its
                // body corner by half the gap, capped at r.
                if (DiagramView.performance.PATH_EFFECT && r > 0.5f) {
                    float roundDistx = (cache[8] - cache[0]) * 0.5f * w;
                    if (roundDistx >= 0) roundDistx = Math.min(r, roundDistx); else roundDistx = Math.max(-r, roundDistx);
                    float roundDisty = (cache[9] - cache[1]) * 0.5f * h;
                    if (roundDisty >= 0) roundDisty = Math.min(r, roundDisty); else roundDisty = Math.max(-r, roundDisty);
                    float roundDistx2 = (cache[10] - cache[6]) * 0.5f * w;
                    if (roundDistx2 >= 0) roundDistx2 = Math.min(r, roundDistx2); else roundDistx2 = Math.max(-r, roundDistx2);
                    float roundDisty2 = (cache[11] - cache[7]) * 0.5f * h;
                    if (roundDisty2 >= 0) roundDisty2 = Math.min(r, roundDisty2); else roundDisty2 = Math.max(-r, roundDisty2);
                    canvas.drawLine(cache[0] * w + x + roundDistx, cache[1] * h + y + roundDisty, cache[6] * w + x + roundDistx2, cache[7] * h + y + roundDisty2, p);
                } else {
                    // Unrounded separator from p0 to p3, using the paint prepared for the border.
                    canvas.drawLine(x + (cache[0] * w), y + (cache[1] * h), x + (cache[6] * w), y + (cache[7] * h), p);
                }
            }
        } else {
            super.draw(draw, bbox, n);
        }
    }

    @Override
    public float[] updateCache(Node node, float[] cache) {
        // Outside this gate the given cache is returned unchanged, and may be null.
        if (node.type() == 2 && node.style.anchor != 8 && !node.style.textIsOutside()) {
            // Reallocates only when missing or too short, so a caller can pass the same array back
            // each time.
            if (cache == null || cache.length < 16) cache = new float[16];
            float w = node.bbox.width();
            float h = node.bbox.height();

            // The cast requires every node of type 2 that reaches this point to be a FrameNode.
            FrameNode n = (FrameNode)node;

            NodeStyle style = n.style;
            int tPos = 0;
            float tw;
            // With rotated text, width and height swap, so tw and th are the extents along the
            // box's x and y axes.
            if ((n.style).txtRotate) {
                tw = n.text.height;
            } else {
                tw = n.text.width;
            }
            float th;
            if ((n.style).txtRotate) {
                th = n.text.width;
            } else {
                th = n.text.height;
            }

            // unrotated positioning:

            if (style.anchor != 8) {
                // Vertical text puts the tab on top (3) for anchors 2, 3 and 4, otherwise at the
                // bottom (7). Horizontal text puts it on the left (1) for anchors 0, 1 and 2,
                // otherwise on the right (5, the last branch below).
                if (n.txtvertical) {
                    if (style.anchor == 3 || style.anchor == 4 || style.anchor == 2) {
                        tPos = 3; // tab on top
                    } else {
                        tPos = 7;
                    }
                } else {
                    if (style.anchor == 1 || style.anchor == 2 || style.anchor == 0) {
                        tPos = 1; // tab on the left
                    } else {
                        tPos = 5;
                    }
                }
            }

            // rotated text turns position and anchor along with the node:
            int tAnch = style.anchor;
            if (style.txtRotate) {
                // With rotated text, both the tab side and the anchor along that side are remapped
                // by the node's rotation through the Node helpers.
                tAnch = -Node.getRot(node.rot);
                tPos = Node.getRotAnchor(tPos, tAnch);
                tAnch = Node.getRotAnchor(style.anchor, tAnch);
            }

            // Tab sizes as fractions of the box. Top and bottom tabs use the unrotated text size;
            // left and right tabs use the rotated one. Example: w=200, h=100, text 60x20, padding
            // 5 gives relTw = 70/200 = 0.35 and relTh = 30/100 = 0.3.
            float relRotTw = (tw + style.padding * 2) / w;
            float relTw = (n.text.width + style.padding * 2) / w;
            float relRotTh = (th + style.padding * 2) / h;
            float relTh = (n.text.height + style.padding * 2) / h;

            if (style.anchor != 8) {

                // Top tab, spanning y 0 to relTh. With the example values and anchor 3, it is
                // centred: x from 0.5 - 0.175 = 0.325 to 0.675. The body fills y from 0.3 to 1
                // across the full width.
                if (tPos == 3) {
                    if (tAnch == 2) {
                        cache[2] = 0;
                        cache[0] = 0;
                        cache[6] = relTw;
                        cache[4] = relTw;
                    } else if (tAnch == 3) {
                        cache[0] = cache[2] = 0.5f - 0.5f * relTw;
                        cache[4] = cache[6] = 0.5f + 0.5f * relTw;
                    } else {
                        cache[0] = cache[2] = 1f - relTw;
                        cache[6] = 1f;
                        cache[4] = 1f;
                    }
                    cache[7] = relTh;
                    cache[1] = relTh;
                    cache[5] = 0;
                    cache[3] = 0;

                    cache[14] = 0;
                    cache[8] = 0;
                    cache[12] = 1;
                    cache[10] = 1;

                    cache[11] = relTh;
                    cache[9] = relTh;
                    cache[15] = 1;
                    cache[13] = 1;
                } else if (tPos == 7) {
                    // Bottom tab, mirrored through the centre. p0 is the tab's right corner and p3
                    // its left one, so anchor 0 puts the tab at x from relTw down to 0.
                    if (tAnch == 0) {
                        cache[2] = relTw;
                        cache[0] = relTw;
                        cache[6] = 0;
                        cache[4] = 0;
                    } else if (tAnch == 7) {
                        cache[0] = cache[2] = 0.5f + 0.5f * relTw;
                        cache[4] = cache[6] = 0.5f - 0.5f * relTw;
                    } else {
                        cache[2] = 1;
                        cache[0] = 1;
                        cache[4] = cache[6] = 1 - relTw;
                    }
                    cache[1] = cache[7] = 1 - relTh;
                    cache[5] = 1;
                    cache[3] = 1;

                    cache[14] = 1;
                    cache[8] = 1;
                    cache[12] = 0;
                    cache[10] = 0;

                    cache[9] = cache[11] = 1 - relTh;
                    cache[15] = 0;
                    cache[13] = 0;
                } else if (tPos == 1) {
                    // Left tab, spanning x 0 to relRotTw. Anchor 2 places it at the top (y from
                    // relRotTh to 0), anchor 1 centres it, and other anchors place it at the
                    // bottom.
                    if (tAnch == 2) {
                        cache[3] = relRotTh;
                        cache[1] = relRotTh;
                        cache[7] = 0;
                        cache[5] = 0;
                    } else if (tAnch == 1) {
                        cache[1] = cache[3] = 0.5f + 0.5f * relRotTh;
                        cache[5] = cache[7] = 0.5f - 0.5f * relRotTh;
                    } else {
                        cache[3] = 1;
                        cache[1] = 1;
                        cache[5] = cache[7] = 1 - relRotTh;
                    }
                    cache[6] = relRotTw;
                    cache[0] = relRotTw;
                    cache[4] = 0;
                    cache[2] = 0;

                    cache[15] = 1;
                    cache[9] = 1;
                    cache[11] = 0;
                    cache[13] = 0;

                    cache[10] = relRotTw;
                    cache[8] = relRotTw;
                    cache[12] = 1;
                    cache[14] = 1;
                } else {
                    // Right tab, spanning x 1 - relRotTw to 1. Anchor 4 places it at the top,
                    // anchor 5 centres it, and other anchors place it at the bottom.
                    if (tAnch == 4) {
                        cache[3] = 0;
                        cache[1] = 0;
                        cache[7] = relRotTh;
                        cache[5] = relRotTh;
                    } else if (tAnch == 5) {
                        cache[1] = cache[3] = 0.5f - 0.5f * relRotTh;
                        cache[5] = cache[7] = 0.5f + 0.5f * relRotTh;
                    } else {
                        cache[1] = cache[3] = 1 - relRotTh;
                        cache[7] = 1;
                        cache[5] = 1;
                    }
                    cache[0] = cache[6] = 1 - relRotTw;
                    cache[4] = 1;
                    cache[2] = 1;

                    cache[15] = 0;
                    cache[9] = 0;
                    cache[11] = 1;
                    cache[13] = 1;

                    cache[8] = cache[10] = 1 - relRotTw;
                    cache[12] = 0;
                    cache[14] = 0;
                }
            }
        }
        // The result is either the reused array or a new 16-float array; every index 0–15 is
        // written when the gate passes.
        return cache;
    }

    @Override
    public boolean isFrameOnly() {
        return true;
    }

    @Override
    public RectF childBoundsInset(FrameNode n) {
        NodeStyle style = n.style;
        BlockText text = n.text;

        // The RectF is used as four insets, not as a rectangle: every side starts at childPadding.
        RectF out = new RectF(n.style.childPadding, n.style.childPadding, n.style.childPadding, n.style.childPadding);
        int ta = style.anchor;
        if (ta != 8 && ! n.style.textIsOutside()) {
            // The tab side here follows the unrotated anchor and txtvertical, as in updateCache's
            // first choice of tPos. Example: childPadding 4, text height 20, padding 5 and anchor
            // 3 give a top inset of 4 + 30 = 34, with 4 on the other sides.
            if (n.txtvertical) {
                if (ta == 3 || ta == 4 || ta == 2) {
                    out.top += text.height + style.padding * 2;
                } else {
                    out.bottom += text.height + style.padding * 2;
                }
            } else {
                float tw;
                // For a side tab, the reserved width is the text's extent along x: its height when
                // the text is rotated.
                if (style.txtRotate) {
                    tw = text.height;
                } else {
                    tw = text.width;
                }

                if (ta == 1 || ta == 2 || ta == 0) {
                    out.left += tw + style.padding * 2;
                } else {
                    out.right += tw + style.padding * 2;
                }
            }
        }
        return out;
    }

    @Override
    public String getName() {
        return "Tab Frame";
    }

}
