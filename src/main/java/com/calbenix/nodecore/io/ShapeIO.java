/*
 * Saves and loads a ShapeSet as line-oriented text: a header naming format and version, one sgroup
 * line with the set's identifier, then one ashape line per library shape, each holding a block
 * produced by ShapeCurrent. Every writing path builds its text with dumps and writes it either to
 * an app-private file through the Android Context or to a plain file path. The reading paths
 * collect the whole input as one string and hand it to readIntoList, which checks the header,
 * picks a decoder from versionTable by the version text and walks the entries. read(String,
 * ShapeSet) then adds the decoded shapes to a new or given set.
 */
package com.calbenix.nodecore.io;

import android.content.Context;
import android.util.Log;

import com.calbenix.nodecore.node.NodeShape;
import com.calbenix.nodecore.node.basics.LibShape;
import com.calbenix.nodecore.shapes.ShapeSet;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ShapeIO {

	String filename;
	public static final int BUFFER_SIZE = 8192;
	
	Context internal = null;
	
	/**
	 * Maps each header version string to the decoder class for it; it is built once and cannot be
	 * modified.
	 */
	private static final Map<String, Class<? extends ShapeCurrent>> versionTable;

	static {
		Map<String, Class<? extends ShapeCurrent>> vmap = new HashMap<String, Class<? extends ShapeCurrent>>();
		vmap.put(ShapeCurrent.getVersionString(),     ShapeCurrent.class);
        versionTable = Collections.unmodifiableMap(vmap);
	}

    /**
     * An empty parameter list, so reflection selects the no-argument constructor.
     */
    private static final Class<?>[] versParams = {};
    
	ShapeCurrent version;

	public ShapeIO(String filename, Context internal) {
		this.filename = filename;
		this.internal = internal;
	}
	
	public ShapeIO(String filename) {
		this(filename, null);
	}
	
	/**
	 * With a Context the text goes to an app-private file opened by name, otherwise to the file
	 * path; the result is false when either write throws IOException.
	 */
	public boolean write(ShapeSet set) {
		boolean written = false;

		String out = dumps(set);
		try {
            if(internal != null) {
                FileOutputStream stream = internal.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.getBytes());
                } finally {
                    stream.close();
                }
            } else {
                BufferedWriter writer = new BufferedWriter(new FileWriter(filename));
                try {
                    writer.write(out);
                    writer.flush();
                } finally {
                    writer.close();
                }
            }
			written = true;
		} catch (IOException e) {
			Log.e("Write", "Error writing file", e);
		}

		return written;
	}
	
	public static boolean writeToFile(String fname, ShapeSet set) {
		boolean ok = true;

		String out = dumps(set);
		try {
			BufferedWriter file = new BufferedWriter(new FileWriter(fname));
			try {
				file.write(out);
				file.flush();
			} finally {
				file.close();
			}
		} catch (IOException e) {
			Log.e ("WriteShape", "Error writing file", e);
			ok = false;
		}
		return ok;
	}
	
	/**
	 * Only shapes that report isLibShape are written, in the set's own order; a set with two
	 * library shapes yields four lines: header, sgroup and two ashape lines.
	 */
	public static String dumps(ShapeSet set) {
		// Header with format and version 
		ShapeCurrent version = new ShapeCurrent();
		String out = "nsshape." + ShapeCurrent.getVersionString() + "\n";
		
		// Group identifier
		out = out + "sgroup:" + version.encodeGroup(set.getId()) + "\n";
		
		// Library shapes
		for(int i=0; i<set.size(); i++) {
			NodeShape s = set.getInOrder(i);
			if(s.isLibShape()) {
				out = out + "ashape:" + version.encode((LibShape) s) + "\n";
			}
		}
		
        return out;
	}
	
	/**
	 * Returns null when the file cannot be opened or read.
	 */
	public static ShapeSet readFromFile(String fname, ShapeSet dest) {
		char[] inBuffer = new char[BUFFER_SIZE];
		
		String in = "";
		int lastReadCnt = inBuffer.length;
		ShapeSet set = null;
		
		try {
			FileReader file = new FileReader(fname);
			try {
				// Reading continues until -1 at end of file; a shorter read may come before it.
				while(lastReadCnt > 0) {
					lastReadCnt = file.read(inBuffer);
					if(lastReadCnt > 0)
						in = in + new String(inBuffer, 0, lastReadCnt);
				}
			} finally {
				file.close();
			}
		} catch (IOException e) {
			return set;
		}
		
		set = read(in, dest);

		return set;
	}
	
	/**
	 * I/O errors on the app-private file are swallowed and yield null.
	 */
	public ShapeSet read(ShapeSet dest) {
		ShapeSet set = null;
		if(internal != null) {
			try {
				FileInputStream fin = internal.openFileInput(filename);
				set = read(fin, dest);
			} catch (IOException e) {
			}
		} else {
			set = readFromFile(filename, dest);
		}

		return set;
	}
	
	public static ShapeSet read(InputStream strm) {
		return read(strm, null);
	}
	
	/**
	 * An IOException gives null, while any other exception is logged and the bytes gathered so far
	 * are still parsed.
	 */
	public static ShapeSet read(InputStream strm, ShapeSet dest) {
		byte[] inBuffer = new byte[BUFFER_SIZE];
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		
		String in = "";
		int lastReadCnt = inBuffer.length;
		
		try {
			while(lastReadCnt > 0) {
				lastReadCnt = strm.read(inBuffer);
				// Bytes are collected first and turned into text at once, using the default charset.
				if(lastReadCnt > 0)
					bytes.write(inBuffer, 0, lastReadCnt);
			}

			strm.close();
		} catch (IOException e) {
			Log.e ("read stream", "IO Error", e);
			return null;
		} catch(Exception e) {
			Log.e ("read stream", "Problem reading from stream", e);
		}

		in = bytes.toString();
		return read(in, dest);
	}

	/**
	 * Returns the whole stream as text, or null on IOException.
	 */
	public static String readIn(InputStream strm) {
		String s = null;
		
		InputStreamReader r = new InputStreamReader(strm);
		
		char[] inBuffer = new char[BUFFER_SIZE];
		
		StringBuilder in = new StringBuilder();
		int lastReadCnt = inBuffer.length;
		
		try {
			while(lastReadCnt > 0) {
				lastReadCnt = r.read(inBuffer);
				if(lastReadCnt > 0)
					in.append(inBuffer, 0, lastReadCnt);
			}

			strm.close();
		} catch (IOException e) {
			return s;
		}
            
		s = in.toString();
        
		return s;
	}
	
	/**
	 * Reads the stream into text and parses it; the group identifier found is discarded.
	 */
	public ArrayList<LibShape> readIntoList(InputStream strm) {
		byte[] inBuffer = new byte[BUFFER_SIZE];
		
		String in = "";
		int lastReadCnt = inBuffer.length;
		
		try {
			while(lastReadCnt > 0) {
				lastReadCnt = strm.read(inBuffer);
				if(lastReadCnt > 0)
					in = in + new String(inBuffer, 0, lastReadCnt);
			}

			strm.close();
		} catch (IOException e) {
			Log.e ("read stream", "IO Error", e);
			return null;
		} catch(Exception e) {
			Log.e ("read stream", "Problem reading from stream", e);
		}

		ShapeSet.Identifier[] grpIdent = new ShapeSet.Identifier[1];
		return readIntoList(in, grpIdent);
	}

	/**
	 * Returns null for an unrecognised header or unknown version, otherwise the decoded library
	 * shapes, possibly none; parsing stops at the first entry lacking a ':' or '{'.
	 */
	public static ArrayList<LibShape> readIntoList(String in, ShapeSet.Identifier[] grpIdent) {
		// Read header, get format and version
		if(!(in.startsWith("fshape") || in.startsWith("nsshape"))) {
            return null;
		} else {
			// The version is the text between the first '.' and the first newline, e.g. 0.1 for
			// the header nsshape.0.1.
			int tsplit = in.indexOf('.');
			String vers = in.substring(tsplit+1, in.indexOf('\n'));
			ShapeCurrent version;
			try {
                // An unknown version makes get return null, and the resulting exception is caught
                // below.
                version = (ShapeCurrent) versionTable.get(vers).getConstructor(versParams).newInstance();
			} catch(Exception e) {
                Log.e("Invalid Version:",vers);
                return null;
			}
			
            ArrayList<LibShape> libShapes = new ArrayList<LibShape>();
            
			String s = in.substring(in.indexOf('\n')+1);
			int t;
			int lastLen = 0;
			// The loop ends when fewer than four characters remain or an entry consumed no text,
			// so input that makes no progress cannot loop forever.
			while(s.length() > 3 && lastLen != s.length()) {
				String type, s1;
				lastLen = s.length();
				if(s.indexOf(':') < 0)
                    return libShapes;
				type = s.substring(0, s.indexOf(':'));
				if(s.indexOf('{') < 0) {
                    return libShapes;
                }
				// s2 starts at the block's opening brace; decode and decodeGroup return the text
				// after its closing brace.
				String s2 = s.substring(s.indexOf('{'));
				if(type.equals("ashape")) {
					LibShape ls = new LibShape(null);
					s1 = version.decode(s2, ls);
					libShapes.add(ls);
				} else if(type.equals("sgroup")) {
					s1 = version.decodeGroup(s2, grpIdent);
				} else {
					// Skip the body of an unknown entry type
					t = s2.indexOf('}');
					if(t < 0)
                        return libShapes;
					s1 = s2.substring(t+1);
				}
				// Drops the rest of the current line so s begins at the next entry's type.
				s = s1.substring(s1.indexOf('\n')+1);
			}

	        return libShapes;
		}
	}

	public static ShapeSet read(String in, ShapeSet dest) {
		ShapeSet.Identifier[] grpIdent = new ShapeSet.Identifier[1];
		ArrayList<LibShape> libShapes = readIntoList(in, grpIdent);

		// A null list means the header or version was rejected.
		if(libShapes == null)
			return null;

		ShapeSet.Identifier id = grpIdent[0];
		// A new set takes the file's identifier and is marked loaded and valid; a given set keeps
		// its identifier and only receives the file's when it had none.
		if(dest == null) {
			dest = new ShapeSet(id);
			dest.setLoaded(true);
			dest.setValid(true);
		} else {
			if(dest.getId() == null)
				dest.setId(id);
		}

		// Shapes are appended to dest in file order.
		for(int i=0; i<libShapes.size(); i++) {
			dest.add(libShapes.get(i));
		}

		return dest;
	}
	
}
