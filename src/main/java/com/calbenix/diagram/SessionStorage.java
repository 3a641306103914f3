/*
 * Keeps the set of open documents alive across app restarts in app-private storage: a
 * Java-serialized manifest of per-document entries plus, for documents with unsaved changes,
 * minimal copies of their diagrams in temp files. An entry's id is its index in the session list,
 * so stash, unstash, restore and close address entries by position. Any later call needs the
 * session object first, and only readManifest or clear creates it. writeManifest persists the
 * list. restore rebuilds a Document from the temp copy when one exists and from the backing path
 * otherwise.
 */
package com.calbenix.diagram;

import android.content.Context;
import android.util.Log;

import com.calbenix.diagram.DocumentManager.Document;
import com.calbenix.nodecore.Diagram;
import com.calbenix.nodecore.DiagramContext;
import com.calbenix.nodecore.DiagramEditor;
import com.calbenix.nodecore.DiagramFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class SessionStorage {

		/**
		 * clear removes files by these two names, so temp copies must keep this prefix to be
		 * cleaned up.
		 */
		private static String MANIFEST_FILENAME = "SESSION_MANIFEST";
		private static String TEMP_FILE_PREFIX = "SDOC_";

		public static class SessionEntry implements Serializable {
			private static final long serialVersionUID = 5477043048964307466L;
			public String title;
			public boolean isTemp;
			public String baseFile;
			public String tmpFile = null;
			public int tmpId = -1;
			public boolean needsSave;
			public int localSaveTracker = 1;
			public float viewX, viewY, viewScale;
		}

		private static class Session implements Serializable {
			private static final long serialVersionUID = -8552756262268606889L;
			public ArrayList<SessionEntry> entries;
			/**
			 * -1 means no document is current.
			 */
			public int currentDocument = -1;
			/**
			 * Counts up to give each entry a distinct temp file name and is reset to 0 only by
			 * clear.
			 */
			public int nextTmpId = 0;
		}

		private Context ctx;
		private Session session = null;
		
		public SessionStorage(Context ctx) {
			this.ctx = ctx;
		}
		
		/**
		 * A document that is saved and has a valid backing file needs no temp copy, so its entry
		 * is refreshed and any old copy deleted. Otherwise the current diagram is written to a
		 * temp file and the entry's metadata updated.
		 */
		public void stash(int id, Document doc) {
			// if document has been saved and since then 
			// we haven't made some more changes then we just
			// delete the temporary file
			if(doc.history.isSaved() && doc.hasValidBackingFile()) {
				unstash(id, doc);
			} else {
				// store current state of document to a temporary file
				SessionEntry entry = session.entries.get(id);
				
				// register tracker to check for saves while document is open
				if(doc.history.numSaveTrackers() < 2) {
					entry.localSaveTracker = doc.history.addSaveTracker();
				}

				// assign the backing path in case it wasn't there already
				entry.baseFile = doc.getPath();
				
				// if no valid backing file, not saved, or not stashed since the last change
				if(!doc.history.isSaved() || !doc.hasValidBackingFile() || !doc.history.isSaved(entry.localSaveTracker)) {
				
					// A stashed entry keeps its id and file name, so each new stash overwrites the
					// same temp file.
					if(entry.tmpId < 0) {
						entry.tmpId = session.nextTmpId++;
					}
					
					if(entry.tmpFile == null) {
						entry.tmpFile = TEMP_FILE_PREFIX + entry.tmpId;	
					}
				
					try {
						FileOutputStream fos = ctx.openFileOutput(entry.tmpFile, Context.MODE_PRIVATE);
						int res = DiagramFile.saveMinimal(doc.getDiagramContext().diagram, fos, DiagramApp.appContext);
						if(res != 0) {
							Log.e("SessionStorage", "Error stashing diagram");
						} else {
							// The local tracker is marked saved only after a successful write, so
							// a failed stash is not recorded as current.
							doc.history.setSaved(entry.localSaveTracker, true);
						}
					}
					catch(Exception exc) {
						Log.e("SessionStorage", "Exception stashing diagram", exc);
					}
				}

				// remember meta data
				entry.needsSave = !doc.history.isSaved();
				entry.title = doc.getBaseTitle();
				entry.isTemp = doc.isTemporary();
				entry.viewX = doc.getDiagramContext().viewXform.getX();
				entry.viewY = doc.getDiagramContext().viewXform.getY();
				entry.viewScale = doc.getDiagramContext().viewXform.scale();
				
			}
		}

		/**
		 * Deletes the temp copy and clears its name, so a later restore opens baseFile directly.
		 */
		public void unstash(int id, Document doc) {
			SessionEntry entry = session.entries.get(id);
			entry.baseFile = doc.getPath();
			if(entry.tmpFile != null) {
				ctx.deleteFile(entry.tmpFile);
			}
			entry.tmpFile = null;
			entry.needsSave = false;
			entry.title = doc.getBaseTitle();
			entry.isTemp = doc.isTemporary();
			entry.viewX = doc.getDiagramContext().viewXform.getX();
			entry.viewY = doc.getDiagramContext().viewXform.getY();
			entry.viewScale = doc.getDiagramContext().viewXform.scale();
		}
		
		/**
		 * Returns null when the diagram cannot be opened from the chosen file.
		 */
		public Document restore(int id) {
			Document doc = null;
			SessionEntry entry = session.entries.get(id);
			
			Diagram d;
			DiagramContext dc = new DiagramContext();
			dc.setEditor(new DiagramEditor(dc));

			if(entry.tmpFile != null) {
				d = DiagramFile.open(ctx.getFileStreamPath(entry.tmpFile).getAbsolutePath());
				if(d == null) return doc;
				// The diagram was loaded from the temp copy, so its current file is reset to the
				// stored base path rather than the temp location.
				d.currFile = entry.baseFile;
				dc.setDiagram(d);
				dc.viewXform.moveTo(entry.viewX, entry.viewY, false);
				dc.viewXform.setScale(entry.viewScale); 
			} else {
				d = DiagramFile.open(entry.baseFile);
				if(d == null) return doc;
				dc.setDiagram(d);
				dc.viewXform.moveTo(entry.viewX, entry.viewY, false);
				dc.viewXform.setScale(entry.viewScale);
			}
			
			doc = new Document(dc, id);
			if(entry.needsSave) doc.history.setNeedsSave();
			doc.setTemporary(entry.isTemp);
			doc.setTitle(entry.title);
			
			return doc;
		}
		
		/**
		 * Removing by index moves every later entry down one place, so their ids drop by one.
		 */
		public void close(int id) {
			SessionEntry entry = session.entries.get(id);
			if(entry.tmpFile != null) {
				ctx.deleteFile(entry.tmpFile);
			}
			session.entries.remove(id);
		}
		
		/**
		 * The new entry is appended, so its id is the list size minus one, and it is filled from
		 * the document with no temp copy.
		 */
		public void add(Document doc) {
			SessionEntry entry = new SessionEntry();
			session.entries.add(entry);
			unstash(session.entries.size() - 1, doc);
		}
		
		public int documentCount() {
			return session.entries.size(); 
		}
		
		public int getCurrentDocId() { 
			return session.currentDocument;
		}
		
		public void setCurrentDocId(int val) {
			
			session.currentDocument = val; 
		}
		
		/**
		 * Deletes the manifest and every prefix-named file in app storage, then empties the
		 * existing session or creates a new one.
		 */
		public void clear() {
			String[] files = ctx.fileList();

			// delete any files that we created
			for(int i=0; i<files.length; i++) {
				if(files[i].equals(MANIFEST_FILENAME) || files[i].startsWith(TEMP_FILE_PREFIX)) {
					ctx.deleteFile(files[i]);
				}
			}

			if(session == null) {
				session = new Session();
				session.entries = new ArrayList<SessionEntry>();
			} else {
				session.entries.clear();	
			}
			session.currentDocument = -1;
			session.nextTmpId = 0;
		}
		
		/**
		 * Returns true only when a non-null session was read. Otherwise it installs an empty
		 * session and returns false, so callers can always proceed.
		 */
		public boolean readManifest() {  
			File fpManifest = ctx.getFileStreamPath(MANIFEST_FILENAME);

			if(fpManifest.exists()) {
				try (FileInputStream fis = ctx.openFileInput(MANIFEST_FILENAME);
					ObjectInputStream ois = new ObjectInputStream(fis)) {
					session = ((Session) ois.readObject());
					if(session != null) {
						return true;
					}
				} catch (FileNotFoundException exc) {
					
				} catch (Exception exc) {
					Log.e("SessionStorage", "Unable to read manifest for unknown reason", exc);
				}
			}
			
			// fall back
			{
				// nextTmpId keeps its default of 0 here.
				session = new Session();
				session.entries = new ArrayList<SessionEntry>();
				session.currentDocument = -1;
			}
			
			return false;
		}
		
		public void writeManifest() { 

			File fpManifest = ctx.getFileStreamPath(MANIFEST_FILENAME);
			
			// only persist data if we have some data to persist OR it already exists on disk (because we may have just deleted stuff)
			if(fpManifest.exists() || (session != null && session.entries.size() >= 1)) {
				try (FileOutputStream fos = ctx.openFileOutput(MANIFEST_FILENAME, Context.MODE_PRIVATE);
					ObjectOutputStream oos = new ObjectOutputStream(fos)) {
					oos.writeObject(session);
				} catch (Exception e) {
					Log.e("SessionStorage", "Unable to store manifest for some reason", e);
				}
			}
		}
		
	}
