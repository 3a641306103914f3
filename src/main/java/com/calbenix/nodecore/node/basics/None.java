/*
 * A shape named "Text" that disallows rounding and neither draws nor exports any outline. It keeps
 * Rectangle's inherited geometry for projections and connection points.
 */
package com.calbenix.nodecore.node.basics;

import android.graphics.RectF;

import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.io.SvgExport;
import com.calbenix.nodecore.node.Node;

public class None extends Rectangle {

    @Override
    public boolean canRound() { return false; }

    @Override public String getName() { return "Text"; }

    @Override
    public void renderSvg(SvgExport.SvgWriter out, Node n, SvgExport exp) {

    }

    @Override
    public void draw(DiagramView.DrawContext draw, RectF bbox, Node n) {

    }


}
