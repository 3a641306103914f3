/*
 * Keeps the ordered list of open diagram documents and the index of the current one, and mirrors
 * each add, close and restore into the app session. Every opening route runs through the private
 * openDiagram, which reuses an already open path or builds a DiagramContext with an editor, loads
 * a Diagram and hands it to addDiagramContext; the new Document's index then becomes current. Each
 * Document installs its own filter watcher on its context, so reported commands reach its undo
 * history before any outside watcher. Document ids are list positions, so closing or restoring
 * renumbers them and shifts the current index.
 */
package com.calbenix.diagram;

import android.util.Log;

import com.calbenix.nodecore.Diagram;
import com.calbenix.nodecore.DiagramContext;
import com.calbenix.nodecore.DiagramContext.DiagramWatcher;
import com.calbenix.nodecore.DiagramEditor;
import com.calbenix.nodecore.DiagramFile;
import com.calbenix.nodecore.command.AppendStyles;
import com.calbenix.nodecore.command.Command;
import com.calbenix.nodecore.command.PasteData;
import com.calbenix.nodecore.command.ReplaceStyles;
import com.calbenix.nodecore.command.UndoStack;
import com.calbenix.nodecore.io.StringRepresentation;
import com.calbenix.nodecore.shapes.ShapeLib;

import java.io.InputStream;
import java.util.ArrayList;

public class DocumentManager
{
	private ArrayList<Document> documents = new ArrayList<Document>();
	/**
	 * An index into documents, or -1 when none is current, in which case getCurrent returns null.
	 */
	private int currentDoc = -1;
	/**
	 * Both counters are static and shared by every manager; clear resets only the unnamed-document
	 * counter, not the download counter.
	 */
	private static int nextNewDocNumber = 1;
	private static int nextNewDownloadNumber = 1;
	
	public void clear()
	{
		documents.clear();
		currentDoc = -1;
		nextNewDocNumber = 1;
	}

	/**
	 * Each id must equal its list position because stash and save pass the id to the session; this
	 * runs after every removal or restore.
	 */
	private void updateDocIds()
	{
		for( int i = 0; i < documents.size(); i++ )
		{ documents.get(i).id = i; }
	}

	public int addDiagramContext( DiagramContext dc )
	{ return addDiagramContext( dc, false ); }

	private int addDiagramContext( DiagramContext dc, boolean isDownloaded )
	{
		// The new document's index is the list size before it is added, so with two documents open
		// it gets index 2 and becomes current.
		currentDoc = documents.size();
		Document d = new Document( dc, currentDoc );
		if( isDownloaded )
		{
			// Name to display in UI and use for saving
			d.setTitle( DiagramApp.appContext.getResources().getString( R.string.download ) + "_" + nextNewDownloadNumber ++ );
			// Temporary documents never count as having a backing file in hasValidBackingFile,
			// even after a title is set.
			d.setTemporary( true );
		}
		else
		{ d.setTitle( null ); } // Give it a default name

		documents.add( d );
		DiagramApp.session.add( d );

		return currentDoc; // returns the number of the new doc
	}

	public void closeDocument( int docId )
	{
		// The document's watcher is detached from its context before it is dropped from the list.
		documents.get( docId ).close();

		// Remove from the session
		DiagramApp.session.close( docId );

		// Remove from array
		documents.remove( docId );
		updateDocIds();
		// With documents 0 to 3 and current 2, closing 1 moves current to 1 (still the same
		// document). Closing the current 2 selects 1, the one before it; closing a current 0 keeps
		// 0, the next document, or gives -1 once the list is empty.
		if( docId < currentDoc )
			currentDoc--;
		else if( docId == currentDoc )
		{
			if( docId > 0 ) docId--;
			if( documents.size() <= 0 ) currentDoc = -1;
			else currentDoc = docId;
		}
		DiagramApp.session.setCurrentDocId( currentDoc );
	}

	public int getCurrentId()
	{ return currentDoc; }

	public void setCurrent( int id )
	{
		// Out-of-range ids are ignored and leave the current document unchanged.
		if( id >= 0 && id < documents.size() )
			currentDoc = id;
	}

	public Document getCurrent()
	{ return ( currentDoc < 0 ) ? null : get( currentDoc ); }

	public void setUndoLevels( int num )
	{
		for( int i = 0; i < documents.size(); i++ )
		{
			Document d = documents.get( i );
			if( d != null )
			{ d.history.setUndoLevels( num ); }
		}
	}

	public int count()
	{ return documents.size(); }

	public boolean anyUnsaved()
	{
		if( documents.size() < 1 )
			return false;
		
		for( int i = 0; i < documents.size(); i++ )
		{
			if( !get( i ).history.isSaved() )
				return true;
		}
		
		return false;
	}

	public Document get( int id )
	{ return documents.get( id ); }

