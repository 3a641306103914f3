/*
 * Provides static entry points for loading and saving diagrams. Opening runs an OpenDiagram
 * command without a context object and turns its no-op flag into a null result. Metadata and style
 * reads go through FileIO, fill caller-supplied holders, and return null when the read fails.
 * Saves write the whole diagram through FileIO and return its status code.
 */
package com.calbenix.nodecore;

import android.content.Context;
import android.util.Log;

import com.calbenix.nodecore.command.OpenDiagram;
import com.calbenix.nodecore.io.FileIO;
import com.calbenix.nodecore.io.Metadata;
import com.calbenix.nodecore.io.StringRepresentation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class DiagramFile{
    /**
     * Status codes for the save methods; save compares FileIO's result with SUCCESS.
     */
    public static final int SUCCESS = 0;
    public static final int ERROR = 1;
    public static final int ERROR_IMG_MEM = 2;

    public static Diagram open( String filePath ){
        OpenDiagram odCmd = new OpenDiagram( null, filePath );
        odCmd.run();
        // A command left as a no-op produced no diagram, so null is returned instead of whatever
        // getDiagram holds.
        return !odCmd.noOp ? odCmd.getDiagram() : null ;
    }

    public static Diagram open( InputStream istrm, Context ctx ){
        OpenDiagram odCmd = new OpenDiagram( null, istrm, ctx );
        odCmd.run();
        return !odCmd.noOp ? odCmd.getDiagram() : null ;
    }

    public static void clearDownloadCache( Context ctx ){
        File dir = ctx.getExternalCacheDir();
        // external storage may be unavailable
        File[] files = dir != null ? dir.listFiles() : null;
        if( files != null ){
            for( int i = 0; i < files.length; ++i ){
                // Only files whose names start with download_ are deleted. A failed delete is
                // logged and the loop carries on with the remaining files.
                if( files[ i ].getName().startsWith( "download_" ) )
                    if( !files[ i ].delete() )
                        Log.e("clearDownloadCache", "Unabled to delete " + files[ i ].getName() );
            }
        }
    }

    public static StringRepresentation readMetadata(String filePath, Context ctx){
        StringRepresentation md = null;
        // A null or empty path skips reading and gives null, as does a failed read.
        if(filePath != null && filePath.length() >= 1){
            StringRepresentation out = new StringRepresentation();
            FileIO fio = new FileIO( filePath, 0 );
            // Every holder except the last is passed as null, so this read fills only the string
            // representation.
            boolean uh = fio.read(null, null, null, null, null, out);
            if( uh ){ md = out; }
        }
        return md;
    }

    public static Diagram loadStyles(String filePath){
        Diagram d = null;
        if(filePath != null && filePath.length() >= 1 ) {
            FileIO fio = new FileIO(filePath, 0);
            Metadata.Document docMeta = new Metadata.Document();
            d = new Diagram();
            // The new diagram's style lists are emptied first, so after the read they contain only
            // styles from the file.
            d.nodeStyles.clear();
            d.edgeStyles.clear();
            boolean uh = fio.read( null, d.nodeStyles, d.edgeStyles, docMeta, d.imgStore, null );
            // On a failed read the partly filled diagram is discarded and null is returned.
            if( !uh ){ d = null; }
        }
        return d;
    }

    public static int save( Diagram d, String filePath, final Context ctx ){
        FileIO fio = new FileIO( filePath, 0 );
        int res = fio.write( d );
        // Only a successful path save records the file as the diagram's current file; the stream
        // and minimal saves never set it.
        if( res == SUCCESS ) d.currFile = filePath;
        return res;
    }

    public static int save( Diagram d, FileOutputStream strm, final Context ctx ){
        FileIO fio = new FileIO( strm, 0 );
        int res = fio.write( d );
        return res;
    }

    public static int saveMinimal( Diagram d, String filePath, final Context ctx ){
        // Passes 1 rather than 0 as FileIO's second argument, which is the only difference from
        // the matching save overload.
        FileIO fio = new FileIO( filePath, 1 );
        int res = fio.write( d );
        return res;
    }

    public static int saveMinimal( Diagram d, FileOutputStream strm, final Context ctx ){
        FileIO fio = new FileIO( strm, 1 );
        int res = fio.write( d );
        return res;
    }
}
