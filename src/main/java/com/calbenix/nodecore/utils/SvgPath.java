/*
 * Builds an Android Path and, alongside it, the SVG markup for the same drawing, so one series of
 * calls both renders and exports a shape. Each drawing override passes to the native Path through
 * super and appends the matching SVG command to a text buffer, with coordinates mapped through the
 * SvgExport. Closing a subpath, adding a rect or oval, or calling toSVGData turns that buffer into
 * a path tag in svgPaths. When round is above zero, line corners are softened: lineTo holds back
 * the end of each edge in rndPt1. The rndStat state machine then decides, at the next line, close
 * or other command, whether to draw a quadratic corner or flush the edge straight.
 */
package com.calbenix.nodecore.utils;

import android.graphics.Path;
import android.graphics.RectF;

import com.calbenix.nodecore.io.SvgExport;
import com.calbenix.nodecore.shapes.Arc;
import com.calbenix.nodecore.shapes.Segment;

import java.util.ArrayList;

/** SvgPath is an extension of android.graphics.Path that includes dynamic SVG generation */
public class SvgPath extends Path {
	private static final int RNEXT = 3;
	private static final int RSTARTB = 2;
	private static final int RSTARTA = 1;
	private static final int RNONE = 0;

	SvgExport ex;
	ArrayList<XmlOutput.Tag> svgPaths;
	StringBuilder svg;
	/**
	 * Last real vertex in path coordinates, the untrimmed corner point that rounding curves use as
	 * their control point.
	 */
	float[] lastPt = new float[] {0f, 0f} ;
	/**
	 * Point where the straight part of the pending edge stops. The rounding branches also use it
	 * briefly to hold the edge vector before trimming.
	 */
	float[] rndPt1 = new float[] {0f, 0f} ;
	float[] startPt = new float[] {0f, 0f} ;
	/**
	 * Point on the first edge of a rounded closed subpath where the start corner's curve ends. It
	 * is used only by close().
	 */
	float[] startRndPt = new float[] {0f, 0f} ;
	/**
	 * True while a rounded closed subpath has emitted no moveTo yet, because its start corner can
	 * only be drawn once the last edge is known.
	 */
	boolean roundStart = false;
	int rndStat = RNONE;
	float round = 0f;

	public SvgPath(SvgExport exp) {
		this.ex = exp;
		svgPaths = new ArrayList<XmlOutput.Tag>();
		svg = new StringBuilder();
	}

	public void setRound(float r) {
		this.round = r;
	}

	@Override
	public void rewind() {
		super.rewind();
		svg.setLength(0);
		svgPaths.clear();
		lastPt[0] = 0;
		lastPt[1] = 0;
		startPt[0] = 0;
		startPt[1] = 0;
		// round is kept, so the same corner radius applies to the next path.
		rndStat = RNONE;
		roundStart = false;
	}

	private void _moveTo(float x, float y) {
		super.moveTo(x, y);
		svg.append("M " + ex.x(x) + " " + ex.y(y) + " ");
	}

	@Override
	public void moveTo(float x, float y) {
		// Any pending rounded edge is flushed first, so its line lands in the old subpath rather
		// than after the new M.
		finishRound();
		_moveTo(x, y);
		lastPt[0] = x;
		lastPt[1] = y;
		startPt[0] = x;
		startPt[1] = y;
		roundStart = false;
	}

	@Override
	public void setLastPoint(float x, float y) {
		finishRound();
		super.setLastPoint(x, y);
		// The SVG side has no way to replace a point, so the new last point is emitted as a fresh
		// M command.
		svg.append("M " + ex.x(x) + " " + ex.y(y) + " ");
		lastPt[0] = x;
		lastPt[1] = y;
		startPt[0] = x;
		startPt[1] = y;
		roundStart = false;
	}

