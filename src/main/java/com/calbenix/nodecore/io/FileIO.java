package com.calbenix.nodecore.io;

import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.calbenix.nodecore.Diagram;
import com.calbenix.nodecore.DiagramData;
import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.edge.EdgeStyle;
import com.calbenix.nodecore.node.Fill;
import com.calbenix.nodecore.node.FrameNode;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.node.NodeStyle;
import com.calbenix.nodecore.shapes.ShapeSet;
import com.calbenix.nodecore.utils.FileUtils;
import com.calbenix.nodecore.utils.ImageStore;
import com.calbenix.nodecore.utils.ImageStore.Image;
import com.calbenix.nodecore.utils.ZipDatabase;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The {@code FileIO} is the file serialize/deserialize class that handles
 * both import and export.  Versioning is handled by mapping a string tag that
 * was written to the file itself, to an actual class that knows how to read and
 * write that version.
 */
public class FileIO
{
    /**
     * Mode values that callers keep in the public flags field alongside WRITE_MINIMAL.
     */
    public static final int OPEN          = 0;
    public static final int IMPORT        = 1;
    public static final int IMPORT_STYLES = 2;
    public static final int REPLACE_STYLES= 3;

    /**
     * Flag bit: when set, write() always uses the plain text format, even if the diagram has
     * embedded images, so no image data is stored.
     */
    public static final int WRITE_MINIMAL = 1 << 0;

    /**
     * Return codes of write(), writeZip() and writePlain(); 0 means success.
     */
    public static final int ERROR = 1;
    public static final int ERROR_IMG_MEM = 2;

    /**
     * When non-null, this stream is written to instead of a file. A writer sets it back to null as
     * soon as it wraps it, and closing that writer closes this stream.
     */
    FileOutputStream    outStream = null;   // for exporting file content
    String              filename;           // for final filename
    String              tmpFilename;        // for temporary file output.
    ZipFile             zipFile   = null;   // current zip file we are reading

    HashSet<Image>  usedImages;

    FileCurrent     fversion;   // the current file version instance
    /**
     * Static, so it is shared by every FileIO instance; it stays true only between the start and
     * end of write().
     */
    public static boolean saving = false;   // true while a file is being written

    /* import aids */
    public int flags = 0;
    SparseArray<Node>       nodeMap;
    SparseArray<NodeStyle>  nodeStyleMap;
    SparseArray<EdgeStyle>  edgeStyleMap;
    /**
     * Per shape set, maps a shape id read from the file to the id it was embedded under. Rebuilt
     * at the start of every readDiagram().
     */
    private HashMap<ShapeSet.Identifier,SparseIntArray>  embedMap = null;
    HashMap<String,ArrayList<Fill>>  fillsByImageRef;
    HashMap<String,ArrayList<Node>>  nodesByImageRef;
    HashMap<String,Image>            imagesByImageRef;

    /**
     * The {@code versionTable} is a map that goes from the file format version string
     * to the class that implements the reader and/or writer of that file format version.
     */
    private static final Map<String, Class<? extends FileCurrent> > versionTable;

    static {
        // Keys are the text after the first '.' of the header line, for example "V" in
        // "nsdia.V\n". Each class needs a public constructor taking a FileIO (see versParams).
        Map<String, Class<? extends FileCurrent> > vmap = new HashMap<String, Class<? extends FileCurrent> >();

        vmap.put( File0s1.getVersionString(), File0s1.class );
        vmap.put( File0s2.getVersionString(), File0s2.class );
        vmap.put( FileCurrent.getVersionString(), FileCurrent.class );

        // Read-only after class initialization, so lookups need no locking.
        versionTable = Collections.unmodifiableMap( vmap );
    }

    /**
     * Constructor signature looked up reflectively in getFileVersion(); a version class without a
     * public FileIO constructor cannot be read.
     */
    private static final Class<?>[] versParams = { FileIO.class };

    /**
     * Construct file import/export filter.
     * @param filename  name of file
     */
    public FileIO( String filename, int flags )
    {
        this.filename = filename;
        this.outStream = null;

        this.flags = flags;
    }

    /**
     * Construct file export filter.
     * @param outStrm output stream
     */
    public FileIO( FileOutputStream outStrm, int flags )
    {
        this.filename  = null;
        this.outStream = outStrm;

        this.flags = flags;
    }

