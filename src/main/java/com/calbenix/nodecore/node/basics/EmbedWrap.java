/*
 * Wraps an existing library shape as an embedded copy, recording the shape set identifier and
 * shape id it came from.
 */
package com.calbenix.nodecore.node.basics;

import com.calbenix.nodecore.shapes.ShapeSet;

public class EmbedWrap extends LibShape {
    public ShapeSet.Identifier origGroup;
    public int origSid;

    public EmbedWrap(LibShape ls, ShapeSet.Identifier g, int sid) {
        super(ls, false);
        origGroup = g;
        origSid = sid;
    }

    @Override
    public boolean isEmbedded() {
        return true;
    }
}