	public void moveToClosed(float x, float y, boolean sharp) {
		// For a rounded start, no moveTo is emitted here. The first lineTo works out where drawing
		// really begins.
		if (!sharp && round > 0f) {
			finishRound();
			rndStat = RSTARTA;
			roundStart = true;
		} else {
			finishRound();
			_moveTo(x, y);
			roundStart = false;
		}
		lastPt[0] = x;
		lastPt[1] = y;
		startPt[0] = x;
		startPt[1] = y;
	}

	public void finishRound() {
		// RNEXT draws the held-back edge all the way to its real end with no corner. RSTARTA has
		// drawn nothing yet, so it only moves to the start.
		if (rndStat == RNEXT) {
			_lineTo(lastPt[0], lastPt[1]);
		} else if (rndStat == RSTARTA) {
			_moveTo(startPt[0], startPt[1]);
			roundStart = false;
		} else if (rndStat == RSTARTB) {
			_moveTo(lastPt[0], lastPt[1]);
		}
		rndStat = RNONE;
	}

	public void _lineTo(float x, float y) {
		super.lineTo(x, y);
		svg.append("L " + ex.x(x) + " " + ex.y(y) + " ");
	}

	private void _quadTo(float x1, float y1, float x2, float y2) {
		super.quadTo(x1, y1, x2, y2);
		svg.append("Q " + ex.x(x1) + " " + ex.y(y1) + " " + ex.x(x2) + " " + ex.y(y2) + " ");
	}

	@Override
	public void lineTo(float x, float y) {
		lineTo(x, y, false);
	}

	public void lineTo(float x, float y, boolean sharp) {
		//rndPt0 = same as lastPt
		float tl;

		// Trim fraction tl is min(half the edge length, round) / length, applied at both ends of
		// an edge, so the two trims never overlap. Example: round 3 on edge (0,0)-(4,0) gives
		// min(2,3)/4 = 0.5, so the straight part ends at (2,0). Edges shorter than 1e-05 get tl 0,
		// which avoids dividing by zero.
		if (round > 0f && !sharp) {
			//if B, draw A, B with angle
			//if A, B
			//if - nothing
			if (rndStat == RNEXT) {
				//Finish A-B
				_lineTo(rndPt1[0], rndPt1[1]);
				//Create B-C
				rndPt1[0] = x - lastPt[0];
				rndPt1[1] = y - lastPt[1];

				tl = Segment.length(rndPt1);
				if (tl < 1e-05) {
					tl = 0f;
				} else {
					//adjust A-B B+dx, B+dy
					tl = Math.min(0.5f * tl, round) / tl;
				}
				_quadTo(lastPt[0], lastPt[1], lastPt[0] + rndPt1[0] * tl, lastPt[1] + rndPt1[1] * tl);
				//Adjust B-C
				rndPt1[0] = x - rndPt1[0] * tl;
				rndPt1[1] = y - rndPt1[1] * tl;
			} else if (rndStat == RSTARTA) {
				//save B-C, dont draw
				rndPt1[0] = x - lastPt[0]; // create edge
				rndPt1[1] = y - lastPt[1];

				tl = Segment.length(rndPt1);
				if (tl < 1e-05) {
					tl = 0f;
				} else {
					//A .. B + newp
					tl = Math.min(0.5f * tl, round) / tl;
				}
				//new moveTo startPt
				startRndPt[0] = startPt[0] + rndPt1[0] * tl;
				startRndPt[1] = startPt[1] + rndPt1[1] * tl;
				//adjust B-C
				rndPt1[0] = x - rndPt1[0] * tl; // create edge
				rndPt1[1] = y - rndPt1[1] * tl;

				rndStat = RSTARTB;
			} else if (rndStat == RSTARTB) {
				// Drawing starts at the trimmed end of the first edge rather than at the start
				// point. The part of the first edge before it is drawn later by the closing line.
				_moveTo(rndPt1[0], rndPt1[1]);
				//Create B-C
				rndPt1[0] = x - lastPt[0];
				rndPt1[1] = y - lastPt[1];

				tl = Segment.length(rndPt1);
				if (tl < 1e-05) {
					tl = 0f;
				} else {
					//adjust A-B B+dx, B+dy
					tl = Math.min(0.5f * tl, round) / tl;
				}
				_quadTo(lastPt[0], lastPt[1], lastPt[0] + rndPt1[0] * tl, lastPt[1] + rndPt1[1] * tl);
				//Adjust B-C
				rndPt1[0] = x - rndPt1[0] * tl; // create edge
				rndPt1[1] = y - rndPt1[1] * tl;

				rndStat = RNEXT;
			} else {
				//save B-C, dont draw
				rndPt1[0] = x - lastPt[0]; // create edge
				rndPt1[1] = y - lastPt[1];
				//adjust B-C to be B + delta
				tl = Segment.length(rndPt1);
				if (tl < 1e-05) {
					tl = 0f;
				} else {
					//A .. B + newp
					tl = Math.min(0.5f * tl, round) / tl;
				}
				rndPt1[0] = x - rndPt1[0] * tl; // create edge
				rndPt1[1] = y - rndPt1[1] * tl;

				rndStat = RNEXT;
			}
		} else {
			_lineTo(x, y);
		}
		lastPt[0] = x;
		lastPt[1] = y;
	}

