/*
 * On an uncaught exception it writes the stack trace to a fixed log file, saves each open document
 * with unsaved history to a Crash_ file, lists those files as recent and persists app data, clears
 * the session, then passes the exception to the default handler that was current at construction.
 * Construct it before installing it as the default, or it would capture and call itself.
 */
package com.calbenix.diagram;

import android.os.Environment;
import android.util.Log;

import com.calbenix.nodecore.DiagramFile;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    Thread.UncaughtExceptionHandler orig;
    DiagramApp app;

    public CrashHandler(DiagramApp app) {
        this.app = app;
        this.orig = Thread.getDefaultUncaughtExceptionHandler();
    }
    
    public static final String crashLogPath() {
    	String pth = Environment.getExternalStorageDirectory() + "/NodeScape/";
    	return pth + "Crash_Log.txt";

    }
    
	@Override
    public void uncaughtException(Thread thread, Throwable ex) {
    	Log.e("CrashHandler","An Exception occurred, Saving a recovery file...");
    	String pthStart = Environment.getExternalStorageDirectory() + "/NodeScape/";
    	String tracePth = crashLogPath();
    	pthStart += "Crash_";
    	pthStart.replace("//", "/");
     	// One try covers the trace and all saves, so a failure on one document skips the remaining
     	// documents and the persist step.
     	try { 
    		Log.e("CrashHandler","Saving stacktrace to " + tracePth);
    		writeStackTrace(ex, tracePth);
    		for(int i=0;i<DiagramApp.documents.count();i++) {
    			if(!DiagramApp.documents.get(i).history.isSaved()) {
    		        // A document titled Plan becomes NodeScape/Crash_Plan plus the first default
    		        // extension.
    		        String pth = pthStart + DiagramApp.documents.get(i).getBaseTitle() + FileBrowseFragment.DEF_FILE_EXTS.get(0);
    		        Log.e("CrashHandler","Saving to " + pth);
    		        int res = DiagramFile.saveMinimal(DiagramApp.documents.get(i).getDiagramContext().diagram, pth,app);

    				if(res!=0) Log.e("CrashHandler","Unable to Autosave a file");
    				app.addRecentFile(pth);
    			}
    		}
    		app.writePersistant();
        } catch (Exception e) {
        	Log.e("CrashHandler", "Error CrashSaving", e);
        }
    	
    	// Kept separate so a session error does not stop the exception from being passed on.
    	try {
			DiagramApp.session.clear();
		} catch (Exception e) {
			Log.e("CrashHandler", "Error clearing session", e);
		}
    
    	/**
    	 * Pass up the exception to any non-crashed system level handlers.
    	 * If that fails, exit directly.
    	 */
    	boolean doExit = false;
    	try {
    		
    		// If the passed-on handler throws, the process exits with status 1; with no previous
    		// handler this method just returns.
    		if(this.orig!=null) orig.uncaughtException(thread, ex);
    	} catch(Exception ex2) {
    		doExit = true;
    	}
    
    	if(doExit) System.exit(1); //signal a problem
    }

    private void writeStackTrace(Throwable ex,String path) throws IOException {

    	
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        ex.printStackTrace(printWriter);
        final String out = result.toString() + "\n";
       
        
    	  BufferedWriter fwrite = new BufferedWriter(
    	        new FileWriter(path));
    	  fwrite.write(out);
    	  fwrite.flush();
    	  fwrite.close();
      
    }

}
