/*
 * Keeps the app-wide registry of shape groups: init creates one instance whose list lib gives each
 * group its index, while shapeSetToId maps each group Identifier to that index. init puts the
 * Basic group at index 0 and the embed group at index 1, and addGroup, loadManifest and dummyShape
 * append later groups. userSets holds the groups added through addGroup, which reset, isDirty and
 * saveAll walk. A manifest of string triples (identifier, source, default-load flag) is normalised
 * by checkManifestOrder and turned into groups by loadManifest.
 */
package com.calbenix.nodecore.shapes;

import android.content.Context;
import android.util.Log;

import com.calbenix.nodecore.Diagram;
import com.calbenix.nodecore.R;
import com.calbenix.nodecore.io.ShapeIO;
import com.calbenix.nodecore.node.NodeShape;
import com.calbenix.nodecore.node.NodeStyle;
import com.calbenix.nodecore.node.basics.Capsule;
import com.calbenix.nodecore.node.basics.Diamond;
import com.calbenix.nodecore.node.basics.DoubleOval;
import com.calbenix.nodecore.node.basics.Joint;
import com.calbenix.nodecore.node.basics.Line;
import com.calbenix.nodecore.node.basics.NoSetShape;
import com.calbenix.nodecore.node.basics.None;
import com.calbenix.nodecore.node.basics.Swimlane;
import com.calbenix.nodecore.node.basics.TabFrame;
import com.calbenix.nodecore.node.basics.Triangle;
import com.calbenix.nodecore.node.basics.Underline;
import com.calbenix.nodecore.utils.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ShapeLib {
	public static ShapeLib library = null;
	
	public static final String shapesetSubdir = ".shape_sets_";
	public static String rarrow = "";
	
	/**
	 * Parallel to builtinShapeSets: entry i names the set stored in raw resource
	 * builtinShapeSets[i].
	 */
	public static final ShapeSet.Identifier[] builtinShapeSetIds =  {
		new ShapeSet.Identifier("Flowchart", 0),
		new ShapeSet.Identifier("Logic", 0)
	};
	
	public static final int builtinShapeSets[] = {
		R.raw.shapes_flowchart,
		R.raw.shapes_logic
	};
	
	public static final int basicPlusSet = R.raw.shapes_basicplus;
	
	public Context appContext;
	public ArrayList<ShapeSet> lib;
	public ArrayList<ShapeSet> userSets;
	HashMap<ShapeSet.Identifier, Integer> shapeSetToId;

	// Basic Shapes
	public static final int NONE = 0;
	public static final int RECTANGLE = 1;
	public static final int OVAL = 2;
	public static final int CAPSULE = 3;
	public static final int DIAMOND = 4;
	public static final int JOINT = 5;
	public static final int UNDERLINE = 8;
	public static final int DOUBLEOVAL = 9;
	public static final int SWIMLANE = 10;
	
	public static final int TABFRAME = 13;
	
	public static final int BASIC = 0;

	// Index of the embed group in lib; set when the included shapes are loaded
	public static int EMBED_GROUP_ID = 3;
	
	public static NodeShape dummyShape = null;
	
	/**
	 * Returns 0 for an unknown name, which ShapeSet.load treats as nothing to read.
	 */
	public static int getShapeSetResource(String setName) {
		for (int i = 0; i < builtinShapeSetIds.length; ++i)
			if (builtinShapeSetIds[i].name.equals(setName))
				return builtinShapeSets[i];
		
		return 0;
	}
	
	/**
	 * Later calls do nothing. initBasicShapes must run first so Basic takes index 0 and the embed
	 * group index 1.
	 */
	public static void init(Context c) {
		if (library == null) {
			library = new ShapeLib(c);
			library.initBasicShapes(c);
    		library.loadIncludedShapes(c);
    		rarrow = c.getResources().getString(R.string.rarr);
		}
	}
	
	public ShapeLib(Context c) {
		appContext = c;
		lib = new ArrayList<ShapeSet>();
		userSets = new ArrayList<ShapeSet>();
		shapeSetToId = new HashMap<ShapeSet.Identifier, Integer>();
		
		if (!FileUtils.getStorageDir(shapesetSubdir).exists())
			FileUtils.getStorageDir(shapesetSubdir).mkdirs();
	}
	
	public void loadIncludedShapes(Context c) {
		ShapeSet embedGroup = new ShapeSet(new ShapeSet.Identifier(c.getResources().getString(R.string.embed_set), 0));
		embedGroup.setEditable(false);
		embedGroup.setExplicit(false);
		embedGroup.setValid(false);
		// Taken before the add, so it equals the new group's position; the embed group stays out
		// of shapeSetToId and userSets.
		EMBED_GROUP_ID = lib.size();
		lib.add(embedGroup);
	}
	
	public void initBasicShapes(Context c) {
		dummyShape = new NoSetShape();
		
		// Create "Basic" group
		ShapeSet basics = new ShapeSet(new ShapeSet.Identifier("Basic", 0));
		// Basic has no source for load to read, so its flags are set by hand.
		basics.setLoaded(true);
		basics.setExplicit(true);
		basics.add(new None(), NONE);
		basics.add(new com.calbenix.nodecore.node.basics.Rectangle(), RECTANGLE);
		basics.add(new com.calbenix.nodecore.node.basics.Oval(), OVAL);
		basics.add(new Capsule(), CAPSULE);
		basics.add(new Diamond(), DIAMOND);
		basics.add(new Joint(), JOINT);
		basics.add(new Triangle(), 6);
		basics.add(new Line(), 7);
		basics.add(new Underline(), UNDERLINE);
		basics.add(new DoubleOval(), DOUBLEOVAL);
		
		InputStream stream = c.getResources().openRawResource(basicPlusSet);
		ShapeIO.read(stream, basics);

		basics.add(new Swimlane(), SWIMLANE);
		
		basics.add(new TabFrame(), TABFRAME);

		lib.add(basics);
        // Basic must stay at index 0: addGroup refuses to replace index 0, and ShapeSet.isBuiltin
        // treats group(0) as built in.
        shapeSetToId.put(basics.getId(), 0);
	}
	
	public int numGroups(boolean validOnly) {
		if (validOnly) {
			int c = 0;
			for (int i = 0; i < lib.size(); ++i)
				if (lib.get(i).isValid())
					c++;
			return c;
		}
		return lib.size();
	}
	
	public boolean hasGroup(ShapeSet.Identifier id) {
		if (shapeSetToId.containsKey(id))
			return lib.get(shapeSetToId.get(id)).isValid();
		return false;
	}
	
	public boolean hasGroup(ShapeSet.Identifier id, boolean validOnly) {
		if (shapeSetToId.containsKey(id))
			return (validOnly ? lib.get(shapeSetToId.get(id)).isValid() : true);
		return false;
	}
	
	/**
	 * Matches on name alone, ignoring uid; the first match in HashMap iteration order decides.
	 */
	public boolean hasGroupWithName(String name, boolean validOnly) {
		for (Map.Entry<ShapeSet.Identifier, Integer> i : shapeSetToId.entrySet()) {
			if ((i.getKey()).name.equals(name))
				return (!validOnly || lib.get(i.getValue()).isValid());
		}
		
		return false;
	}
	
	public boolean hasShape(int shapeSet, int shape) {
		return lib.get(shapeSet).has(shape);
	}
	
	public int groupId(ShapeSet.Identifier id) {
		return shapeSetToId.get(id);
	}
	
	public ShapeSet group(int index) {
		return lib.get(index);
	}

	public ShapeSet group(ShapeSet.Identifier id) {
		Integer gid = shapeSetToId.get(id);
		return gid != null ? lib.get(gid) : null;
	}

	public NodeShape getShape(int shapeSet, int shape) {
		return lib.get(shapeSet).get(shape);
	}

	public boolean groupIsValid(int i) {
		return i >= 0 && i < lib.size() && lib.get(i).isValid();
	}

	/**
	 * In use means some node style of diag has shapeClass equal to the group index i.
	 */
	public boolean groupIsInUse(int i, Diagram diag) {
		ArrayList<NodeStyle> ns = diag.nodeStyles;
		int j, ns_size;
		
		for (j=0, ns_size=ns.size(); j < ns_size; j++) {
			if (ns.get(j).shapeClass == i) {
				return true;
			}
		}
		
		return false;
	}
	
	public boolean isDirty() {
		for (int g = 0; g < userSets.size(); ++g) {
			if (userSets.get(g).isLoaded() && userSets.get(g).isDirty())
				return true;
		}
		return false;
	}
	
	public int numShapesInGroup(ShapeSet.Identifier grp) {
		return numShapesInGroup(groupId(grp));
	}
	
	public int numShapesInGroup(int grp) {
        return lib.get(grp).size();
	}
	
	/**
	 * A missing shape shows the dummy's name plus the shape number, e.g. shape 12 ends in 12, so
	 * missing shapes in one group stay distinct.
	 */
	public String getDisplayName(int grp, int shp) {
		NodeShape shrp = getShape(grp, shp);
		if (shrp == ShapeLib.dummyShape) {
			return lib.get(grp).getLabel() + " " + rarrow + " " + getShape(grp, shp).getName() + " " + shp;
		} else {
			return lib.get(grp).getLabel() + " " + rarrow + " " + getShape(grp, shp).getName();
		}
	}
	
	public String getName(int grp, int shp) {
		return getShape(grp, shp).getName();
	}
	
	/**
	 * Refuses a name already used by any group, valid or not, even with another uid. On success
	 * the map entry is re-keyed to the same index and the set is marked dirty.
	 */
	public boolean changeGroupId(int shapeSetIndex, ShapeSet.Identifier newId) {
		boolean res = false;
		if (!hasGroupWithName(newId.name, false)) {
			shapeSetToId.remove(lib.get(shapeSetIndex).getId());
			
			lib.get(shapeSetIndex).setId(newId);
			lib.get(shapeSetIndex).setLabel(newId.name);
			lib.get(shapeSetIndex).setDirty(true);
			
			shapeSetToId.put(newId, shapeSetIndex);
			res = true;
		}
		return res;
	}

	/**
	 * Returns the group's index in lib, or -1 if s was not stored. An Identifier mapped to index 0
	 * is refused; one mapped elsewhere is swapped for s in place when that group is invalid or
	 * replace is set, keeping its index; a new one is appended, e.g. with 4 groups it gets index
	 * 4.
	 */
	public int addGroup(ShapeSet s, boolean replace, boolean isUser) {
		int res = lib.size();
		if (hasGroup(s.getId(), false)) {
			res = groupId(s.getId());
			if (res == 0) {
				res = -1;
			} else {
				if (!lib.get(res).isValid() || replace) {
					userSets.remove(lib.get(res));
					userSets.add(s);
					lib.set(res, s);
				} else {
					res = -1;
				}
			}
		} else {
			lib.add(s);
			userSets.add(s);
			shapeSetToId.put(s.getId(), res);
		}
		
		return res;
	}
	
	/**
	 * An unknown id gets an empty, invalid placeholder group appended and mapped but not put in
	 * userSets; recordDummy then raises that group's nextId past sid so later automatic ids skip
	 * it.
	 */
	public int dummyShape(ShapeSet.Identifier id, int sid) {
		int res;
		
		ShapeSet grp =  new ShapeSet(id);
		if (!hasGroup(id, false)) {
			res = lib.size();
			lib.add(grp);
			shapeSetToId.put(id, res);
		} else
			res = groupId(id);

		lib.get(res).recordDummy(sid);
		
		return res;
	}
	
	/**
	 * A negative dstShape lets ShapeSet.add pick the destination's next free id; the id used is
	 * returned.
	 */
	public int moveShape(int srcSet, int shape, int dstSet, int dstShape) {
		NodeShape shp = lib.get(srcSet).remove(shape);
		shp.id = dstShape;
		int res = lib.get(dstSet).add(shp);
		return res;
	}
	
    public void reorderLibShape (int index, int from, int to) {
        ShapeSet grp = lib.get(index);
        grp.reorder(from, to);
    }
	
	/**
	 * Empties non-explicit groups and the embed group, whose clear also resets its flags, then
	 * loads default-load user sets if needed and unloads the others unless explicit; lib indices
	 * do not change.
	 */
	public void reset() {
		int i;
		for (i = 0; i < lib.size(); ++i) {
			if (!lib.get(i).isExplicit())
				lib.get(i).unload();
		}
		
		getEmbedGroup().clear();
        
		ShapeSet s;
        for (i = 0; i < userSets.size(); ++i) {
        	s = userSets.get(i);
        	if (s.isDefaultLoad()) {
        		if (!s.isLoaded())
        			s.load();
        	} else if (!s.isExplicit())
				s.unload();
        }
	}
	
	public boolean isEmbedGroup(int index) {
		return index == EMBED_GROUP_ID;
	}
	
	public ShapeSet getEmbedGroup() {
		return lib.get(EMBED_GROUP_ID);
	}
	
	public static File getStorageFile(String fn) {
		return new File(FileUtils.getStorageDir(shapesetSubdir), fn);
	}
	
	/**
	 * Normalises a flat list of triples (identifier, source, default-load flag) so triple i holds
	 * builtinShapeSetIds[i]. Under 3 entries it is rebuilt from the built-ins alone; otherwise a
	 * built-in found after its slot is rotated up and one not found is inserted. Returns whether
	 * the list changed.
	 */
	public static boolean checkManifestOrder(ArrayList<String> manifest) {
		boolean changed = false;
		
		if (manifest.size() < 3) {
			manifest.clear();
			for (int i = 0; i < builtinShapeSetIds.length; ++i) {
				manifest.add(builtinShapeSetIds[i].toString());
				manifest.add((new ShapeSet.Source(ShapeSet.Source.BUILTIN, builtinShapeSetIds[i].name)).toString());
				manifest.add("1");
			}
			return true;
		}
		
		// 1) Check for correct sets at opening of manifest, fix if necessary
		// 2) Permute according to builtinShapeSetIds
		for (int i = 0; i < builtinShapeSetIds.length; ++i) {
			if (i*3 >= manifest.size() || !builtinShapeSetIds[i].equals(ShapeSet.Identifier.fromString(manifest.get(i*3)))) {
				boolean found = false;
				for (int j = (i+1)*3; j < manifest.size(); j+=3) {
					if (builtinShapeSetIds[i].equals(ShapeSet.Identifier.fromString(manifest.get(j)))) {
						// E.g. i = 0 and a match at j = 6: rotating entries 0..8 by 3 moves 6..8
						// to 0..2 and shifts 0..5 to 3..8.
						Collections.rotate(manifest.subList(i*3, j+3), 3);
						found = true;
						changed = true;
						break;
					}
				}
				if (!found) {
					manifest.add(i*3, builtinShapeSetIds[i].toString());
					manifest.add(i*3 + 1, (new ShapeSet.Source(ShapeSet.Source.BUILTIN, builtinShapeSetIds[i].name)).toString());
					manifest.add(i*3 + 2, "1");
					changed = true;
				}
			}
		}
		
		return changed;
	}
	
	/**
	 * Sources that fail to parse are skipped; only file-backed sets are editable, and default-load
	 * sets are loaded at once and marked explicit.
	 */
	public void loadManifest(ArrayList<String> manifest) {
		ShapeSet s;
		for (int i = 0; i < manifest.size(); i += 3) {
			ShapeSet.Source src = new ShapeSet.Source(manifest.get(i+1));
			if (src.type == ShapeSet.Source.INVALID)
				continue;
			
			s = new ShapeSet(ShapeSet.Identifier.fromString(manifest.get(i)));
			s.setSource(src);
			s.setDefaultLoad(manifest.get(i+2).equals("1"));
			s.setEditable(src.type == ShapeSet.Source.FILE);
			s.setValid(true);
			addGroup(s, true, true);
			if (s.isDefaultLoad()) {
				s.load();
				s.setExplicit(true);
			}
		}
	}
	
	public boolean save(int setId) {
		if (lib.get(setId).save()) {
			savePersistant();
			return true;
		}
		return false;
	}
	
	/**
	 * Because of the res && short-circuit, after the first failed save later dirty sets are not
	 * saved and res stays false; anychanges turns true once any save has succeeded, and only then
	 * is savePersistant called.
	 */
	public boolean saveAll() {
		boolean anychanges = false;
		boolean res = true;
		
		for (int i = 0; i < userSets.size(); ++i) {
			if (userSets.get(i).isDirty()) {
				if (res && userSets.get(i).save())
					res = true;
				else
					res = false;
				
				if (anychanges || res)
					anychanges = true;				
			}
		}
		
		if (anychanges)
			savePersistant();

		return res;
	}
	
	/**
	 * addGroup replaces any group with the same Identifier; when node styles of diag use the
	 * resulting index, recalcAll(false) is called on it.
	 */
	public void installSet(ShapeSet set, Diagram diag) {
		set.setEditable(true);
		int gid = addGroup(set, true, true);
		if (!set.isLoaded())
			set.load();
		set.setExplicit(true);
		if (set.save())
			savePersistant();
		else
			Log.e("OH", "NOES!!!");
		if (groupIsInUse(gid, diag))
			diag.recalcAll(false);
	}
	
	/**
	 * Also deletes the backing file of a file-sourced set before clearing it.
	 */
	public void removeSet(int gid) {
		ShapeSet set = group(gid);
		userSets.remove(set);
		if (set.isLoaded())
			set.unload();
		if (set.getSource() != null && set.getSource().type == ShapeSet.Source.FILE) {			
			if (FileUtils.isFile(set.getSource().path))
				(new File(set.getSource().path)).delete();
			set.setSource(null);
		}
		shapeSetToId.remove(set.getId());
		set.clear();
		// Groups after gid shift down one index in lib, and in shapeSetToId.
		lib.remove(gid);
		// E.g. with gid 2 a group mapped to 4 now sits at lib index 3; Map.Entry.setValue changes
		// values during iteration without a structural change to the HashMap.
		for (Map.Entry<ShapeSet.Identifier, Integer> e : shapeSetToId.entrySet())
			if (e.getValue() > gid)
				e.setValue(e.getValue() - 1);
		savePersistant();
	}
	
	public void savePersistant() {
		
	}
}
