/*
 * Holds named fields as strings and turns them into or out of one text block of the form
 * {:key:length:value...}. The add methods store each value already prefixed with its character
 * count, toString and appendInto join the entries, and fromString reverses this, storing values
 * without the prefix. The getters parse whatever is stored, so the array getters need the
 * unprefixed values fromString leaves, while getInt and getFloat read past a colon when one is
 * present.
 */
package com.calbenix.nodecore.io;

import com.calbenix.nodecore.utils.LocaleString;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class StringRepresentation {
    
    /**
     * Keyed by field name; adding a name again replaces its value, and iteration follows HashMap
     * order, so field order in the text is not fixed.
     */
    HashMap<String, String> fields = new HashMap<String, String>();
    
    /**
     * Stores the length-prefixed form, e.g. 42 becomes 2:42.
     */
    public void addInt(String name, int val) {
        String t = String.valueOf(val);
        fields.put(name, String.valueOf(t.length()) + ":" + t);
    }
    
    public void addFloat(String name, float val) {
        String t = String.valueOf(val);
        fields.put(name, String.valueOf(t.length()) + ":" + t);
    }
    
    public void addString(String name, String val) {
        fields.put(name, String.valueOf(val.length()) + ":" + val);
    }
    
    public void addLocaleString(String name, LocaleString val) {
        String out = val.encode();
        fields.put(name, String.valueOf(out.length()) + ":" + out);
    }

    /**
     * Joins the first len elements with ';', e.g. {1.0, 2.5} becomes 1.0;2.5 and is stored as
     * 7:1.0;2.5; a null array or len below 1 stores 0: with an empty value.
     */
    public void addFloatArray(String name, float[] arr, int len) {
        String t = "";
        if(arr == null || len < 1)
            ;
        else {
            t = String.valueOf(arr[0]);
            for(int i=1; i<len; i++) {
                t = t + ";" + String.valueOf(arr[i]);
            }
        }
        fields.put(name, String.valueOf(t.length()) + ":" + t);
    }

    public void addIntArray(String name, int[] arr, int len) {
        String t = "";
        if(arr == null || len < 1)
            ;
        else {
            t = String.valueOf(arr[0]);
            for(int i=1; i<len; i++) {
                t = t + ";" + String.valueOf(arr[i]);
            }
        }
        fields.put(name, String.valueOf(t.length()) + ":" + t);
    }
    
    public void appendInto(StringBuilder out) {
        out.append("{");
        Set<Map.Entry<String, String>> set = fields.entrySet();
        Iterator<Map.Entry<String, String>> it = set.iterator();
        Map.Entry<String, String> entry;
        while (it.hasNext()) {
            entry = it.next();
            out.append(":" + entry.getKey() + ":" + entry.getValue());
        }
        out.append("}");
    }
    
    /**
     * Produces the same text as appendInto, e.g. {:rnd:1:1} for a single int field.
     */
    public String toString() {
        String out = "{";
        Set<Map.Entry<String, String>> set = fields.entrySet();
        Iterator<Map.Entry<String, String>> it = set.iterator();
        Map.Entry<String, String> entry;
        while (it.hasNext()) {
            entry = it.next();
            out = out + ":" + entry.getKey() + ":" + entry.getValue();
        }
        out = out + "}";
        
        return out;
    }
    
    public boolean has(String name) {
        return fields.containsKey(name);
    }
    
    /**
     * With no colon, indexOf gives -1 and the whole value is parsed, so both 2:42 and 42 read as
     * 42; a missing field gives 0.
     */
    public int getInt(String name) {
        int i = 0;
        String t = fields.get(name);
        if(t == null)
            ;
        else {
            int spl = t.indexOf(':');
            i = Integer.parseInt(t.substring(spl+1));
        }
        return i;
    }
    
    public float getFloat(String name) {
        float f = 0;
        String t = fields.get(name);
        if(t == null)
            ;
        else {
            int spl = t.indexOf(':');
            f = Float.parseFloat(t.substring(spl+1));
        }
        return f;
    }
    
    /**
     * Returns the stored text unchanged: without prefix after fromString, with it after addString.
     */
    public String getString(String name) {
        String t = fields.get(name);
        if(t == null)
            ;
        else {

        }
        return t;
    }
    
    /**
     * A value LocaleString cannot decode is kept as a plain LocaleString of the raw text; a
     * missing field gives null.
     */
    public LocaleString getLocaleString(String name) {
        LocaleString t;
        String s = fields.get(name);
        if(s == null) {
            t = null;
        } else {
            try {
                t = new LocaleString(true);
                t.decode(s);
            } catch(Exception e) {
                t = new LocaleString(s);
            }
        }
        return t;
    }
    
    /**
     * Splits on ';' without stripping a length prefix, so it reads values as stored by fromString;
     * an empty or missing value gives null.
     */
    public float[] getFloatArray(String name) {
        float[] out;
        String t = fields.get(name);
        if(t == null || t.length() < 1)
            out = null;
        else {
            String[] elems = t.split(";");
            out = new float[elems.length];
            for(int i=0; i<elems.length; i++) {
                out[i] = Float.parseFloat(elems[i]);
            }
        }
        return out;
    }

    public int[] getIntArray(String name) {
        int[] out;
        String t = fields.get(name);
        if(t == null || t.length() < 1)
            out = null;
        else {
            String[] elems = t.split(";");
            out = new int[elems.length];
            for(int i=0; i<elems.length; i++) {
                out[i] = Integer.parseInt(elems[i]);
            }
        }
        return out;
    }

    boolean isEmpty() {
        return fields.isEmpty();
    }
    
    public Set<String> getKeys() {
        return fields.keySet();
    }
    
    public void clear() {
        fields.clear();
    }
    
    /**
     * Each value is cut by its stated length, so values may contain ':' or '}', e.g. 3:a:b yields
     * a:b. The loop stops when the next character is '}', and the text after that brace is
     * returned for the caller to continue with.
     */
    public String fromString(String in) {
        String name, val;
        int tsplit = in.indexOf('{');
        //in = {:first:2:12:second:3:134}
        String buf = in.substring(tsplit+1);
        //buf = :first:2:12:second:3:134}
        while(buf.charAt(0) != '}') {
            buf = buf.substring(buf.indexOf(':')+1);
            //buf = first:2:12:second:3:134}
            tsplit = buf.indexOf(':');
            name = buf.substring(0,tsplit);
            buf = buf.substring(tsplit+1);
            //buf = 2:12:second:3:134}
            tsplit = buf.indexOf(':');
            int tlen = Integer.parseInt(buf.substring(0, tsplit));
            val = buf.substring(tsplit+1, tsplit+tlen+1);
            buf = buf.substring(tsplit+tlen+1);
            //buf = :second:3:134}
            fields.put(name, val);
        }
        
        return buf.substring(1);
    }
    
}
