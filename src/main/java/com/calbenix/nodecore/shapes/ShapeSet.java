/*
 * Holds one group of node shapes: list maps shape ids to NodeShapes and order keeps the same ids
 * in display order, and add, remove, reorder and clear keep both in step. Identifier (name plus
 * uid) is the key ShapeLib maps to group indices, and Source says whether shapes come from a
 * built-in raw resource or a file. load fills the set through ShapeIO from that source and save
 * writes it to a file, allocating a numbered file in the shape-set storage directory when there is
 * none.
 */
package com.calbenix.nodecore.shapes;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.calbenix.nodecore.io.ShapeIO;
import com.calbenix.nodecore.node.NodeShape;
import com.calbenix.nodecore.node.basics.EmbedWrap;
import com.calbenix.nodecore.utils.FileUtils;
import com.calbenix.nodecore.utils.LocaleString;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

public class ShapeSet {
	/**
	 * Next numeric file name for save; setSource raises it above any numbered file already in use.
	 */
	private static int nextSrc = 0;
	
	static public final class Identifier {
		public final String name;
		public final int uid;
		
		// Parses "<hex uid>:<name>"; without a colon the whole string is the name
		public static Identifier fromString(String source) {
			int n = source.indexOf(':');
			if (n < 0)
				return new Identifier(source, 0);
			// Parsed as long then narrowed so a negative uid round-trips: -1 is written as
			// ffffffff, read as 4294967295 and cast back to -1.
			return new Identifier(source.substring(n+1), (int)Long.parseLong(source.substring(0, n), 16));
		}
		
		public Identifier(String source, int uid) {
			this.uid = uid;
			this.name = source;
		}
		
		public String toString() {
			return Integer.toHexString(uid) + ":" + name;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			result = prime * result + uid;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Identifier other = (Identifier) obj;
			if (uid != other.uid)
				return false;
			if (name == null) {
				if (other.name != null)
					return false;
			} else if (!name.equals(other.name))
				return false;
			return true;
		}
		
		private static Random random = new Random();
		public static int getNewUid() {
			return random.nextInt();
		}
	}
	
	public static class Source {
		public static final int INVALID = 0;
		public static final int BUILTIN = 1;
		public static final int FILE = 2;
		
		public final int type;
		public final String path;
		
		/**
		 * Null or empty gives INVALID, text without a colon is a FILE path, and otherwise the
		 * prefix must be builtin or file, e.g. builtin:Logic gives BUILTIN with path Logic; any
		 * other prefix gives INVALID.
		 */
		public Source(String source) {
			if (source == null || source.length() < 1) {
				type = INVALID;
				path = null;
			} else {
				int n = source.indexOf(':');
				if (n < 0) {
					type = FILE;
					path = source;
				} else {
					String typeStr = source.substring(0, n);
					if (typeStr.equals("builtin"))
						type = BUILTIN;
					else if (typeStr.equals("file"))
						type = FILE;
					else {
						type = INVALID;
						path = null;
						return;
					}
					path = source.substring(n+1);
				}
			}
		}
		
		public Source(int type, String source) {
			this.type = type;
			this.path = source;
		}
		
		public String toString() {
			if (type == FILE)
				return "file:" + path;
			else if (type == BUILTIN)
				return "builtin:" + path;
			return "";
		}
	}
	
	/**
	 * Ids can have gaps, so display positions come from order.
	 */
	SparseArray<NodeShape> list;
	ArrayList<Integer> order;
	private boolean dirty;
	private boolean loaded;
	private boolean valid;
	private boolean explicit;
	private boolean editable;
	private boolean defaultLoad;
	/**
	 * Identifier last written by save; differs from id after setId until the next successful save.
	 */
	private Identifier diskId;
	private Identifier id;
	private LocaleString label;
	private int nextId;
	private Source source;