    /**
     * Write the entire diagram data to the file.
     * @param diagram   the diagram data to be written.
     */
    public int write( Diagram diagram )
    {
        return write( diagram, false );
    }

    /**
     * Write the diagram data to the file, with option to write style information only.
     * @param diagram   the diagram data to be written.
     * @param styleOnly     when true, only style information is written to the file, otherwise,
     *          only given diagram data is written to the file.
     */
    public int write( Diagram diagram, boolean styleOnly )
    {
        // A FileIO built from a stream has a null filename, so tmpFilename is null and the rename
        // below is skipped. Otherwise output goes to a unique temporary name, and filename is not
        // touched unless the write succeeds.
        if ( outStream != null )
            tmpFilename = filename;
        else
            tmpFilename = FileUtils.getUniqueFilename(filename);

        saving = true;  // flag that we are writing the file

        fversion = new FileCurrent(this);

        int res = 0;
        // The zip path always writes the full diagram and ignores styleOnly; only the plain path
        // can write styles alone.
        if ( needsZip( diagram ) && (flags & WRITE_MINIMAL) == 0 )
        {
            // Done before writeZip(), which encodes every embedded image and returns ERROR_IMG_MEM
            // if one cannot be written.
            diagram.imgStore.clearCache();
            System.gc();
            res = writeZip( diagram );
        }
        else
        {
            res = writePlain( diagram, styleOnly );
        }

        // Rename only after a successful write. On any error, or if the rename fails, the existing
        // file keeps its old content.
        if ( tmpFilename != null && res == 0 && !tmpFilename.equals( filename ) )
        {
            File tmpFile = new File( tmpFilename );
            boolean succs = tmpFile.renameTo( new File( filename ) );
            if ( !succs )
                res = ERROR;
        }

        // Reset on every return path of write(), including errors.
        saving = false;

        return res;
    }

    /**
     * Generate the unique version header string for the current version.
     * @return  the version header string
     */
    public String getVersionHeader()
    {
        /* the header is the format tag and version, followed by end-of-line */
        return "nsdia."+ FileCurrent.getVersionString() +"\n";
    }

    /**
     * Write the given diagram data to a {@code ZipFile}.  The file is in the following format.
     * META (the version header)
     * DIAGRAM (diagram data in string format)
     * followed by one entry per embedded image.
     *
     * @param  diagram  the diagram data to write to the file
     * @return returns 0 on success, {@code ERROR} if the zip file cannot be written to disk,
     *         or {@code ERROR_IMG_MEM} if an image could not be written.
     */
    public int writeZip( Diagram diagram )
    {
        // Zip layout: entry "META" holds only the version header, entry "DIAGRAM" holds the text
        // body, and each embedded image gets an entry named by its ref name.
        String sysMeta = getVersionHeader();
        ZipOutputStream outZip = null;
        try {
            if ( outStream != null )
            {
                outZip = new ZipOutputStream( new BufferedOutputStream( outStream ) );
                // The zip stream now owns outStream; closing outZip closes it.
                outStream = null;
            }
            else
            {
                outZip = new ZipOutputStream( new BufferedOutputStream(  new FileOutputStream( tmpFilename ) ) );
            }

            ZipEntry metaEntry = new ZipEntry( "META" );
            outZip.putNextEntry( metaEntry );

            FileUtils.writeStringToStream( sysMeta, outZip );

            outZip.closeEntry();

            /* create new zip entry & write diagram */
            ZipEntry diaEntry = new ZipEntry( "DIAGRAM" );
            outZip.putNextEntry( diaEntry );

            // writeDiagram() resets usedImages and fills it while encoding, so it must run before
            // the image loop below.
            String dgram = writeDiagram( diagram, false );
            FileUtils.writeStringToStream( dgram, outZip );

            outZip.closeEntry();

            /* write out all embedded images */
            for ( Image img : usedImages )
            {
                // Non-embedded images get no entry of their own; only their "image:" line in
                // DIAGRAM refers to them.
                if ( img.isEmbedded() )
                {
                    ZipEntry ientry = new ZipEntry( img.getRefName() );
                    outZip.putNextEntry( ientry );

                    /* write image to file */
                    boolean res = FileUtils.writeImageToStream(img, outZip, diagram.maxImgEmbedRes, false);
                    if ( !res )
                    {
                        // On an image failure the archive is closed with the entries written so
                        // far. The non-zero result makes write() skip the rename.
                        ImageStore.makeMemWarning = false;
                        outZip.closeEntry();
                        outZip.close();
                        return ERROR_IMG_MEM;
                    }
                    outZip.closeEntry();
                }
            }

            outZip.close();
        }
        catch( IOException err ) {
            Log.e( "Write", "Error writing file", err );
            if ( outZip != null )
                try { outZip.close(); } catch( IOException e ) { }
            return ERROR;
        }

        return 0;
    }

