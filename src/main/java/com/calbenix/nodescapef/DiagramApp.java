/*
 * Subclasses the shared diagram application so that the fragment factories return this package's
 * ad-supported diagram fragment and watermarking export fragment.
 */
package com.calbenix.nodescapef;

public class DiagramApp extends com.calbenix.diagram.DiagramApp {

    @Override
    public ExportSetFragment newExportSetFragment() {
        return new ExportSetFragment();
    }
    @Override
    public DiagramFragment newDiagramFragment(boolean doReframe) {
        return new DiagramFragment(doReframe);
    }
    
}