	public void _close() {
		super.close();
		svg.append("z ");
		finishCurrent();
	}

	@Override
	public void close() {
		float tl;
		if (roundStart) {
			if (Segment.samePoint(startPt, lastPt)) {
				finishRound();
			} else {
				// This finishes the corner at the last vertex, then the last edge, then curves
				// around the start corner to startRndPt. The native close line then runs from
				// startRndPt back to the contour's first point, drawing the rest of the first
				// edge.
				lineTo(startPt[0], startPt[1]); // draw AB (rnd stat = rnext)
				_lineTo(rndPt1[0], rndPt1[1]); // draw B..C2
				_quadTo(startPt[0], startPt[1], startRndPt[0], startRndPt[1]);
				rndStat = RNONE;
			}
			roundStart = false;
		} else if (round > 0f) {
			if (Segment.samePoint(startPt, lastPt)) {
				finishRound();
			} else {
				if (rndStat == RNEXT) {
					// Open-start case: draw the pending edge, then curve around the last vertex
					// toward startPt. The close line draws what remains of the closing edge.
					_lineTo(rndPt1[0], rndPt1[1]);
					rndPt1[0] = startPt[0] - lastPt[0]; // create 'next' round stat
					rndPt1[1] = startPt[1] - lastPt[1];

					tl = Segment.length(rndPt1);
					if (tl < 1e-05) {
						tl = 0f;
					} else {
						//adjust A-B B->C, adjusting C..B
						tl = Math.min(0.5f * tl, round) / tl;
					}
					_quadTo(lastPt[0], lastPt[1], lastPt[0] + rndPt1[0] * tl, lastPt[1] + rndPt1[1] * tl);

					rndStat = RNONE;
				} else {
					finishRound(); //flush pending round segs
				}
			}
		}
		// Each closed subpath becomes its own path tag, because _close flushes the buffer.
		_close();
		lastPt[0] = startPt[0];
		lastPt[1] = startPt[1];
	}

	@Override
	public void quadTo(float x1, float y1, float x2, float y2) {
		// Quadratic curves are never rounded. Only a pending line edge is flushed before them.
		if (round > 0) {
			finishRound();
		}
		_quadTo(x1, y1, x2, y2);
		lastPt[0] = x2;
		lastPt[1] = y2;
	}