    /**
     * Write the given diagram data to a plain ASCII file.
     * The version header is written at the beginning, followed by the diagram.
     * <p>Embedded images are not written to a plain file.</p>
     * @param diagram the diagram data to write to the file.
     *
     * @return returns 0 on success, or {@code ERROR} if the file cannot be saved.
     */
    private int writePlain( Diagram diagram, boolean styleOnly )
    {
        String sysMeta = getVersionHeader();

        BufferedWriter fwrite = null;
        try {
            if ( outStream != null )
            {
                // OutputStreamWriter without a charset uses the platform default encoding.
                fwrite = new BufferedWriter( new OutputStreamWriter( outStream ) );
                outStream = null;
            }
            else
            {
                fwrite = new BufferedWriter( new FileWriter( tmpFilename ) );
            }
            fwrite.write( sysMeta );

            String dgram = writeDiagram( diagram, styleOnly );
            fwrite.write( dgram );
            fwrite.flush();
            fwrite.close();
        }
        catch( IOException err )
        {
            Log.e( "Write", "Error writing file", err );
            if ( fwrite != null )
                try { fwrite.close(); } catch( IOException e ) { }
            // Also cleared here because writePlain() can be reached without going through write().
            saving = false;
            return ERROR;
        }

        return 0;
    }

    /**
     * Convert the diagram data to a string format.
     * @param diagram the diagram data to be written.
     * @return returns the string format of the diagram.
     */
    private String writeDiagram( Diagram diagram, boolean styleOnly )
    {
        // Line order is meta, shapes, estyle, nstyle, layer objects, then image lines. The reader
        // depends on images coming after everything that references them.
        StringBuilder out = new StringBuilder();

        /* encode documental metadata into file */
        Metadata.Document docMeta = new Metadata.Document( diagram );

        String tmp = fversion.encode( docMeta );
        if ( tmp.length() > 0 )
            out.append( "meta:"+ tmp +"\n" );

        // A null blob means there are no shapes to store, and no "shapes:" line is written.
        String shapeBlob = fversion.encodeShapes(diagram.nodeStyles);
        if ( shapeBlob != null )
            out.append( "shapes:"+ shapeBlob +"\n" );



        // Every encoder below may add to this set through getImageRef(), so it must be cleared
        // before any style or layer is encoded.
        usedImages = new HashSet<Image>();

        // Styles are written before layers, so the reader's style id tables are complete before
        // any node or edge line is reached.
        int i, l;
        /* styles are written first */
        for ( i = 0; i < diagram.edgeStyles.size(); i++ )
        {
            out.append( "estyle:"+ fversion.encode( diagram.edgeStyles.get( i ) ) +"\n" );
        }

        for ( i = 0; i < diagram.nodeStyles.size(); i++ )
        {
            out.append( "nstyle:"+ fversion.encode( diagram.nodeStyles.get( i ) ) +"\n" );
        }

        if ( !styleOnly )
        {
            /* diagram data objects are written from layer 0 to layer N */
            for ( l = 0; l < diagram.layerCount(); l++ )
            {
                // Appends the layer's objects straight to the builder, one line per object.
                fversion.encode( out, diagram.layer( l ) );
            }
        }

        /* images are written out */
        if ( usedImages.size() > 0 )
        {
            // Written last: readDiagram() drops "image:" lines when no fill or node has asked for
            // an image ref by that point.
            for ( Image img : usedImages )
            {
                out.append( "image:"+ fversion.encode( img ) +"\n" );
            }
        }

        return out.toString();
    }

