package com.calbenix.nodecore.io;

import android.util.Log;

import com.calbenix.nodecore.Diagram;
import com.calbenix.nodecore.R;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.structure.Tree;
import com.calbenix.nodecore.utils.XmlOutput;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Freemind export interface.
 * 
 */
public class FreemindExport
{
    /** the diagram data to be written/exported */
    Diagram         diagram;
    /** diagram metadata to include */
    Metadata        metadata;
    /** filename for file creation */
    String          filename;
    /** enable style information */
    boolean         withStyle = false;

    /** root node to start export from */
    Node            rootNode = null;
    /** containing tree structure */
    Tree            tree = null;
    
    /** indentation string for the XML document structure */
    public String   indent;
    
    /** X-coordinate format */
    public String x( float val )
    {
            // Values are printed exactly as given: 12.5f gives "12.5".
            return num(val - 0);
    }
    
    /** Y-coordinate format */
    public String y( float val )
    {
            return num(val - 0);
    }
    
    /** dimensional format */
    public String d( float val )
    {
            return ""+ val;
    }
    
    /** CSS dimensional format */
    public String cssnum( float val )
    {
            // For example, 3f gives "3.0px".
            return ""+val+"px";
    }

    /** return the number in a string format. */
    private final static String num( float val ) { return ""+ val; }

    /** return an integer number in a string format. */
    private final static String inum( float val ) { return ""+ (int)val; }

    /**
     * Initialize the export filter including the metadata to be exported.
     * 
     * @param diagram the diagram data to be written to the file.
     * @param metadata  the metadata to be included, or {@code null}.
     * @param startNode the optional start node and subtree to process.
     */
    public FreemindExport( Diagram diagram, Metadata metadata, Node startNode )
    {
        this.diagram  = diagram;         
        this.metadata = metadata;
        
        rootNode = startNode;
        
        // Two spaces per nesting level of the XML output.
        indent = "  ";
    }

    /**
     * Initialize the export filter without metadata.
     * 
     * @param diagram   the diagram data to be written to the file.
     * @param root  the root node to start rendering the subtree from.
     */
    public FreemindExport( Diagram diagram, Node root )
    {
        this( diagram, null, root );
    }

    /**
     * Verify that the starting root node can be exported with the current settings
     * and no data is omitted.
     * @return one of the valid error values or -1 if data can be fully written without the loss of data.
     */
    public int validate()
    {
        /* check to see that the root node that we are writing as the real root only has one root */
        tree = new Tree( diagram );
        // The tree is built from rootNode only; write() reuses it when validate() ran first.
        tree.update( true, rootNode );
        
        /* freemind requires a single root node to function.  Without that the map will be malformed. */
        if ( tree.roots.length > 1 )
            return R.string.multiple_roots;
        // Return values are string resource ids, so -1 is the only "no problem" value.
        if ( !tree.includesAllNodes() )
            return R.string.missing_nodes;
        
        return -1;
    }
    
    /**
     * Write the given diagram data to a Freemind file.
     * 
     * @param filename  the filename. The filename extension should be ".mm" for Freemind to recognize it.
     * @param withStyle     enable style information
     * 
     * @return returns {@code false} if the file cannot be saved.
     */
    public boolean write( String filename, boolean withStyle )
    {
        this.withStyle = withStyle;
        
        // The result of validate() is not checked here; render() works with whatever tree it
        // built.
        if ( tree == null )
            validate();
        
        FreemindWriter out = new FreemindWriter();        
        
        /* create document structure */
        out.beginMap();
        // custRoot is not read by render(); the tree chosen in validate() decides the root.
        render( out, rootNode );
        out.endMap();
        
        BufferedWriter fwrite = null;
        try {
            fwrite = new BufferedWriter( new FileWriter( filename ) );

            fwrite.write( out.toString() );

            fwrite.flush();
            fwrite.close();
        }
        catch( IOException err )
        {
            Log.e( "Write", "Error writing file", err );
            return false;
        }
        finally
        {
            if ( fwrite != null )
                try { fwrite.close(); } catch( IOException ignored ) { }
        }

        return true;
    }
    
