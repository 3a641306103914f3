package com.calbenix.nodecore.node;

public class Dependency {
	public Node parent = null;			// parent node which sets this dependency
	public float origX = 0;				// x of parent as of dependency update
	public float origY = 0;				// y of parent as of dependency update
	public boolean visible = false;		// scratch field

	public Dependency(Node parent) {
		this.parent = parent;
		// Record the parent's position now so later moves can be measured against it.
		origX = parent.x;
		origY = parent.y;
	}
}
