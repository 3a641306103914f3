/*
 * Reads edge styles and edges saved in the 0.1 format by parsing key/value text with
 * StringRepresentation. Each decode copies the fields across, raises the class's static nextId
 * past the saved id, and returns the result of fromString. Edge decoding does not call the
 * inherited decode. It resolves the endpoints and style through the parent FileIO maps, applies
 * the same control-point adjustment as the 0.2 reader using the inherited zzl and tmpPt, and then
 * calls validate.
 */
package com.calbenix.nodecore.io;

import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.edge.EdgeStyle;

public class File0s1 extends File0s2{

    public static String getVersionString(){
        return "0.1";
    }

    public File0s1(FileIO parent){
        super(parent);
    }

    @Override
    public String decode(String in, EdgeStyle es){
        StringRepresentation sr = new StringRepresentation();
        String out = sr.fromString(in);

        // This format stores one tip size, so both ends share it; the end tip's offset is fixed at
        // 1.0.
        es.tip[1].size = sr.getFloat("tipSz");
        es.tip[0].size = es.tip[1].size;
        es.textSize = sr.getFloat("txtSz");
        es.tip[Edge.START].offs = sr.getFloat("offs");
        es.tip[Edge.END].offs = 1.0f;
        es.width = sr.getFloat("width");
        es.round = sr.getFloat("rnd");
        es.id = sr.getInt("id");
        es.name = sr.getString("name");
        es.color = sr.getInt("col");
        es.textColor = sr.getInt("tCol");
        es.lineShape = sr.getInt("line");
        es.lineStyle = sr.getInt("style");
        es.tip[Edge.START].shape = sr.getInt("stip");
        es.tip[Edge.END].shape  = sr.getInt("etip");
        es.tipMode = sr.getInt("tCtr");
        // trot packs rotation and position. Values of 0 or below give rot 0 and pos 0; 1 gives rot
        // 1 and pos 0; 3 gives rot 1 and pos 2.
        int tmode = sr.getInt("trot");
        es.text.rot = (tmode <= 0) ? 0 : 1;
        es.text.pos = Math.max(0, tmode - 1);

        // Keeps new style ids above every loaded one. Example: loading id 7 while nextId is 3 sets
        // it to 8.
        com.calbenix.nodecore.edge.EdgeStyle.nextId = Math.max(es.id+1, com.calbenix.nodecore.edge.EdgeStyle.nextId);
        return out;
    }

    @Override
    public String decode(String in, Edge e){
        StringRepresentation sr = new StringRepresentation();
        String out = sr.fromString(in);

        //Properties
        e.id = sr.getInt("id");
        e.tips[Edge.START].setRawTerminal(sr.getInt("ta"));
        e.tips[Edge.END].setRawTerminal(sr.getInt("tb"));
        e.tips[Edge.START].shift = sr.getFloat("sa");
        e.tips[Edge.END].shift = sr.getFloat("sb");
        e.tips[Edge.START].text = null;
        e.tips[Edge.END].text = null;
        // This format stores exactly one control point, as cx and cy.
        e.controlPts = new float[2];
        e.numCtlPts = 1;
        e.controlPts[0] = sr.getFloat("cx");
        e.controlPts[1] = sr.getFloat("cy");

        //References
        e.setStart(parent.nodeMap.get(sr.getInt("a")));
        e.setEnd(parent.nodeMap.get(sr.getInt("b")));
        e.style = parent.edgeStyleMap.get(sr.getInt("style"));
        e.setText(sr.getString("text"));

        //Make sure that nextId is > any saved ID so there are no future conflicts
        Edge.nextId = Math.max(e.id+1, Edge.nextId);

        //Validation
        if(e.style.lineShape == 0 && e.start != e.end){
            e.numCtlPts = 0;
        } else if(e.start == e.end && (e.style.lineShape == 2)){
            //Convert the stored point, relative to the node's size, to control space
            tmpPt[0] = e.controlPts[0]*e.start.bbox.width()  + e.start.x;
            tmpPt[1] = e.controlPts[1]*e.start.bbox.height() + e.start.y;
            zzl.absSpaceToCtl(e.controlPts, tmpPt[0], tmpPt[1], e);
        }
        e.validate();
        return out;
    }





}
