/*
 * Loads only the node and edge styles from a file and appends them to the diagram's style lists.
 * The loaded styles are kept so that undo can remove them and redo can add them again.
 */
package com.calbenix.nodecore.command;

import com.calbenix.nodecore.Diagram;
import com.calbenix.nodecore.edge.EdgeStyle;
import com.calbenix.nodecore.io.FileIO;
import com.calbenix.nodecore.node.NodeStyle;

import java.util.ArrayList;

public class AppendStyles extends Command {
	Diagram diagram = null;
	String path = null;
	
	ArrayList<NodeStyle> nodeStyles = null;
	ArrayList<EdgeStyle> edgeStyles = null;
	
	@Override
	public void undo() {
		// Removes the same style objects that run appended.
		diagram.nodeStyles.removeAll(nodeStyles);
		diagram.edgeStyles.removeAll(edgeStyles);
	}
	
	@Override
	public void redo() {
		diagram.nodeStyles.addAll(nodeStyles);
		diagram.edgeStyles.addAll(edgeStyles);
	}
	
	@Override
	public void run() {
		FileIO fio = new FileIO(path, 0);
		
		nodeStyles = new ArrayList<NodeStyle>();
		edgeStyles = new ArrayList<EdgeStyle>();
		
		//Only styles are read from the source file
		boolean success = fio.read(
			null,
			nodeStyles,
			edgeStyles,
			null,
			diagram.imgStore,
			null
		);
		
		// If the read fails, nothing is appended and the command is marked noOp; any styles read
		// partway through are discarded.
		if (!success) {
			noOp = true;
			return;
		}
		
		diagram.nodeStyles.addAll(nodeStyles);
		diagram.edgeStyles.addAll(edgeStyles);
	}
	
	public AppendStyles(Diagram aDiagram, String srcFile) {
		super("AppendStyles");
		
		diagram = aDiagram;
		path = srcFile;
	}
}
