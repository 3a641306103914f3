/*
 * Tests of the engine's diagram files, shape library and style files, and of the helpers in
 * FileUtils, run without the app's own Application class. startEngine runs the same start-up calls
 * as the app, in the same order: view settings, then node shapes, then a shape-set manifest
 * completed by checkManifestOrder and loaded into the shared ShapeLib.library. Every test after
 * that relies on the built-in shape sets being loaded. Files are written under a TemporaryFolder,
 * so each test starts with an empty directory.
 */
package com.calbenix.nodecore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.calbenix.nodecore.command.MakeEdge;
import com.calbenix.nodecore.command.MakeNode;
import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.edge.EdgeStyle;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.node.NodeShape;
import com.calbenix.nodecore.node.NodeStyle;
import com.calbenix.nodecore.shapes.ShapeLib;
import com.calbenix.nodecore.shapes.ShapeSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import com.calbenix.nodecore.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The engine's file formats and built-in data, through the calls the app makes at start-up
 * (DiagramView.init, then the shape-set manifest as DiagramApp.readPersistant loads it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EngineDataTest {
    /**
     * JUnit creates this folder for each test and deletes it afterwards, so saved diagrams and
     * copied style files do not persist between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void startEngine() {
        DiagramView.initSettings(RuntimeEnvironment.getApplication());
        NodeShape.staticInit(RuntimeEnvironment.getApplication());
        // An empty manifest goes through checkManifestOrder first, which adds the built-in sets'
        // entries, so loadManifest loads those sets as it would at start-up.
        ArrayList<String> manifest = new ArrayList<>();
        ShapeLib.checkManifestOrder(manifest);
        ShapeLib.library.loadManifest(manifest);
    }

    @Test
    public void diagramSavedAndOpenedKeepsNodesAndEdge() throws Exception {
        Diagram d = new Diagram();
        DiagramData level = d.layer(0);
        // Both nodes use the diagram's first node style. Running the commands directly adds them
        // to layer 0 without any undo history; a is placed at (0, 0) and b at (200, 100).
        MakeNode a = new MakeNode(d, level, null, 0, 0, d.nodeStyles.get(0));
        MakeNode b = new MakeNode(d, level, null, 200, 100, d.nodeStyles.get(0));
        a.run();
        b.run();
        a.node.setText("Alpha");
        b.node.setText("Beta");
        new MakeEdge(level, null, a.node, 0, b.node, 0, d.edgeStyles.get(0)).run();
        level.edges.get(0).setText("link");
        String path = new File(tmp.getRoot(), "two.nsd").getPath();

        // save reports DiagramFile.SUCCESS, and open reads the same path back into a new Diagram.
        assertEquals(DiagramFile.SUCCESS, DiagramFile.save(d, path, RuntimeEnvironment.getApplication()));
        Diagram r = DiagramFile.open(path);

        ArrayList<Node> nodes = r.layer(0).nodes;
        assertEquals(2, nodes.size());
        // Nodes come back in the order they were created, and the 0.01 tolerance allows for float
        // coordinates after the round trip.
        assertEquals("Alpha", nodes.get(0).text.text);
        assertEquals("Beta", nodes.get(1).text.text);
        assertEquals(200f, nodes.get(1).x, 0.01f);
        assertEquals(100f, nodes.get(1).y, 0.01f);
        assertEquals(1, r.layer(0).edges.size());
        Edge e = r.layer(0).edges.get(0);
        // The endpoints are compared by identity with the reopened nodes, so the edge must be
        // linked again on load and not left pointing at copies.
        assertTrue(e.start == nodes.get(0) && e.end == nodes.get(1));
        assertEquals("link", e.text.text);
        // equals, not assertSame: the style is checked against the reopened diagram's own first
        // edge style.
        assertEquals(r.edgeStyles.get(0), e.style);
    }

    @Test
    public void shapeLibraryLoadsBasicPlusAndBuiltinSets() {
        // Positions 11 and 15 of the BASIC group must hold these named shapes. The last two
        // positions must hold the Swimlane and TabFrame ids.
        ShapeSet basic = ShapeLib.library.group(ShapeLib.BASIC);
        assertEquals("Hexagon", basic.get(11).getName());
        assertEquals("Note", basic.get(15).getName());
        // basicplus must not take the ids that Swimlane and TabFrame are added under afterwards
        assertEquals(ShapeLib.SWIMLANE, basic.getShapeId(basic.size() - 2));
        assertEquals(ShapeLib.TABFRAME, basic.getShapeId(basic.size() - 1));

        ShapeSet flow = ShapeLib.library.group(ShapeLib.builtinShapeSetIds[0]);
        // The first built-in set must be both loaded and valid; the checks on the second set show
        // that it loaded too.
        assertTrue(flow.isLoaded() && flow.isValid());
        assertEquals("Database", flow.get(5).getName());
        ShapeSet logic = ShapeLib.library.group(ShapeLib.builtinShapeSetIds[1]);
        assertEquals("AND", logic.get(0).getName());
        assertEquals(3, logic.get(0).numTerminals());
    }

    @Test
    public void shapeSetManifestAndUserSetsStayInStep() {
        // A manifest holding only the first built-in set gets the second appended.
        ArrayList<String> manifest = new ArrayList<>(Arrays.asList(ShapeLib.builtinShapeSetIds[0].toString(),
                new ShapeSet.Source(ShapeSet.Source.BUILTIN, ShapeLib.builtinShapeSetIds[0].name).toString(), "1"));
        // Each manifest entry is three strings: id, source and a third value. That is why the
        // appended second set's id is expected at index 3.
        assertTrue(ShapeLib.checkManifestOrder(manifest));
        assertEquals(ShapeLib.builtinShapeSetIds[1].toString(), manifest.get(3));

        ShapeLib lib = ShapeLib.library;
        ShapeSet one = new ShapeSet(new ShapeSet.Identifier("One", ShapeSet.Identifier.getNewUid()));
        ShapeSet two = new ShapeSet(new ShapeSet.Identifier("Two", ShapeSet.Identifier.getNewUid()));
        lib.installSet(one, new Diagram());
        lib.installSet(two, new Diagram());
        // Two installs of different sets add each of them exactly once to userSets.
        assertEquals(1, Collections.frequency(lib.userSets, one));

        // The same set listed again in a manifest takes the installed one's place.
        lib.loadManifest(new ArrayList<>(Arrays.asList(one.getId().toString(), one.getSource().toString(), "1")));
        ShapeSet reread = lib.group(one.getId());
        // The object read back from the manifest replaces the installed one in userSets.
        assertTrue(lib.userSets.contains(reread) && !lib.userSets.contains(one));

        // removeSet takes the index from groupId, not the id. Removing one must leave two
        // resolving to the same instance.
        lib.removeSet(lib.groupId(one.getId()));
        assertFalse(lib.userSets.contains(reread));
        assertSame(two, lib.group(two.getId()));
    }

    @Test
    public void builtinStyleFilesReadBackIntoTheirStyles() throws Exception {
        // The six resources are paired by index with the rows of names below. Each row lists the
        // node style names, then "|", then the edge style names, matching the separator the loop
        // adds.
        int[] raw = { R.raw.styles_venn, R.raw.styles_empty, R.raw.styles_logic,
                R.raw.styles_mindmap, R.raw.styles_block, R.raw.styles_flowchart };
        String[][] names = {
                { "Set A", "Set B", "Set C", "Label", "|", "Pointer" },
                { "Basic", "|", "Basic" },
                { "AND", "OR", "NOT", "XOR", "Signal", "|", "Wire", "Bus" },
                { "Central Topic", "Topic", "Subtopic", "|", "Branch", "Link" },
                { "Block", "Group", "Note", "|", "Flow", "Connection" },
                { "Process", "Decision", "Terminator", "Data", "Document", "Database", "|", "Flow", "Association" } };
        for (int i = 0; i < raw.length; i++) {
            // Installed as StylePresets.loadBuiltin does: the raw resource copied to a file
            File f = tmp.newFile();
            // loadStyles takes a file path, so each raw resource is first copied over the empty
            // temp file.
            try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(raw[i])) {
                Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            Diagram d = DiagramFile.loadStyles(f.getPath());

            ArrayList<String> got = new ArrayList<>();
            for (NodeStyle ns : d.nodeStyles) {
                got.add(ns.name);
                // a style naming a set or shape that did not load would get the dummy shape
                assertTrue(ns.name, ns.getShape() != ShapeLib.dummyShape);
            }
            got.add("|");
            for (EdgeStyle es : d.edgeStyles) got.add(es.name);
            // Comparing the whole list checks names, counts and order in one step, for node styles
            // and edge styles alike.
            assertEquals(Arrays.asList(names[i]), got);
        }
    }

    @Test
    public void pickedDocumentPathKeepsItsStorageVolume() {
        Application app = RuntimeEnvironment.getApplication();
        // The provider is registered with the shadow PackageManager under the external storage
        // documents authority and the documents provider interface. This lets FileUtils find it
        // when it resolves the URIs below.
        ProviderInfo storage = new ProviderInfo();
        storage.authority = "com.android.externalstorage.documents";
        storage.packageName = "com.android.externalstorage";
        storage.name = "ExternalStorageProvider";
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addOrUpdateProvider(storage);
        pm.addIntentFilterForProvider(new ComponentName(storage.packageName, storage.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));

        // A document id that begins with a volume id such as "1234-5678:" maps to
        // /storage/<volume>/<path>. A "primary:" id maps to the external storage directory.
        assertEquals("/storage/1234-5678/Pictures/p.png", FileUtils.getPathFromUri(
                DocumentsContract.buildDocumentUri(storage.authority, "1234-5678:Pictures/p.png"), app));
        assertEquals(Environment.getExternalStorageDirectory() + "/Pictures/p.png", FileUtils.getPathFromUri(
                DocumentsContract.buildDocumentUri(storage.authority, "primary:Pictures/p.png"), app));
    }

    @Test
    public void zippedEntryLongerThanOneReadComesBackWhole() throws Exception {
        StringBuilder text = new StringBuilder();
        // The 20000 lines total 208,890 bytes: 6 bytes of "node:" and newline per line plus 88,890
        // digits. That is large enough that stringFromStream has to keep reading until the stream
        // ends to return the text whole.
        for (int i = 0; i < 20000; i++) text.append("node:").append(i).append('\n');
        File zip = tmp.newFile("d.nsd");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("DIAGRAM"));
            out.write(text.toString().getBytes("UTF-8"));
        }
        // Read as FileIO.readZip reads each entry
        try (ZipFile zf = new ZipFile(zip)) {
            assertEquals(text.toString(), FileUtils.stringFromStream(zf.getInputStream(zf.getEntry("DIAGRAM"))));
        }
    }
}