	@Override
	public void arcTo(RectF r, float startAng, float sweepAng) {
		if (round > 0f) {
			finishRound();
		}
		super.arcTo(r, startAng, sweepAng);
		float[] st = new float[] {0f, 0f};
		float[] en = new float[] {0f, 0f};
		Arc.getEndPts(r, (float) Math.toRadians(startAng), (float) Math.toRadians(sweepAng), st, en);

		// This mirrors the native arcTo, which joins the current point to the arc start with a
		// line when the two differ.
		if (!Segment.samePoint(st, lastPt)) {
			svg.append("L " + ex.x(st[0]) + " " + ex.y(st[1]) + " ");
		}

		// Large-arc flag is set only above 180 degrees, and sweep direction follows the sign of
		// the angle; for example, -270 gives flags 1 0. Rotation is written as 0 because RectF is
		// axis-aligned.
		int largeflag = Math.abs(sweepAng) > 180f ? 1 : 0;
		int sweepFlag = (sweepAng >= 0) ? 1 : 0;
		svg.append("A " + ex.d(r.width() / 2f) + " " + ex.d(r.height() / 2f) + " 0 " + largeflag + " " + sweepFlag + " " + ex.x(en[0]) + " " + ex.y(en[1]) + " ");

		lastPt[0] = en[0];
		lastPt[1] = en[1];
	}

	@Override
	public void addArc(RectF r, float startAng, float sweepAng) {
		if (round > 0f) {
			finishRound();
		}
		super.addArc(r, startAng, sweepAng);
		float[] st = new float[] {0f, 0f};
		float[] en = new float[] {0f, 0f};
		Arc.getEndPts(r, (float) Math.toRadians(startAng), (float) Math.toRadians(sweepAng), st, en);

		// addArc starts a new contour, so the SVG side begins with M at the arc start instead of a
		// line.
		svg.append("M " + ex.x(st[0]) + " " + ex.y(st[1]) + " ");

		int largeflag = Math.abs(sweepAng) > 180f ? 1 : 0;
		int sweepFlag = (sweepAng >= 0) ? 1 : 0;

		svg.append("A " + ex.d(r.width() / 2f) + " " + ex.d(r.height() / 2f) + " 0 " + largeflag + " " + sweepFlag + " " + ex.x(en[0]) + " " + ex.y(en[1]) + " ");

		lastPt[0] = en[0];
		lastPt[1] = en[1];
	}

	public static XmlOutput.Tag rectTag(float l, float t, float r, float b, float rnd, SvgExport ex) {
		XmlOutput.Tag out = new XmlOutput.Tag("rect").attr("x", ex.x(l)).attr("y", ex.y(t))
				.attr("width", ex.d(r - l)).attr("height", ex.d(b - t));
		// Corner radii at or below 0.001 are left out, giving a sharp-cornered rect.
		if (rnd > 0.001) {
			out.attr("rx", rnd + "").attr("ry", rnd + "");
		}
		return out;
	}

	@Override
	public void addRect(float l, float t, float r, float b, Path.Direction dir) {
		if (round > 0) { finishRound(); }
		super.addRect(l, t, r, b, dir);
		// Open path data is flushed into its own tag before the rect tag, so the order of SVG
		// elements matches the order of drawing.
		finishCurrent();
		svgPaths.add(rectTag(l, t, r, b, round, ex));
	}

	public static XmlOutput.Tag ovalTag(RectF r, SvgExport ex) {
		return (new XmlOutput.Tag("ellipse")).attr("cx", ex.x(r.centerX())).attr("cy", ex.y(r.centerY())).attr("rx", ex.d(r.width() * 0.5f)).attr("ry", ex.d(r.height() * 0.5f));
	}

	@Override
	public void addOval(RectF r, Path.Direction dir) {
		if (round > 0) { finishRound(); }
		super.addOval(r, dir);
		finishCurrent();
		svgPaths.add(ovalTag(r, ex));
	}

	private void finishCurrent() {
		if (svg.length() < 1) { return; } // nothing to do
		// Every command appends a trailing space, which is removed before the path data is stored.
		svg.setLength(svg.length() - 1); // trailing space
		XmlOutput.Tag tag = new XmlOutput.Tag("path").attr("d", svg.toString());
		svgPaths.add(tag);
		svg.setLength(0);
	}

	/**
	 * Returns the internal list itself rather than a copy, so a later rewind() empties the list
	 * the caller holds.
	 */
	public ArrayList<XmlOutput.Tag> toSVGData() {
		if (round > 0) { finishRound(); }
		if (svg.length() > 0) {
			finishCurrent();
		}

		return svgPaths;
	}
}