    /**
     * Check to see if diagram requires a {@code ZipFile} to be created.
     *
     * @param diagram   the diagram data to be written to the file
     * @return returns {@code true} if the file requires embedded images
     *    and thus requires a zip file.
     */
    public boolean needsZip( Diagram diagram )
    {
        int i;

        /* check styles for background images */
        for ( i = 0; i < diagram.nodeStyles.size(); i++ )
        {
            NodeStyle ns = diagram.nodeStyles.get( i );
            // A child background fill only counts when the shape is frame-only; any non-embedded
            // image never forces a zip.
            if ( (ns.bgFill.isImage() && ns.bgFill.img != null && ns.bgFill.img.isEmbedded()) ||
                ( ns.getShape().isFrameOnly() && ns.childBgFill.isImage() && ns.childBgFill.img != null && ns.childBgFill.img.isEmbedded() ) )
            {
                return true;
            }
        }

        /* check all nodes for embedded images */
        for ( Node n: diagram.allNodesFrames() )
        {
            // allNodesFrames() is scanned so that frames are checked as well as plain nodes.
            if ( n.img != null  &&  n.img.isEmbedded() )    return true;
        }

        return false;
    }

    private boolean hasImage( Node n )
    {
        return n.img != null;
    }

    private boolean hasImage( NodeStyle ns )
    {
        // Unlike needsZip(), this counts any image, embedded or not.
        return (ns.bgFill.isImage() && ns.bgFill.img != null) ||
            ( ns.getShape().isFrameOnly() && ns.childBgFill.isImage() && ns.childBgFill.img != null );
    }

    /**
     * Read the diagram file from the file systems.  The file is assumed to be either
     * in a packaged zip format or a plain ascii format.
     *
     * @param  srcData      the diagram data to populate given data and diagram style information.
     * @param  nodeStyles   the diagram style descriptions to append to, or {@code null} if
     *         only diagram data should be parsed.
     * @param  edgeStyles   the edge style descriptions to append to, or {@code null} if
     *         only diagram data should be parsed.
     * @param  docMeta      the documental metadata associated with the file, or {@code null} if
     *         only diagram data should be parsed.
     * @param  imgStore     the diagram image store to place embedded images into, in
     *              order to share with other diagrams, or {@code null} if not required.
     * @param  usrMeta      the user metadata associated with the file, or {@code null} if
     *         only diagram data should be parsed.
     * @return  returns {@code true} if the file was successfully read, {@code false} otherwise.
     */
    public boolean read( DiagramData srcData, ArrayList<NodeStyle> nodeStyles,
        ArrayList<EdgeStyle> edgeStyles,
        Metadata.Document docMeta, ImageStore imgStore,
        StringRepresentation usrMeta )
    {
        boolean res = false;
        try
        {
            String zipfile = filename;
            // A file that is not a zip archive surfaces as a ZipException and falls back to the
            // plain reader. A null result leaves res false, and any other IOException also yields
            // false.
            zipFile = ZipDatabase.get( zipfile );

            if ( zipFile != null )
                res = readZip( srcData, nodeStyles, edgeStyles, docMeta, imgStore, usrMeta );
        }
        catch( ZipException err )
        {
            zipFile = null;
            res = readPlain( srcData, nodeStyles, edgeStyles, docMeta, imgStore, usrMeta );
        }
        catch( IOException err ) { }

        if ( !res )
            Log.e( "fileio", "unable to read file: "+ filename );

        return res;
    }

    /**
     * Extract the fileformat version string from the current string and
     * create the appropriate fileformat object based on the version string.
     *
     * @param  meta the source string
     * @return the remainding string to be parsed based on version.
     */
    private String getFileVersion( String meta )
    {
        String s = null;
        // Only headers starting with "fdia" or "nsdia" are accepted; anything else returns null.
        if ( meta.startsWith("fdia") || meta.startsWith("nsdia") )
        {
            int tsplit = meta.indexOf('.');

            if ( tsplit >= 0 )
            {
                int end = meta.indexOf('\n');
                // The newline must come after the first dot. For "nsdia.V\nbody", tsplit is 5 and
                // end is 7, so vers is "V" and "body" is returned.
                if ( end > tsplit )
                {
                    String vers = meta.substring(tsplit+1, end);

                    try
                    {
                        // An unknown version makes get() return null, and the resulting exception
                        // is caught. fversion then keeps whatever instance it held before.
                        fversion = versionTable.get(vers).getConstructor(versParams).newInstance(this);
                        s = meta.substring(end+1);
                    }
                    catch( Exception e )
                    {
                        Log.e( "Invalid Version:", vers );
                        s = null;
                    }
                }
            }
        }
        return s;
    }