    /**
     * Render the document.
     * 
     * @param out   the output stream to send XML text to.
     * @param custRoot  the custom root node to start at
     *              (list of root-nodes will be ignored).
     */
    public void render( FreemindWriter out, Node custRoot )
    {
        // With no roots, nothing is emitted between the map tags.
        if ( tree.roots == null || tree.roots.length < 1 )  return;

        /* Freemind only supports one root, so a single tree is rendered. */
        Tree.TreeNode root = tree.roots[0];

        int i, bestdepth;

        /* find the deepest tree */
        bestdepth = tree.roots[0].getDepth();

        for ( i = 0; i < tree.roots.length; i++ )
        {
            int dpth = tree.roots[i].getDepth();

            // Strictly greater, so on equal depth the first root wins.
            if ( dpth > bestdepth )
            {
                bestdepth = dpth;
                root = tree.roots[i];
            }
        }

        /* with several roots, rebuild the tree from the chosen one */
        if ( tree.roots.length > 1 )
        {
            // The tree is rebuilt so that the chosen node becomes roots[0] and the other roots are
            // dropped.
            tree.update( true, root.node );
            /* the new root should now be the root node */
            root = tree.roots[0];
        }

        render( out, root, 0 );
        
        // Cleared so the next write() builds a fresh tree.
        tree = null;
    }

    /**
     * Get the color in a string format.
     * @param color the color
     * @return  the HTML color as a string.
     */
    public String hexify( int color )
    {
        // The alpha byte is masked off: 0xFF336699 gives "#336699".
        return String.format("#%06X", (0xFFFFFF & color));
    }
    
    public String shape( int gid, int sid )
    {
        // Only group 0, shape 8 maps to "fork"; every other shape is written as "bubble".
        if ( gid == 0 && sid == 8 )
            return "fork";
        else
            return "bubble";
    }
    
    public String lineType( int lineStyle )
    {
        // Unknown styles fall back to "line".
        if ( lineStyle == 0 )
            return "line";
        else if ( lineStyle == 1 )
            return "dashed";
        else if ( lineStyle == 2 )
            return "dotted";
        else
            return "line";
    }
    
    /**
     * Render the heading.
     * 
     * @param out   the output stream to send XML text to.
     * @param n the nodes to render.
     * @param lvl   the current table/tree level.
     */
    public void render( FreemindWriter out, Tree.TreeNode n, int lvl )
    {
        // Node ids must be unique in the diagram, because Freemind uses "ID_" plus the id as the
        // element id.
        out.startTag("node").attr("ID", "ID_" + n.node.id);
        
        if ( withStyle )
        {
            /* for now, we only support solid color */
            if ( n.node.style.bgFill.type == 0 )
                out.attr( "BACKGROUND_COLOR", hexify(n.node.style.bgFill.solidColor) );
            
            out.attr( "COLOR", hexify(n.node.style.textColor) );
            out.attr( "STYLE", shape(n.node.style.shapeClass, n.node.style.shapeId) );            
        }

        // Only depth-1 children get a side, taken from their x relative to the root; the root
        // itself has no parent.
        if ( lvl == 1 )
            out.attr( "POSITION", n.node.x < n.parent.node.x ? "left" : "right" );
        
        // Display text is XML-escaped before it becomes an attribute value.
        out.attr("TEXT", XmlOutput.escape(n.node.text.getDisplayText(true)));
        
        if ( n.children != null  &&  n.children.size() > 0 )
        {
            out.startGroup();
            
            if ( withStyle )
            {
                /* for now we only write out the size */
                out.startTag("font").attr("SIZE", inum(n.node.style.textSize)).endTag();
            }
            
            /* write out children */
            for ( int i = 0; i < n.children.size(); i++ )
                render( out, n.children.get(i), lvl+1 );

            out.endGroup("node");
        }
        else
        {
            if ( withStyle )
            {
                // A styled leaf still needs a nested font element, so the node is opened and
                // closed explicitly with indentation turned off around it.
                out.openTag().enableIndent( false );
                /* for now we only write out the size */
                out.startTag("font").attr("SIZE", inum(n.node.style.textSize)).endTag(false);
                out.closeTag("node").enableIndent( true );
            }
            else
            {
                out.endTag();
            }
        }
    }
    
    /**
     * Writer Filter for the relatively simple XML format that Freemind uses.
     */
    public static class FreemindWriter extends XmlOutput.Writer
    {
        public FreemindWriter beginMap()
        {
            // Every beginMap() must be matched by endMap(), which closes this group.
            startTag("map").attr("version", "1.0.1");
            startGroup();
            
            return this;
        }
        
        public FreemindWriter endMap()
        {
            endGroup("map");
            
            return this;
        }
    }
}
