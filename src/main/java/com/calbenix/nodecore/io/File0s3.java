/*
 * Decodes version 0.3 node, fill and image records from a key/value StringRepresentation into
 * objects by overriding three decode hooks of FileCurrent. Image paths found on nodes and fills
 * are handed to the parent FileIO through addImageRef. decodeImage fills the parent's
 * imagesByImageRef map, keyed by each record's stored path. decode also keeps Node.nextId above
 * every id it reads.
 */
package com.calbenix.nodecore.io;

import com.calbenix.nodecore.node.Fill;
import com.calbenix.nodecore.node.FrameNode;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.utils.ImageStore;
import com.calbenix.nodecore.utils.ResourcePath;

import java.util.zip.ZipFile;

public class File0s3 extends FileCurrent
{
	FileIO parent;
	
	public File0s3( FileIO parent )
	{
		super(parent);
		this.parent = parent;
	}
	
	public static String getVersionString()
	{
		return "0.3";
	}
	
	@Override
	protected void decodeFill( Fill out, String pfix, StringRepresentation sr, ImageStore imgStore )
	{
		// Colour and image are reset first, so keys missing from the record leave a transparent,
		// imageless fill.
		out.solidColor = 0x00000000;
		out.img = null;
		
		if( !sr.has(pfix+"Type") )
		{
			// With no Type key the fill is solid, and with no Col key it stays transparent.
			out.type = 0;
			if( sr.has(pfix+"Col") ) out.solidColor = sr.getInt(pfix+"Col");
		}
		else
		{
			out.type = sr.getInt(pfix+"Type");
			if( out.type == 0 )
			{
				out.solidColor = sr.getInt(pfix+"Col");
			}
			else if( out.type == 1 )
			{
				String ipth = sr.getString(pfix+"ImgPth");
				// An empty path registers no image reference.
				if( ipth.length() > 0 )
				{
					parent.addImageRef( out, ipth );
				}
			}
		}
	}
	
	@Override
	public void decode( StringRepresentation sr, Node n, ImageStore imgStore )
	{
		n.id = sr.getInt("id");
		// The parent's nodeStyleMap is looked up by the stored style id, so styles must be decoded
		// before nodes.
		n.style = parent.nodeStyleMap.get(sr.getInt("style"));
		
		n.x = sr.getFloat("x");
		n.y = sr.getFloat("y");
		n.px = sr.getFloat("px");
		n.py = sr.getFloat("py");
		if( sr.has("rot") ) n.rot = sr.getFloat("rot");
		else n.rot = 0;
		
		// Nodes of type 2 are cast to FrameNode here.
		if (n.type() == 2)
		{	
			float w = sr.getFloat("w");
			float h = sr.getFloat("h");
			if (sr.has("incE"))
			{
				((FrameNode)n).fitEdges = sr.getInt("incE") > 0;
			}
			else
			{
				((FrameNode) n).fitEdges = false;
			}

			// The bounding box is centred on x and y, so x=10 with w=4 spans 8 to 12.
			n.bbox.set(n.x - w / 2, n.y - h / 2, n.x + w / 2, n.y + h / 2);
			
			n.text.wrapping = (sr.has("wrap") && sr.getInt("wrap") > 0);
			n.text.set(sr.getString("text"));
			// The shape cache is rebuilt only after the bbox and text are set.
			n.coordCache = n.style.getShape().updateCache(n, n.coordCache);
		}
		else
		{
			// Width and height are read only for wrapped text, and otherwise this method leaves
			// bbox untouched.
			if (sr.has("wrap") && sr.getInt("wrap") > 0)
			{
				float w = sr.getFloat("w");
				float h = sr.getFloat("h");
				n.bbox.set(n.x - w / 2, n.y - h / 2, n.x + w / 2, n.y + h / 2);
				
				n.text.wrapping = true;
				n.setText(sr.getString("text"));
			}
			else
			{
				n.setText(sr.getString("text"));
			}
		}
		if( sr.has("imgpth") )
		{
			parent.addImageRef( n, sr.getString("imgpth") );
		}
		
		// If ids 5 and then 3 are read, nextId ends at 6 or more.
		Node.nextId = Math.max(n.id + 1, Node.nextId);
	}
	
	@Override
	public void decodeImage( StringRepresentation sr, ImageStore imgStore, ZipFile zipFile )
	{
		// The image is loaded from embedpath but stored under the path key, which is the key node
		// and fill references use.
		if( sr.has("embedpath") )
		{
			String rpth = sr.getString("embedpath");
			String bpth = sr.getString("path");
			ImageStore.Image img = imgStore.getImage(new ResourcePath( zipFile, rpth, bpth ));
			parent.imagesByImageRef.put( bpth, img );
		}
		else 
		{
			String bpth = sr.getString("path");
			ImageStore.Image img = imgStore.getImage(ResourcePath.decode(bpth, zipFile));
			parent.imagesByImageRef.put( bpth, img );
		}
	}

}