    /**
     * Read from a packaged zip file which contains the diagram data
     * and all used embedded images.  Extract the system/user metadata
     * first to identify the version of the file format, then parse the diagram.
     *
     * @param  srcData      the diagram data to populate given data and diagram style information.
     * @param  nodeStyles   the diagram style descriptions to append to, or {@code null} if
     *         only diagram data should be parsed.
     * @param  edgeStyles   the edge style descriptions to append to, or {@code null} if
     *         only diagram data should be parsed.
     * @param  docMeta      the documental metadata associated with the file, or {@code null} if
     *         only diagram data should be parsed.
     * @param  imgStore     the diagram image store to place embedded images into, in
     *              order to share with other diagrams, or {@code null} if not required.
     * @param  usrMeta      the user metadata associated with the file, or {@code null} if
     *         only diagram data should be parsed.
     * @return  returns {@code true} if the file was successfully read, {@code false} otherwise.
     */
    private boolean readZip( DiagramData srcData, ArrayList<NodeStyle> nodeStyles,
        ArrayList<EdgeStyle> edgeStyles, Metadata.Document docMeta, ImageStore imgStore,
        StringRepresentation usrMeta )
    {
        /* read system metadata */
        ZipEntry entry = zipFile.getEntry( "META" );
        // A zip without a META entry is rejected before any version is chosen.
        if ( entry == null )
            return false;

        String metaStrn;
        try {
            /* grab the string */
            InputStream istrm = zipFile.getInputStream( entry );
            metaStrn = FileUtils.stringFromStream( istrm );
            istrm.close();
        } catch( IOException err )
        {
            return false;
        }

        boolean res = false;

        metaStrn = getFileVersion( metaStrn );
        if ( metaStrn != null  &&  fversion != null )
        {
            // In a zip, user metadata follows the header inside the META entry. In a plain file it
            // follows the header in the same text (see readPlain).
            if ( usrMeta != null )
                fversion.decode( metaStrn, usrMeta );

            /* only retrieve the metadata if that is all that is requested */
            if ( srcData == null && nodeStyles == null && edgeStyles == null && docMeta == null )
                return true;

            // Reached only when diagram data, styles or document metadata were requested.
            entry = zipFile.getEntry( "DIAGRAM" );
            if ( entry == null )
                return false;
            try {
                /* grab the string */
                InputStream istrm = zipFile.getInputStream( entry );
                String dia = FileUtils.stringFromStream( istrm );
                istrm.close();

                res = readDiagram( dia, srcData, nodeStyles, edgeStyles, docMeta, imgStore );
            } catch( IOException err ) {
                return false;
            }
        }

        return res;
    }

    /**
     * Extract the fileformat version string from the current string and
     * read each line in the file.  Parse the line to determine the object
     * type it represents, then invokes appropriate parse method on that line.
     *
     * @param  srcData      the diagram data to populate given data and diagram style information.
     * @param  nodeStyles   the diagram style descriptions to append to, or {@code null} if
     *         only diagram data should be parsed.
     * @param  edgeStyles   the edge style descriptions to append to, or {@code null} if
     *         only diagram data should be parsed.
     * @param  docMeta      the documental metadata associated with the file, or {@code null} if
     *         only diagram data should be parsed.
     * @param  imgStore     the diagram image store to place embedded images into, in
     *              order to share with other diagrams, or {@code null} if not required.
     * @param  usrMeta      the user metadata associated with the file, or {@code null} if
     *         only diagram data should be parsed.
     * @return  returns {@code true} if the file was successfully read, {@code false} otherwise.
     */
    private boolean readPlain( DiagramData srcData, ArrayList<NodeStyle> nodeStyles,
        ArrayList<EdgeStyle> edgeStyles, Metadata.Document docMeta, ImageStore imgStore,
        StringRepresentation usrMeta )
    {
        try {
            FileInputStream finput = new FileInputStream( filename );
            String in = FileUtils.stringFromStream( finput );

            in = getFileVersion( in );
            if ( in != null  &&  fversion != null )
            {
                // decode() returns the text left after the user metadata, and that remainder is
                // parsed as the diagram body.
                if ( usrMeta != null )
                    in = fversion.decode( in, usrMeta );

                /* only retrieve the metadata if that is all that is requested */
                if ( srcData == null && nodeStyles == null && edgeStyles == null && docMeta == null )
                    return true;

                return readDiagram( in, srcData, nodeStyles, edgeStyles, docMeta, imgStore );
            }
        } catch( FileNotFoundException err ) {
            return false;
        }

        return false;
    }