	public ShapeSet(Identifier id) {
		list = new SparseArray<NodeShape>();
		order = new ArrayList<Integer>();
		diskId = id;
		this.id = id;
		nextId = 0;
		dirty = false;
		source = null;
		loaded = false;
		valid = false;
		explicit = false;
		editable = false;
		defaultLoad = false;
		
		label = new LocaleString(id.name);
	}
	
	private Context getContext() {
		return ShapeLib.library.appContext;
	}

	public Identifier getId() {
		return id;
	}
	
	public Identifier getDiskId() {
		return diskId;
	}
	
	public void setId(Identifier id) {
		this.id = id;
		label.set(id.name);
	}
	
	/**
	 * A FILE path's base name must be an integer, or parseInt throws; e.g. file 7 lifts nextSrc to
	 * at least 8.
	 */
	public void setSource(Source src) {
		this.source = src;
		if (src != null && src.type == Source.FILE) {
			int sid = Integer.parseInt(FileUtils.getBaseName(source.path));
			nextSrc = Math.max(sid+1, nextSrc);
		}
	}
	
	public Source getSource() {
		return source;
	}
	
	public void setDirty(boolean yes) {
		dirty = yes;
	}
	
	public boolean isDirty() {
		return dirty;
	}	
	
	public boolean isLoaded() {
		return loaded;
	}
	
	public void setLoaded(boolean yes) {
		loaded = yes;
	}
	
	public boolean isExplicit() {
		return explicit;
	}
	
	public void setExplicit(boolean yes) {
		explicit = yes;
	}
	
	public int size() {
		return list.size();
	}
	
	public boolean isValid() {
		return valid;
	}
	
	public void setValid(boolean yes) {
		valid = yes;
	}
	
	public int getNextShapeId() {
		return nextId;
	}
	
	public boolean isEditable() {
		return editable;
	}
	
	public void setEditable(boolean yes) {
		editable = yes;
	}
	
	public void setDefaultLoad(boolean yes) {
		defaultLoad = yes;
	}
	
	public boolean isDefaultLoad() {
		return defaultLoad;
	}
	
	public void setLabel(String name) {
		label.set(name);
	}
	
	public void setLabel(Locale locale, String name) {
		label.set(locale, name);
	}
	
	public String getLabel() {
		return label.get();
	}
	
	public String getLabel(Locale locale) {
		return label.get(locale);
	}
	
	/**
	 * The Basic group at index 0 has no source, so it is matched by identity.
	 */
	public boolean isBuiltin() {
		return (source != null && source.type == Source.BUILTIN)
				|| ShapeLib.library.group(0) == this;
	}
	
	public boolean isEmbedGroup() {
		return this == ShapeLib.library.getEmbedGroup();
	}
	
	public boolean sameAs(ShapeSet set) {
		return id.equals(set.id);
	}	
	
	/**
	 * Without a usable source nothing happens; an unknown builtin name returns before the flags
	 * are set. A reload first empties list and order so ShapeIO reads into an empty set.
	 */
	public void load() {
		if (source == null || source.type == Source.INVALID)
			return;
		
		// Reset the set
		if (loaded) {
			list.clear();
			order.clear();
			nextId = 0;
		}
			
		if (source.type == Source.BUILTIN) {
			int res = ShapeLib.getShapeSetResource(source.path);
			
			if (res == 0)
				return;	

			InputStream stream = getContext().getResources().openRawResource(res);
			ShapeIO.read(stream, this);
		} else
			ShapeIO.readFromFile(source.path, this);
		
		dirty = false;
		loaded = true;
		valid = true;
	}
	
	/**
	 * Sets without a source, such as Basic, are left alone since load could not refill them; valid
	 * is kept, so ShapeLib.hasGroup still finds an unloaded set.
	 */
	public void unload() {
		if (source != null) {
			if (loaded) {
				list.clear();
				order.clear();
			}
			dirty = false;
			loaded = false;
			explicit = false;
			nextId = 0;
		}
	}
	