	public void restoreFromSession()
	{
		// Make sure the shape library is initialized
		if( ShapeLib.library == null )
			ShapeLib.init(DiagramApp.appContext);

		// Starts from the session's saved index and lowers it once for each failed document before
		// it. For example, saved index 3 with document 1 failing gives 2, which still points at
		// the same document.
		currentDoc = DiagramApp.session.getCurrentDocId();
		ArrayList<Integer> toRemove = null;
		
		for( int i = 0; i < DiagramApp.session.documentCount(); i++ )
		{
			Document doc = DiagramApp.session.restore(i);
			if( doc != null )
			{ documents.add( doc ); }
			else
			{
				// Remove from the session
				if( toRemove == null )
				{ toRemove = new ArrayList<Integer> (); }
				toRemove.add( i );

				// Reset the currDoc
				if( i < DiagramApp.session.getCurrentDocId() )
				{ currentDoc--; }
			}
		}
		
		// Remove unrestorable docs from the session
		if( toRemove != null )
		{
			// Going backward keeps the loop from breaking as indices change
			for( int j = toRemove.size() - 1; j >= 0; j-- )
			{
				DiagramApp.session.close( toRemove.get(j) );
			}
		}
		updateDocIds();
		// Clamps the index when the saved current document or the ones after it failed to restore.
		if( currentDoc >= documents.size() )
		{ currentDoc = documents.size() - 1; }
	}
	
	public int openDiagram( String path )
	{ return openDiagram( path, null, false ); }
	
	public int openDiagram( InputStream strm )
	{ return openDiagram( null, strm, false ); }
	
	public int openDiagram( String path, InputStream strm )
	{ return openDiagram( path, strm, false ); }
	
	public void appendDiagram( String path, boolean stylesOnly, boolean replace )
	{
		if( path == null ) return;

		// Appending needs a current document with a file path; a document with no path or the same
		// path as the source is left unchanged.
		String docPath = documents.get(currentDoc).getPath();
		if( docPath == null || docPath.equals( path ) )
        { return; } // Do nothing if path is invalid or the same

		DiagramContext dc = documents.get(currentDoc).dc;
		// The three modes map to ReplaceStyles, AppendStyles or PasteData, each run through the
		// current document's context.
		if( stylesOnly )
		{
			if( replace )
			{
				ReplaceStyles rsCmd = new ReplaceStyles( dc.diagram, path );
				dc.runCommand(rsCmd);
			}
			else
			{
				AppendStyles asCmd = new AppendStyles( dc.diagram, path );
				dc.runCommand(asCmd);
			}
		}
		else
		{
			PasteData pdCmd = new PasteData( dc.editor, path );
			dc.runCommand(pdCmd);
		}
	}
	
	/**
	 * A path already open returns the existing index instead of a second copy. Documents without a
	 * path never match, so stream and blank diagrams always open as new documents, and so does
	 * loading only a file's styles.
	 */
	private int openDiagram( String path, InputStream strm, boolean stylesOnly )
	{
		// Check if this doc is already open
		for( int i = 0; i < documents.size(); i++ )
		{
			String docPath = documents.get(i).getPath();
			if( docPath == null || path == null || stylesOnly ) continue;
			if( docPath.equals( path ) )
			{
				// Return the existing doc
				return i;
			}
		}
		
		DiagramContext dc = new DiagramContext();
		dc.setEditor( new DiagramEditor( dc ) );
		
		Diagram d = null;
		boolean isDownloaded = false;
		// A stream-opened diagram is treated as downloaded; no path and no stream gives an empty
		// Diagram.
		if( strm != null )
		{ d = DiagramFile.open( strm, DiagramApp.appContext ); isDownloaded = true; }
		else if( path == null )
		{ d = new Diagram(); }
		else
		{
			// Loading styles alone does not add the path to the recent files list; only a
			// successful full open does.
			if( stylesOnly )
			{ d = DiagramFile.loadStyles( path );}
			else
			{
				d = DiagramFile.open( path );
				if( d != null )
				{
					// Add to the recent files list
					DiagramApp.appContext.addRecentFile( path );
					DiagramApp.appContext.writePersistant();
				}
			}
		}
		
		// On a failed load no document is added and the caller gets -1.
		if( d == null )
		return -1;
		
		dc.setDiagram( d );
		dc.viewXform.reset();

		// Populate title for new blank diagrams
		return addDiagramContext( dc, isDownloaded );
	}

	public int newDiagram( String stylesPath )
	{
		// Loads the styles from stylesPath into a new document; a null path gives a blank diagram.
		return openDiagram( stylesPath, null, true );
	}

	public int newDiagramFromPreset( String presetName )
	{
		int out = -1;
		String pth = DiagramApp.appContext.stylePresets.getPathFor( presetName );
		// A preset file without readable metadata yields -1 without opening anything.
		StringRepresentation meta = DiagramFile.readMetadata( pth, DiagramApp.appContext );
		if( meta == null )
			return out;
		
		// A built-in preset carrying a positive version different from the built-in table is
		// reloaded from the built-in copy before it is opened.
		if( meta.has( "psetv" ) )
		{
			int psetv = meta.getInt( "psetv" );
			if( psetv > 0 )
			{
				int idx = DiagramApp.appContext.stylePresets.builtinId( presetName );
				if( idx >= 0 && StylePresets.builtinVersions[idx] != psetv )
				{
					Log.i( "newDiagram", "built-in preset updated, loading new one" );
					DiagramApp.appContext.stylePresets.loadBuiltin( idx );
					DiagramApp.appContext.writePersistant();
				}
			}
		}
		
		// The preset is moved up by bubbleUp only when the document actually opened.
		out = openDiagram( pth, null, true );
		if( out >= 0 )
		{ DiagramApp.appContext.stylePresets.bubbleUp( presetName ); }

		return out;
	}

