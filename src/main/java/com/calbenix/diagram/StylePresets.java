/*
 * Keeps the saved style presets, each a diagram file in a storage directory, plus a serialized
 * manifest listing them. The presets field is a flat list of pairs, a numeric file name followed
 * by its display name, in insertion order, and the static counter next supplies new file names.
 * readManifest feeds load, which drops pairs whose file is gone and installs any built-in not
 * present by name. add, rename and bubbleUp edit the pairs and rewrite the manifest, remove does
 * so once the file is deleted, and getNames turns the pairs into the names the browser shows.
 */
package com.calbenix.diagram;

import android.util.Log;

import com.calbenix.nodecore.io.FileIO;
import com.calbenix.nodecore.utils.FileUtils;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class StylePresets {
	public static final String presetSubdir = ".style_presets_";
	/**
	 * Shared by all instances; load raises it past every file name it keeps, so new names exceed
	 * those already in use.
	 */
	public static int next = 1;
	
	/**
	 * The builtin arrays are parallel: index i of each describes the same built-in set.
	 */
	public static final int[] builtinStylesets = new int[]{R.raw.styles_venn,R.raw.styles_empty,R.raw.styles_logic,R.raw.styles_mindmap,R.raw.styles_block,R.raw.styles_flowchart};
	public static final int[] builtinVersions = new int[]{2,1,2,1,1,1};
	public static final String[] builtinNames = new String[]{"Venn","Empty","Logic","Mind-Map","Block Diagram","Flowchart"};
	
	public int builtinId(String name){
		int out = -1;
		for(int i=0;i<builtinNames.length;i++){
			if(name.equals(builtinNames[i])){
				out = i;
				break;
			}
		}
		return out;
	}
	
	/**
	 * Rebuilds presets without writing the manifest. A pair is kept only if its file exists, and a
	 * non-numeric file name makes parseInt throw. A kept name also removes the same-named built-in
	 * from builtinsLeft, so a user preset called Logic stops that built-in from being reinstalled;
	 * the rest are copied in builtinNames order.
	 */
	public void load(ArrayList<?> psets){
		presets.clear();
		
		ArrayList<String> builtinsLeft = new ArrayList<String>();
		for(int i=0;i<builtinNames.length;i++)
			builtinsLeft.add(builtinNames[i]);
		
		for(int i=0;i<psets.size();i+=2){
			String tmp = (String) psets.get(i);
			String tmpn = (String) psets.get(i+1);
			if(new File(storageDir,tmp).exists()) {
				presets.add(tmp);
				int num = Integer.parseInt(tmp);
				if(num>=next) next = num+1;
				presets.add(tmpn);
				builtinsLeft.remove(tmpn);
			}
		}
		for(int i=0;i<builtinsLeft.size();i++){
			int id = builtinId(builtinsLeft.get(i));
			if(id>=0) loadBuiltin(id);
		}
	}
	/**
	 * Runs from last to first, so on an empty store Venn is appended last and the reversed browser
	 * list starts with Venn and ends with Flowchart.
	 */
	public void loadBuiltins(){
		for(int i=builtinStylesets.length-1;i>=0;i--)
			loadBuiltin(i);
		
		writeManifest();
	}
	private File getManifestFile(){
		return new File(storageDir,"MANIFEST");
	}
	public StylePresets(DiagramApp app){
		this.app = app;
		presets = new ArrayList<String>();
		storageDir = FileUtils.getStorageDir(presetSubdir);
		if(!storageDir.exists())
			storageDir.mkdirs();
	}
	public void writeManifest(){
		try{
			FileOutputStream outstream = new FileOutputStream(getManifestFile());
			ObjectOutputStream out = new ObjectOutputStream(outstream);
			HashMap<String,Object> dat = new HashMap<String,Object>();
			dat.put("stylesets", presets);
			out.writeObject(dat);
			out.close();
		}catch(Exception e){
			Log.e("StylePresets","Error writing manifest",e);
		}
	}
	/**
	 * A missing or unreadable file, or an exception thrown inside load, ends in the outer catch,
	 * which loads an empty list and so installs every built-in. If the stream opens but the object
	 * cannot be read, it returns without calling load.
	 */
	public void readManifest(){
		try{
			FileInputStream instream = new FileInputStream(getManifestFile());
			ObjectInputStream in;
			try{
				in = new ObjectInputStream(instream);
			}catch(IOException e){
				instream.close();
				throw e;
			}
			HashMap<?,?> dat;
			try{
				dat = (HashMap<?, ?>)in.readObject();
			}catch(Exception e){
				in.close();
				return;
			}
			in.close();
			if(dat.containsKey("stylesets")){
				ArrayList<?> rFiles = (ArrayList<?>)dat.get("stylesets");			
				load(rFiles);
			}else{
				load(new ArrayList<String>());
			}
		}catch(Exception e){
			Log.e("StylePresets","Error loading manifest",e);
			load(new ArrayList<String>());
		}
	}
	
	
	/**
	 * A built-in already present by name is overwritten in its existing file, keeping its slot.
	 * Otherwise a file named after next is written, and the pair is appended only if the copy
	 * succeeds.
	 */
	public void loadBuiltin(int index){
		String bname = builtinNames[index];
		String fname = getPathFor(bname);
		File out;
		boolean isNew = true;
		if(fname==null){
			fname = String.valueOf(next);
			out = new File(storageDir,fname);
		}else{
			out = new File(fname);
			out.delete();
			isNew = false;
		}
		
		InputStream strm = null;
		OutputStream ostrm = null;
		try {
			strm = app.getResources().openRawResource(builtinStylesets[index]);
			ostrm = new BufferedOutputStream(new FileOutputStream(out));
	    	byte[] buffer = new byte[1024];
	    	int dlen;
	    	while((dlen = strm.read(buffer))!=-1){
	    		ostrm.write(buffer,0,dlen);
	    	}
	    	ostrm.close();
	    	strm.close();
	    	if(isNew){
	    		presets.add(fname);
	    		presets.add(bname);
	    		next++;
	    	}
		} catch (IOException e) {
			Log.e("loadStylePreset","Error copying builtins",e);
			closeQuietly(ostrm);
			closeQuietly(strm);
		}
	}
	private static void closeQuietly(Closeable c){
		if(c==null) return;
		try{
			c.close();
		}catch(IOException e){
			Log.e("loadStylePreset","Error closing stream",e);
		}
	}
	/**
	 * The matching pair is removed higher index first, so i-1 still points at the file name. The
	 * diagram is then appended last, which puts it at the top of the reversed list.
	 */
	public boolean add(String name){
		for(int i=1;i<presets.size();i+=2){
			if(presets.get(i).equals(name)){
				File todel = new File(storageDir,presets.get(i-1));
				todel.delete();
				presets.remove(i);
				presets.remove(i-1);
				break;
			}
		}
		
		String fname = String.valueOf(next);
		File out = new File(storageDir,fname);
		
		FileIO fio = new FileIO(out.getAbsolutePath(),0);
		fio.write(DiagramApp.getActiveDiagram().diagram, true);

		presets.add(fname);
		presets.add(name);
		
		next++;
		
		writeManifest();
		
		return true;
	}
	/**
	 * The delimiter follows every name, the last included, so with ", " the text ends in
	 * "Flowchart, ".
	 */
	public String getBuiltinsStr(String delim){
		StringBuilder sb = new StringBuilder(80);
		for(int i=0;i<builtinNames.length;i++){
			sb.append(builtinNames[i]);
			sb.append(delim);
		}
		return sb.toString();
	}
	
	/**
	 * An unknown name changes nothing.
	 */
	public void remove(String name){
		for(int i=0;i<presets.size();i+=2){
			if(presets.get(i+1).equals(name)){
				File toDel = new File(storageDir,presets.get(i));
				presets.remove(i+1);
				presets.remove(i);
				if(!toDel.delete()) Log.e("stylepresets","error deleting??");
				else writeManifest();
				break;
			}
		}
	}
	
	/**
	 * For example, [1,Venn,2,Logic] with Venn becomes [2,Logic,1,Venn]. The manifest is written
	 * even when the name is absent.
	 */
	public void bubbleUp(String name){
		String tmp = null;
		String tmpn = null;
		int i;
		for(i=0;i<presets.size();i+=2){
			if(presets.get(i+1).equals(name)){
				tmp = presets.get(i);
				tmpn = presets.get(i+1);
				break;
			}
		}
		if(tmp!=null){
			presets.remove(i+1);
			presets.remove(i);
			presets.add(tmp);
			presets.add(tmpn);
		}
		writeManifest();
	}
	
	/**
	 * Names sit at odd indices, and an even-length list makes the last index a name:
	 * [1,Venn,2,Logic] gives [Logic,Venn] reversed, [Venn,Logic] forward.
	 */
	public ArrayList<String> getNames(boolean reverseOrder){
		ArrayList<String> out = new ArrayList<String>();
		if(reverseOrder) for(int i=presets.size()-1;i>=0;i-=2) out.add(presets.get(i));
		else for (int i=0;i<presets.size();i+=2) out.add(presets.get(i+1));
		return out;
	}
	
	/**
	 * Only the first match's display name changes; its file keeps its name.
	 */
	public void rename(String orig,String name){
		for(int i=0;i<presets.size();i+=2){
			if(presets.get(i+1).equals(orig)){
				presets.set(i+1, name);
				break;
			}
		}
		writeManifest();
	}
	
	public boolean hasName(String name){
		boolean found = false;
		for(int i=0;i<presets.size();i+=2){
			if(presets.get(i+1).equals(name)){
				found = true;
				break;
			}
		}
		return found;
	}
	/**
	 * Returns null when no pair carries this name.
	 */
	public String getPathFor(String name){
		String absolutePath = null;
		for(int i=0;i<presets.size();i+=2){
			if(name.equals(presets.get(i+1))){
				absolutePath = (new File(storageDir,presets.get(i))).getAbsolutePath();
				break;
			}
		}
		return absolutePath;
	}
	
	public ArrayList<String> presets=null;
	public File storageDir=null;
	public DiagramApp app = null;
}