    /**
     * Parse a string containing the diagram data and insert into desired
     * container.
     *
     * @param  in           the string to be parsed.
     * @param  srcData      the diagram data to populate given data and diagram style information.
     * @param  nodeStyles   the diagram style descriptions to append to, or {@code null} if
     *         only diagram data should be parsed.
     * @param  edgeStyles   the edge style descriptions to append to, or {@code null} if
     *         only diagram data should be parsed.
     * @param  docMeta      the documental metadata associated with the file, or {@code null} if
     *         only diagram data should be parsed.
     * @param  imgStore     the diagram image store to place embedded images into, in
     *              order to share with other diagrams, or {@code null} if not required.
     * @return  returns {@code true} if the file was successfully read, {@code false} otherwise.
     */
    private boolean readDiagram( String in, DiagramData srcData, ArrayList<NodeStyle> nodeStyles,
        ArrayList<EdgeStyle> edgeStyles, Metadata.Document docMeta, ImageStore imgStore )
    {
        /* id-translation tables for nodes and styles */
        nodeMap = new SparseArray<Node>();
        nodeStyleMap = new SparseArray<NodeStyle>();
        edgeStyleMap = new SparseArray<EdgeStyle>();

        /* id-translation table for embeded shapeset shape-id's */
        embedMap = new HashMap<ShapeSet.Identifier,SparseIntArray>();

        /* deferred image references, resolved after all objects are read */
        fillsByImageRef = new HashMap<String,ArrayList<Fill>>();
        nodesByImageRef = new HashMap<String,ArrayList<Node>>();
        imagesByImageRef = new HashMap<String,Image>();

        /* read all saved objects */
        int lastLen = 0;
        // Stops when 3 or fewer characters remain, or when a pass consumed nothing. The length
        // check keeps malformed input from looping forever.
        while ( in.length() > 3  &&  lastLen != in.length() )
        {
            // After each object, the rest of its line is dropped. If no newline remains, indexOf
            // gives -1 and the whole string is kept.
            lastLen = in.length();

            /* get data-type and get rid of its prefix */
            if ( in.indexOf(':') < 0 )
                break;

            // The type is the text before the first ':' anywhere in the remaining input.
            String type = in.substring( 0, in.indexOf( ':' ) );

            if ( in.indexOf( '{' ) < 0 )
                break;

            in = in.substring( in.indexOf( '{' ) );

            // A skipped object is left starting at '{'. The next pass reads a non-matching type
            // from inside it, and the unknown-type branch drops it up to the first '}'.
            if ( type.equals( "meta" ) )
            {
                if ( docMeta == null )
                    continue;

                in = fversion.decode( in, docMeta );
            }
            else if ( type.equals( "estyle" ) )
            {
                if ( edgeStyles == null )
                    continue;

                EdgeStyle es = new EdgeStyle();
                // The id given by the constructor is kept. The id read from the file only keys the
                // translation table, so loaded styles never reuse file ids.
                int tid = es.id;
                in = fversion.decode( in, es );
                edgeStyleMap.put(es.id, es);
                /* make sure the style id is assigned so we can work with added styles */
                es.id = tid;
                edgeStyles.add( es );
            }
            else if ( type.equals( "nstyle" ) )
            {
                if ( nodeStyles == null )
                    continue;

                NodeStyle ns = new NodeStyle();
                int tid = ns.id;
                in = fversion.decode( in, ns, imgStore );
                nodeStyleMap.put(ns.id, ns);
                /* make sure the style id is assigned so we can work with added styles */
                ns.id = tid;
                nodeStyles.add( ns );
            }
            else if ( type.equals( "node" ) )
            {
                if ( srcData == null )
                    continue;

                StringRepresentation sr = new StringRepresentation();
                in = sr.fromString( in );
                // Type 2 is read as a FrameNode; every other value, including a missing one, gives
                // a plain Node.
                int ntype = sr.getInt("type");
                Node n;
                if (ntype == 2)
                    n = new FrameNode();
                else
                    n = new Node();

                // The file id goes into nodeMap for later id translation, then the node gets back
                // its freshly allocated id.
                int tid = n.id;
                fversion.decode( sr, n, imgStore );
                nodeMap.put(n.id, n);
                /* make sure the node id is assigned so we can work with added nodes */
                n.id = tid;
                srcData.addNode( n );
            }
            else if ( type.equals( "edge" ) )
            {
                if ( srcData == null )
                    continue;

                // The endpoints start as null and are filled by decode(). Edge ids get no
                // translation table.
                Edge e = new Edge( null, null );
                int tid = e.id;
                in = fversion.decode( in, e );
                e.id = tid;
                srcData.addEdge( e );
            }
            else if ( type.equals( "image" ) )
            {
                // Image lines are ignored unless some fill or node registered an image ref
                // earlier. This relies on image lines being written last.
                if ( fillsByImageRef.size() + nodesByImageRef.size() < 1 )
                    continue;

                StringRepresentation sr = new StringRepresentation();
                in = sr.fromString( in );
                fversion.decodeImage( sr, imgStore, zipFile );
            }
            else if ( type.equals( "shapes" ) )
            {
                // Decoded whatever was requested; shape decoding may register ids through
                // addEmbedId().
                StringRepresentation sr = new StringRepresentation();
                in = sr.fromString( in );
                fversion.decodeShapes( sr );
            }
            else
            {
                /* unknown object: skip to the end-of-object marker */
                int t = in.indexOf( '}' );
                // With no closing brace left, the rest of the input cannot be split into objects.
                if ( t < 0 )
                    break;

                in = in.substring( t+1 );
            }

            /* move to skip to next object */
            in = in.substring( in.indexOf('\n')+1 );
        }

        /* fixup deferred fill-image refs */
        if ( fillsByImageRef.size()+nodesByImageRef.size() > 0 )
        {
            /* each fill and node is given a valid Image reference if one with the proper name exists. */

            for ( Map.Entry<String,ArrayList<Fill>> entry : fillsByImageRef.entrySet() )
            {
                // Refs with no image of that name leave the fill's or node's img unchanged.
                Image img = imagesByImageRef.get(entry.getKey());
                if ( img != null ) {
                    for ( Fill f : entry.getValue() ) {
                        f.img = img;
                    }
                }
            }
            for ( Map.Entry<String,ArrayList<Node>> entry : nodesByImageRef.entrySet() )
            {
                Image img = imagesByImageRef.get(entry.getKey());
                if ( img != null ) {
                    for ( Node n : entry.getValue() ) {
                        n.img = img;
                    }
                }
            }

            // Runs only when at least one image ref was registered during this read.
            imgStore.processAll();
        }

        return true;
    }

