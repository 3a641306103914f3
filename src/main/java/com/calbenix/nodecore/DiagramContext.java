/*
 * Ties a diagram, an optional editor, a view transform and a visible-data buffer together, and
 * reports commands to an optional watcher. updateVisible clears visibleData and has each layer,
 * from last to first, add its contents for the view. When an editor is set, only the layers it
 * reports visible take part, and its selection is passed along. runCommand runs a command and,
 * when it was not a no-op, refreshes visible data and tells the watcher about the command and any
 * selection change.
 */
package com.calbenix.nodecore;

import com.calbenix.nodecore.command.Command;

public class DiagramContext {
    public DiagramEditor editor = null;
    public Diagram diagram = null;
    private DiagramWatcher watcher = null;
    public ViewTransform viewXform = new ViewTransform();
    public DiagramData visibleData = new DiagramData();

    /**
     * Also hands the diagram to the editor when one is set; setEditor does not do the reverse.
     */
    public void setDiagram(Diagram diag) {
        this.diagram = diag;
        if (editor != null) {
            editor.setDiagram(diag);
        }
    }

    public void updateVisible() {
        updateVisible(viewXform);
    }

    /**
     * Does nothing while no diagram is set.
     */
    public void updateVisible(ViewTransform xform) {
        if (diagram != null) {
            visibleData.clear();
            if (editor != null) {
                Selection sel = editor.getSelection();
                for (int l = diagram.layerCount() - 1; l >= 0; l--) {
                    if (editor.isLayerVisible(l)) {
                        diagram.layer(l).updateVisible(visibleData, xform.view, sel);
                    }
                }
            } else {
                // no editor: every layer counts as visible
                for (int l = diagram.layerCount() - 1; l >= 0; l--) {
                    diagram.layer(l).updateVisible(visibleData, xform.view, null);
                }
            }
        }
    }

    public interface DiagramWatcher {
        void onDiagramCommand(DiagramContext ctx, Command cmd, boolean executed);

        void onDiagramSelectionChanged(DiagramContext ctx, boolean resolved);
    }

    public void setDiagramWatcher(DiagramWatcher w) {
        watcher = w;
    }

    public void clearDiagramWatcher() {
        watcher = null;
    }

    public void setEditor(DiagramEditor ed) {
        editor = ed;
    }

    // -- public mutators
    public boolean runCommand(Command cmd) {
        // noOp is checked only after the command has run; the result is true only when it was not
        // a no-op.
        cmd.run();
        if (!cmd.noOp) {
            updateVisible();
            if (watcher != null) {
                watcher.onDiagramCommand(this, cmd, true);
                // Selection changes are reported with resolved true, and only when a watcher is
                // set and the editor's selection has changed.
                if (editor != null && editor.getSelection().hasChanged()) {
                    watcher.onDiagramSelectionChanged(this, true);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Notifies the watcher with executed false, unless the command turned out a no-op, as
     * runCommand does. The command is not run and visible data is not refreshed.
     */
    public void emitCommand(Command cmd) {
        if (watcher != null && !cmd.noOp) {
            watcher.onDiagramCommand(this, cmd, false);
        }
    }

    public void emitSelectionChange() {
        if (watcher != null) {
            // Reported with resolved false, only when the editor's selection has changed.
            if (editor.getSelection().hasChanged()) {
                watcher.onDiagramSelectionChanged(this, false);
            }
        }
    }
}