	public enum OpenMode 
	{
		OPEN,
		OPEN_STYLES,
		APPEND,
		APPEND_STYLES,
		REPLACE_STYLES
	}

	public static class Document
	{
		private String title = "";
		private boolean temp = false; // Marks this as a downloaded copy
		public boolean shapeMode = false;
		
		public UndoStack history;
		/**
		 * The outside watcher, set through setDiagramWatcher; mWatcher forwards to it when it is
		 * not null.
		 */
		DiagramWatcher watcher = null;
		
		private DiagramContext dc;
		private int id;
		
		// Filter watcher: records commands in the history and forwards calls
		private DiagramWatcher mWatcher = new DiagramWatcher()
		{
			@Override
			public void onDiagramCommand( DiagramContext ctx, final Command cmd, final boolean done )
			{
				// Recorded before forwarding, so an outside watcher already sees the command in
				// history.
				history.add( cmd );
				if( watcher != null ) watcher.onDiagramCommand( ctx, cmd, done );
			}

			@Override
			public void onDiagramSelectionChanged( DiagramContext ctx, final boolean nullSel )
			{
				if( watcher != null )
				{ watcher.onDiagramSelectionChanged( ctx, nullSel ); }
			}
		};
		
		public Document( DiagramContext dc, int id )
		{
			this.dc = dc;
			this.id = id;
			// The stack size comes from the preferences at creation; setUndoLevels on the manager
			// changes it later for every open document.
			history = new UndoStack( DiagramApp.prefs.UNDO_LEVELS );
			dc.setDiagramWatcher( mWatcher );
		}
		
		public boolean isTemporary()
		{ return this.temp; }
		
		public String getTitle()
		{
			// Unsaved documents show a leading asterisk; getBaseTitle returns the name without it.
			return ( (history != null && !history.isSaved() ) ? "*" : "" ) + title;
		}
		
		public String getBaseTitle()
		{ return title; }
		
		public boolean hasValidBackingFile()
		{ return ( !temp && dc.diagram.currFile != null && dc.diagram.currFile.length() > 0 ); }
		
		public void setTitle( String title )
		{
			String nam = title;
			
			if( title == null || title.length() < 1 )
			{
				// Falls back to the file's base name, and if that is empty, to an unnamed title
				// that uses up one number from the shared counter.
				nam = FileUtils.getBaseName( dc.diagram.currFile );
				if( nam.length() < 1 )
				{ nam = DiagramApp.appContext.getResources().getString( R.string.unnamed ) + "_" + nextNewDocNumber ++; }
			}
			
			this.title = nam;
		}
		
		public String getPath()
		{ return dc.diagram.currFile; }
		
		public int save( String path )
		{
			int erType = R.string.error_save;
			
			// An empty argument falls back to the current path; with neither, the error_save
			// string id is returned.
			if( path == null || path.length() < 1 )
			{ path = getPath(); }
			if( path == null || path.length() < 1 )
			{ return erType; }
			
			// A result of 0 counts as success and returns 0, 2 returns the memory warning id, and
			// any other value returns error_save.
			int res = DiagramFile.save( dc.diagram, path, DiagramApp.appContext );
			if( res == 0 )
			{
				// Add it to the recents list
				DiagramApp.appContext.addRecentFile( path );
				DiagramApp.appContext.writePersistant();
				
				// Recomputes the title from the diagram's current file and marks history saved,
				// which drops the asterisk.
				this.setTitle( null );
				history.setSaved( true );
				Log.i( "Save file", String.valueOf(res) );
				
				DiagramApp.session.unstash( id, this );

				erType = 0;
			}
			else if( res == 2 )
			{ erType = R.string.warn_memory_save; }
			
			return erType;
		}
		
		public void setDiagramWatcher( DiagramWatcher watcher )
		{ this.watcher = watcher; }
		
        public void clearDiagramWatcher()
        {
	        this.watcher = null;
        }
        
        public void setDiagramContext( DiagramContext dc )
        {
        	// The old context is detached first so it stops feeding this document's history.
        	if( this.dc != null )
        	{ this.dc.clearDiagramWatcher(); }
        	
	        this.dc = dc;
	        this.dc.setDiagramWatcher( mWatcher );
        }
        
        public void setTemporary( boolean yes )
        { this.temp = yes; }
        
        public DiagramContext getDiagramContext()
        { return dc; }
        
        /**
         * Only detaches the watcher; removal from the list and the session is done by
         * closeDocument.
         */
        private void close()
        { dc.clearDiagramWatcher(); }
        
        public void stash()
        {
        	// Relies on id matching the list position, which updateDocIds maintains.
        	DiagramApp.session.stash( id, this );
        }
    }
}
