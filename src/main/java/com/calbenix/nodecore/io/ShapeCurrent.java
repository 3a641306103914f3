/*
 * Converts one library shape to and from a brace-delimited block of keyed fields built with
 * StringRepresentation. encode writes flags, default size, id, default text, up to three paths and
 * terminal points under short keys. decode reads those keys into a fresh ArbShape attached to the
 * given LibShape and returns the text after the block, so a caller can step through several
 * blocks. Point arrays in both directions use a flat layout of four floats per point.
 */
package com.calbenix.nodecore.io;

import com.calbenix.nodecore.node.basics.EmbedWrap;
import com.calbenix.nodecore.node.basics.LibShape;
import com.calbenix.nodecore.shapes.ArbShape;
import com.calbenix.nodecore.shapes.ShapeSet;

public class ShapeCurrent { 

    public String name = "";
    public int[] instr;
    public ArbShape.Point[] params;

    public boolean roundable = true;
    
    /**
     * ShapeIO uses this string as the key in its version table and writes it into the file header,
     * so files whose header carries it are decoded by this class.
     */
    public static String getVersionString() {
        return "0.1";
    }

    /**
     * Nothing is written for an empty path slot, so decPath later leaves that slot null; the
     * suffix keeps the paths' keys apart, e.g. instrN and paramsN for slot 0.
     */
    public void encPath(StringRepresentation rep, ArbShape shape, String suffix, int path) {
        if(shape.paths[path] != null) {
            rep.addIntArray("instr"+suffix, shape.paths[path].instr, shape.paths[path].instr.length);
            encPointList(rep, shape.paths[path].params, "params"+suffix);
        }
    }

    /**
     * Points are flattened four floats each, in the order x, y, sx, sy; two points give an array
     * of eight.
     */
    public void encPointList(StringRepresentation rep, ArbShape.Point[] pts, String key) {
        float[] params = new float[pts.length*4];
        for(int i=0; i<pts.length; i++) {
            params[i*4] = pts[i].x;
            params[i*4+1] = pts[i].y;
            params[i*4+2] = pts[i].sx;
            params[i*4+3] = pts[i].sy;
        }
        rep.addFloatArray(key, params, params.length);
    }

    public String encode(LibShape lshape) {
        ArbShape shape = lshape.shape;
        StringRepresentation rep = new StringRepresentation();

        rep.addLocaleString("name", shape.name);
        
        rep.addInt("rnd", shape.roundable?1:0);
        rep.addInt("rect", shape.rectangular?1:0);
        rep.addInt("rot", shape.rotates?1:0);
        rep.addInt("fixAsp", shape.fixedAspect?1:0);

        if(shape.defaultSize != null) {
            rep.addFloatArray("defSz", shape.defaultSize, 2);
        }
        rep.addInt("id", lshape.isEmbedded() ? ((EmbedWrap)lshape).origSid : lshape.id);
        if(shape.defaultText != null) {
            rep.addLocaleString("defTxt", shape.defaultText);
        }
                
        encPath(rep,shape, "N",0);
        encPath(rep,shape, "S",1);
        encPath(rep,shape, "F",2);
        
        // Terminals are written only when at least one exists; otherwise decode leaves terminals
        // null.
        if(shape.terminals != null && shape.terminals.length > 0) {
            encPointList(rep, shape.terminals, "terms");
        }
        
        return rep.toString();
    }

    /**
     * A path whose instr key exists but holds no numbers is dropped again, because an empty value
     * makes getIntArray return null.
     */
    public void decPath(StringRepresentation rep, ArbShape shape, String suffix, int path) {
        if(rep.has("instr"+suffix)) {
            shape.paths[path] = new ArbShape.PathDesc();
            shape.paths[path].instr = rep.getIntArray("instr"+suffix);
            shape.paths[path].params = decPointList(rep, "params"+suffix);
            if(shape.paths[path].instr == null || shape.paths[path].instr.length < 1) {
                shape.paths[path] = null;
            }
        }
    }

    public ArbShape.Point[] decPointList(StringRepresentation rep, String key) {
        ArbShape.Point[] pts = null;
        if(rep.has(key)) {
            float[] params = rep.getFloatArray(key);
            if(params == null || params.length < 1)
                ;
            else {
                // Each group of four floats becomes one point; the constructor receives slot 0,
                // slot 2 as int, slot 1, then slot 3 as int, which is not the storage order used
                // by encPointList.
                pts = new ArbShape.Point[params.length/4];
                for(int i=0; i<params.length; i+=4) {
                    ArbShape.Point p = new ArbShape.Point(params[i], (int)params[i+2], params[i+1], (int)params[i+3]);
                    pts[i/4] = p;
                }
            }
        }
        return pts;
    }
    
    public String decode(String in, LibShape lshape) {
        ArbShape shape = new ArbShape();
        StringRepresentation rep = new StringRepresentation();
        // fromString fills rep and returns the text after the closing brace, which decode hands
        // back to its caller.
        String out = rep.fromString(in);

        shape.name = rep.getLocaleString("name");
        // A missing rnd key reads as 0, so roundable becomes false.
        shape.roundable = (rep.getInt("rnd")==1);
        // init runs once name and roundable are set but before the optional fields, which are then
        // assigned on the same shape object.
        lshape.init(shape);
        if(rep.has("rect"))
            shape.rectangular = (rep.getInt("rect")==1);
        if(rep.has("rot"))
            shape.rotates = (rep.getInt("rot")==1);
        // Without an id key the library shape gets -1.
        if(rep.has("id"))
            lshape.id = (rep.getInt("id"));
        else
            lshape.id = -1;
        if(rep.has("fixAsp"))
            shape.fixedAspect = (rep.getInt("fixAsp")==1);
        if(rep.has("defSz"))
            shape.defaultSize = rep.getFloatArray("defSz");
        if(rep.has("defTxt"))
            shape.defaultText = rep.getLocaleString("defTxt");

        
        decPath(rep, shape, "N", 0);
        decPath(rep, shape, "S", 1);
        decPath(rep, shape, "F", 2);
        shape.terminals = decPointList(rep, "terms");

        // numParams runs last, after all paths are loaded.
        shape.numParams();
        
        return out;
    }

    public String encodeGroup(ShapeSet.Identifier grpIdent) {
        StringRepresentation rep = new StringRepresentation();
        
        rep.addString("id", grpIdent.toString());
        
        return rep.toString();
    }
    
    /**
     * grpIdent is an out-parameter whose first slot is set only when the array is given; the id
     * key is preferred, and the name key is read otherwise.
     */
    public String decodeGroup(String in, ShapeSet.Identifier[] grpIdent) {
        StringRepresentation rep = new StringRepresentation();

        String out = rep.fromString(in);

        String tmp;
        if(rep.has("id"))
            tmp = rep.getString("id");
        else
            tmp = rep.getString("name");
        
        if(grpIdent != null) {
            grpIdent[0] = ShapeSet.Identifier.fromString(tmp);
        }
        
        return out;
    }
}