    /**
     * Record the image as used by the file being written.
     * @param   img the image object
     * @return  the external string reference to the image.
     */
    public String getImageRef( Image img )
    {
        // usedImages is created in writeDiagram(), so this is only meaningful while a diagram is
        // being encoded.
        usedImages.add( img );

        return img.getRefName();
    }

    /**
     * Add an image reference to the fill for deferred lookup.
     *
     * @param f   the fill to use the image when available.
     * @param ref the external reference name.
     */
    public void addImageRef( Fill f, String ref )
    {
        // The ref tables exist only after readDiagram() has started; several fills may share one
        // ref name.
        ArrayList<Fill> flst = fillsByImageRef.get(ref);
        if ( flst == null )
        {
            flst = new ArrayList<Fill>();
            fillsByImageRef.put(ref, flst);
        }
        flst.add( f );
    }

    /**
     * Add an image reference to the node for deferred lookup.
     *
     * @param n   the node to use the image when available.
     * @param ref the external reference name.
     */
    public void addImageRef( Node n, String ref )
    {
        ArrayList<Node> nlst = nodesByImageRef.get(ref);
        if ( nlst == null )
        {
            nlst = new ArrayList<Node>();
            nodesByImageRef.put(ref, nlst);
        }
        nlst.add( n );
    }

    public void addEmbedId( ShapeSet.Identifier grp, int sid, int eid )
    {
        // Records that shape sid of set grp was embedded as eid; a later call with the same pair
        // overwrites it.
        SparseIntArray shapeMap = embedMap.get(grp);
        if ( shapeMap == null )
        {
            shapeMap = new SparseIntArray();
            embedMap.put(grp, shapeMap);
        }
        shapeMap.put( sid, eid );
    }

    public int getEmbedId( ShapeSet.Identifier grp, int sid )
    {
        // Returns -1 for an unknown set or an unknown shape id.
        SparseIntArray shapeMap = embedMap.get(grp);
        if ( shapeMap != null )
            return shapeMap.get( sid, -1 );
        else
            return -1;
    }
}