	/**
	 * A negative shp.id requests the next free id; the id used is returned.
	 */
	public int add(NodeShape shp) {
		int id = shp.id;
		if (shp.id < 0) {
			id = nextId;
			nextId++;
		}
		add(shp, id);
		return id;
	}

	public NodeShape get(int id) {
		return list.get(id, ShapeLib.dummyShape);
	}

	public NodeShape getInOrder(int pos) {
		return list.get(order.get(pos), ShapeLib.dummyShape);
	}
	
	public int getShapeId(int orderedPos) {
		return order.get(orderedPos);
	}
	
	public int shapePos(int sid) {
		return order.indexOf(sid);
	}
	
	/**
	 * The null default keeps a missing id apart from the dummyShape that get returns.
	 */
	public boolean has(int id) {
		return list.get(id, null) != null;
	}

	/**
	 * Casts every entry to EmbedWrap, so it applies only to sets holding nothing else; a hit needs
	 * both the original shape id and the creation id to match.
	 */
	public boolean hasEmbedShape(int id, int cid) {
		for (int i = 0; i < list.size(); ++i) {
			EmbedWrap embed = (EmbedWrap)list.valueAt(i);
			if (embed.origSid == id && embed.getCreationId() == cid)
				return true;
		}
		return false;
	}

	/**
	 * Only to is range-checked; entries between shift one step toward from, e.g. order 5,7,9 with
	 * from 0 and to 2 becomes 7,9,5.
	 */
	public void reorder (int from, int to) {
		if (to >= 0 && to < order.size()) {
			// Move entry at `from` to `to` and shift all the way
			int sid = order.get(from);
			if (to > from) {
				// Moving lower value (from) to higher value (to)
				for (int i = from; i < to; ++i) {
					order.set(i, order.get(i+1));
				}
			} else {
				// Moving higher value (from) to lower value (to)
				for (int i = from; i > to; --i) {
					order.set(i, order.get(i-1));
				}
			}
			order.set(to, sid);
		} else
			Log.e("reordershapes", "Trying to move LibShape outside of range.");
			
	}

	/**
	 * Replacing an existing id adds no second order entry; nextId is raised past id and the set
	 * becomes valid.
	 */
	public void add(NodeShape shp, int id) {
		list.put(id, shp);
		shp.id = id;
		if (!order.contains(id))
			order.add(id);
		if (id >= nextId)
			nextId = id+1;
		valid = true;
	}
	
	/**
	 * Reserves id for a shape not present so automatic ids skip it.
	 */
	public void recordDummy(int id) {
		if (id >= nextId)
			nextId = id+1;
	}

	public NodeShape remove(int id) {
		NodeShape out = list.get(id);
		list.remove(id);
		// oid is an int position, so order.remove removes by index; an unknown id returns null.
		int oid = order.indexOf(id);
		if (oid >= 0)
			order.remove(oid);
		return out;
	}
	
	/**
	 * id, label and source are kept.
	 */
	public void clear() {
		list.clear();
		order.clear();
		dirty = false;
		loaded = false;
		valid = false;
		explicit = false;
		defaultLoad = false;
		editable = false;
		nextId = 0;
	}
	
	/**
	 * Without a usable source a new file named by nextSrc is allocated; built-in sets return false
	 * unwritten. defaultLoad is set even if writing fails; on success the set is clean and
	 * explicit and diskId matches id.
	 */
	public boolean save() {
		if (source == null || source.type == Source.INVALID) {
			source = new Source(Source.FILE, 
						ShapeLib.getStorageFile(Integer.toString(nextSrc)).getAbsolutePath());
			nextSrc++;
		} else if (source.type == Source.BUILTIN)
			return false;
			
		defaultLoad = true;
		boolean res = ShapeIO.writeToFile(source.path, this);
		
		if (res) {
			dirty = false;
			explicit = true;
			diskId = id;
		}
		
		Log.i("Save shapeset", String.valueOf(res));
		return res;
	}
}
