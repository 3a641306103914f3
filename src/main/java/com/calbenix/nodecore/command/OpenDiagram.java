/*
 * Loads a diagram into a Diagram object from either a file path or an input stream. A stream is
 * first saved to the external cache, so the same path-based FileIO read serves both sources. Undo
 * and redo do nothing. An empty path, a null stream, a failed copy or a failed read only sets
 * noOp.
 */
package com.calbenix.nodecore.command;

import android.content.Context;

import com.calbenix.nodecore.Diagram;
import com.calbenix.nodecore.io.FileIO;
import com.calbenix.nodecore.io.Metadata;
import com.calbenix.nodecore.utils.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.util.Random;

public class OpenDiagram extends Command {

  String path = null;
  InputStream istrm = null;
  Context ctx;
  Diagram d;

  public void undo() {
    
  }

  public void redo() {
    
  }

  public void run() {
    if (!noOp) {
      // If no diagram was given, a fresh one is created, and getDiagram then returns it.
      if (d == null) d = new Diagram();
      if (istrm != null) {
        // A stream is first copied to a cache file so FileIO can read it by path. The stream is
        // closed after the copy, whether or not it succeeded.
        File tmpFile = getUniqueCacheName(ctx.getExternalCacheDir(), "download_");
        if (FileUtils.writeStreamToFile(tmpFile, istrm)) {
          path = tmpFile.getPath();
          try { istrm.close(); } catch (Exception e) {}
        } else {
          try { istrm.close(); } catch (Exception e) {}
          noOp = true;
          return;
        }
      }
      Metadata.Document docMeta = new Metadata.Document();
      FileIO fio = new FileIO(path, 0);
      // Both style lists are cleared so the file's styles replace the current ones instead of
      // adding to them; layer 0 is the only layer read into.
      d.nodeStyles.clear();
      d.edgeStyles.clear();
      boolean success = fio.read(d.layer(0), d.nodeStyles, d.edgeStyles, docMeta, d.imgStore, null);
      if (success) {
        // Metadata is applied only after a successful read. For a stream, currFile ends up
        // pointing at the cache copy rather than at any original source.
        docMeta.apply(d);
        d.currFile = path;
        d.updateFrames(false, true);
      } else {
        noOp = true;
      }
    }
  }

  // ------------------------------------------------------
  // Counts up from a random number to find a file with an unused name
  // ------------------------------------------------------

  private static File getUniqueCacheName(File parent, String pfix) {
    int start;
    File uniqueFile;
    // Example: if the random draw is 417 and download_417 already exists, download_418 is tried
    // next, and so on until an unused name is found.
    start = new Random().nextInt(1000);
    uniqueFile = new File(parent, pfix+start);
    while (uniqueFile.exists()) {
      start+=1;
      uniqueFile = new File(parent, pfix+start);
    }
    uniqueFile = new File(parent   , pfix+start);
    return uniqueFile;
  }

  public Diagram getDiagram() { return d; }

  public OpenDiagram(Diagram diagram, InputStream istrm, Context ctx) {
    super("OpenDiagram");
    if (istrm == null) {
      noOp = true;
    } else {
      // ctx is stored only here, because run uses it only when it has a stream to copy into the
      // cache directory.
      this.ctx = ctx;
      this.istrm = istrm;
      d = diagram;
    }
  }

  public OpenDiagram(Diagram diagram, String path) {
    super("OpenDiagram");
    if (path == null || path.length() < 1) {
      noOp = true;
    } else {
      this.path = path;
      d = diagram;
    }
  }
  
}
