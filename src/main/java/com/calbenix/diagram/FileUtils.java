/*
 * Static helpers for the app's storage folder, a share subfolder of temporary files, and
 * text-based path handling. A static block finds the primary external storage path and keeps only
 * alias mount points that exist and differ from it. squashExternalPath and sameExternal use these
 * aliases to compare paths written under different mount names. Most path helpers work on
 * '/'-separated strings alone; a few also check the file system.
 */
package com.calbenix.diagram;

import android.annotation.SuppressLint;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FileUtils {
	public static final int     BUFFER_SIZE      = 8192;
	public static final String  DEF_SAVE_DIR = "/NodeScape/";
	/**
	 * Used to lowercase extensions so the result doesn't depend on the device language.
	 */
	public final static Locale  extLocale    = new Locale("US");
	public final static Charset charset      = Charset.forName("UTF-8");
	
	//file extension icons
	public final static Map<String, Integer> iconResourceMap;
	static{
		// Keys include the leading dot, matching what getExt returns.
		Map<String, Integer> icons = new HashMap<String, Integer>();
		icons.put(".fdia", R.drawable.diagfile);
		icons.put(".fds",  R.drawable.diagshp);
		icons.put(".png",  R.drawable.raster);
		icons.put(".jpg",  R.drawable.raster);
		
		iconResourceMap = Collections.unmodifiableMap(icons);
	}
	
	//
	// private directory names
	public static final String shareSubdir = ".share_";
	
	/**
	 * Slot 0 is filled with the real external storage path by the static block below; other slots
	 * are nulled when they can't be used.
	 */
	@SuppressLint("SdCardPath")
	private static String[] SDCARD_PATHS = new String[]{
		null,
		"/mnt/sdcard",
		"/sdcard",
		"/storage/emulated/legacy",
		"/mnt/shell/emulated/0",
		"/mnt/shell/emulated/legacy",
		"/storage/emulated/0",
		"/storage/sdcard0",
		"/storage/sdcard"
	};
	
	static{
		// Runs once at class load; an alias that isn't an existing directory, or that equals the
		// real path, is nulled so squashExternalPath skips it.
		String correct = Environment.getExternalStorageDirectory().getAbsolutePath();
		SDCARD_PATHS[0] = correct;
		
		//drop aliases that don't exist or repeat the real path
		for(int i=1; i<SDCARD_PATHS.length; i++){
			File f = new File(SDCARD_PATHS[i]);
			if(!f.isDirectory())
				SDCARD_PATHS[i] = null;
			else if(SDCARD_PATHS[i].equals(correct))
				SDCARD_PATHS[i] = null;
		}
	}
	
	//directory stuff
	public static String getDefaultSaveDir(){
		return Environment.getExternalStorageDirectory() + DEF_SAVE_DIR;
	}
	
	/**
	 * File f = getStorageDir(".share/x.png");
	 * f.createNewFile();
	 * */
	public static File getStorageDir(String subdir){
		return new File(getDefaultSaveDir(), subdir);
	}
	
	public static boolean deleteFile(String path){
		return new File(path).delete();
	}
	
	public static File getShareFile(String name){
		File sharePath = getStorageDir(shareSubdir);
		// Creates the share folder on demand, so callers can open a file in it right away.
		if(!sharePath.exists())
			sharePath.mkdirs();
		
		File shareFile = new File(sharePath, name);
		return shareFile;
	}
	
	public static void clearShareFiles(){
		File sharePath = getStorageDir(shareSubdir);
		if(sharePath.exists()){
			// Only direct children are deleted; a subfolder that still has contents isn't removed.
			File[] files = sharePath.listFiles();
			for(int i=0; i<files.length; i++)
				files[i].delete();
		}
	}
	
	public static FileOutputStream openShareFile(String name) throws FileNotFoundException{
		File out = getShareFile(name);
		return new FileOutputStream(out);
	}
	
	//path and extension stuff
	public static String getBaseName(String fpath){
		// e.g. '/a/b.c/file' gives baseStart 7 and baseEnd 4, so the whole tail 'file' is
		// returned, while '/a/x.fdia' gives 'x'.
		int baseStart = fpath.lastIndexOf('/')+1;
		int baseEnd   = fpath.lastIndexOf('.');
		return baseEnd < baseStart ? fpath.substring(baseStart) : fpath.substring(baseStart, baseEnd);
	}
	
	public static String getExt(String fpath){
		// Returns the text from the last dot on, dot included and case kept, or an empty string
		// when there is no dot.
		int extStart  = fpath.lastIndexOf('.');
		return extStart < 0 ? "" : fpath.substring(extStart);
	}
	
	/**
	 * Resolves rel against the folder of the file path base, where each leading '..' drops one
	 * more folder; e.g. base '/a/b/c.fdia' and rel '../img/x.png' give numBack 1, currBase '/a/b'
	 * then '/a', and result '/a/img/x.png'.
	 */
	public static String getAbsolutePath(String base, String rel){
		//handle absolute paths
		if(rel.startsWith(File.separator))
			return rel;
		
		//remove backs
		int numBack = 0;
		String currRel = rel;
		
		boolean done = false;
		while(!done){
			int nextSep = currRel.indexOf(File.separatorChar);
			//check for back
			if(nextSep>=0 && currRel.substring(0, nextSep).equals("..")){
				numBack++;
				currRel = currRel.substring(nextSep+1);
			}else {
				done = true;
			}
		}
		
		String currBase = base.substring(0, base.lastIndexOf(File.separatorChar));
		
		//proceed back numBack
		for(int i=0; i<numBack; i++)
			currBase = currBase.substring(0, currBase.lastIndexOf(File.separatorChar));
		
		rel = currBase + "/" + currRel;
		
		return rel;
	}
	
	/**
	 * Both paths must start with '/'. The folders of from (its last part is treated as a file
	 * name) are matched against to; at the first mismatch, that folder and each one after it add
	 * one '../'. e.g. from '/a/b/f.fdia' and to '/a/c/g.png': 'a' matches, 'b' and 'c' differ with
	 * follow 1, giving '../c/g.png'.
	 */
	public static String getRelativePath(String from, String to){
		StringBuilder out = new StringBuilder();
		
		//remove leading /
		String currFrom = from.substring(1);
		String currTo   = to.substring(1);
		
		boolean followMode = false;
		int follow         = 0;
		
		while(true){
			//determine the next part
			int nextSepFrom = currFrom.indexOf(File.separatorChar);
			if(nextSepFrom<0)
				break;
			
			if(!followMode){
				//determine match
				int nextSepTo = currTo.indexOf(File.separatorChar);
				if(nextSepTo>=0 && currFrom.substring(0, nextSepFrom).equals(currTo.substring(0, nextSepTo)))
					currTo = currTo.substring(nextSepTo+1);
				else{
					//divergence
					followMode = true;
					follow     = 1;
				}
			} else {
				//followMode
				follow++;
			}
			currFrom = currFrom.substring(nextSepFrom+1);
		}
		
		for(int i=0; i<follow; i++) out.append("../");
		
		out.append(currTo);
		
		return out.toString();
	}
	
	/**
	 * Replaces a known external storage prefix of pth with replace
	 * (the primary external storage path by default).
	 * Returns null if pth is not on external storage.
	 * */
	public static String squashExternalPath(String pth, String replace){
		// The default replacement is the real path plus a slash, so every alias maps to one
		// spelling; e.g. '/sdcard/x' becomes the real path plus '/x' when '/sdcard' is a surviving
		// alias.
		if(replace==null)
			replace = SDCARD_PATHS[0]+"/";
		
		for(int i=0; i<SDCARD_PATHS.length; i++){
			//ignore null paths and unmatched paths
			if(SDCARD_PATHS[i]==null || !pth.startsWith(SDCARD_PATHS[i]))
				continue;
			
			pth = pth.substring(SDCARD_PATHS[i].length());
			if(pth.startsWith("/"))
				pth = pth.substring(1);
			
			return replace+pth;
		}
		
		return null;
	}
	
	public static String squashExternalPath(String pth){
		return squashExternalPath(pth, null);
	}
	
	public static boolean sameExternal(String a, String b){
		String asq = FileUtils.squashExternalPath(a);
		String bsq = FileUtils.squashExternalPath(b);
		// Paths that aren't on external storage never compare equal here, even when identical.
		return asq != null && asq.equals(bsq);
	}
	
	public static boolean same(File a, File b){
		// Canonical paths resolve symlinks and '..'; when that throws, absolute paths are compared
		// instead.
		String canonA, canonB;
		try {
			canonA = a.getCanonicalPath();
		} catch (IOException e) {
			canonA = a.getAbsolutePath();
		}
		
		try {
			canonB = b.getCanonicalPath();
		} catch (IOException e) {
			canonB = b.getAbsolutePath();
		}
		
		return canonA.equals(canonB);
	}
	
	public static String lower(String strn){
		return strn.toLowerCase(extLocale);
	}
	
	public static boolean isFile(String pth){
        File tf       = new File(pth);
        return tf.exists() && tf.isFile();
	}
	
	/**
	 * Tries the name itself, then name + '.tmp', then '.tmp1', '.tmp2' and so on up to the first
	 * that doesn't exist; e.g. with x and x.tmp present, x.tmp1 is returned.
	 */
	public static String getUniqueFilename(String baseFile){
		String currName = baseFile;
		if((new File(currName)).exists()){
			currName += ".tmp";
			if((new File(baseFile+".tmp")).exists()){
				int incr = 1;
				while((new File(baseFile+".tmp"+incr)).exists())
					incr++;
				currName = baseFile+".tmp"+incr;
			}
		}
		return currName;
	}
	
	public static File getClosestExistingPath(File pthFile){
		// Climbs to parent folders until one exists, returning null when no ancestor exists.
		while(!pthFile.exists()){
			pthFile = pthFile.getParentFile();
			if(pthFile==null)
				break;
		}
		return pthFile;
	}
	
	/**
	 * Filters a list to include only files with the given extensions
	 * */
	public static class ExtFilter implements FilenameFilter {
		/**
		 * Entries must include the dot and be lowercase, since accept compares them with the
		 * lowercased getExt result.
		 */
		List<String> exts  = null;
		public  ExtFilter(List<String> exts){ 
			this.exts = exts;
		}
		@Override
		public boolean accept(File dir, String filename) {
        	File tf = new File(dir, filename);
        	//include extensions
        	return tf.isFile() && exts.contains(FileUtils.getExt(filename).toLowerCase(FileUtils.extLocale));
		}
	}
	
	/**
	 * Filters a list to auto include only directories, excluding names 
	 * */
	public static class DirFilter implements FilenameFilter {
		/**
		 * Names are skipped by exact, case-sensitive match before the folder check.
		 */
		String[] skips = null;
		public  DirFilter(){ this(new String[0]); }
		public  DirFilter(String[] skip){
			skips = skip;
		}
		@Override
		public boolean accept(File dir, String filename) {
        	//exclude certain dirs
        	for(int i=0; i<skips.length; i++)
        		if(filename.equals(skips[i]))
        			return false;
        	
        	File tf = new File(dir, filename);
        	
            return tf.isDirectory();
		}
	}
}
