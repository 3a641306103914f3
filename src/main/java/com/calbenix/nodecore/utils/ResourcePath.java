/*
 * Records where a resource lives: a disk file, an entry in a zip archive with an optional backing
 * file on disk, an internal path, a built-in resource id, or a Uri. The source constant set by the
 * constructor decides which fields are filled and which branch every other method takes. toString
 * writes a length-prefixed form that the static decode parses back. hashCode and equals look only
 * at the fields the current source uses. asFile and getInputStream open only disk and zip
 * resources, and for zip entries they fall back to the backing file when the entry cannot be read.
 */
package com.calbenix.nodecore.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A recordkeeping class holding onto a resource name and what zipfile it was
 * derived from, or where disk-based resources can be found.
 */

public class ResourcePath {

    /**
     * Source kinds; toString writes the value as a single leading digit, which decode reads back
     * with substring(0, 1).
     */
    public static final int DISK = 0;

    public static final int ZIPFILE = 1;

    public static final int INTERNAL = 2;

    public static final int BUILTIN = 3;

    public static final int SRC_URI = 4;

    private int source = DISK;

    /**
     * Path of the file for DISK; for ZIPFILE an optional copy on disk, used as a fallback for
     * reads and in descriptions.
     */
    private String backingPath = null;

    private ZipFile zipFile = null;

    /**
     * Entry name inside zipFile for ZIPFILE, or the path for INTERNAL.
     */
    private String relPath = null;

    private Uri uri = null;

    private int resId = 0;

    public ResourcePath(int resId) {
        this.source = BUILTIN;
        this.resId = resId;
    }

    public ResourcePath(Uri uri) {
        this.source = SRC_URI;
        this.uri = uri;
    }

    public ResourcePath(String path) {
        source = DISK;
        backingPath = path;
    }

    /**
     * The archive is looked up through ZipDatabase by its path; a failure is only logged and
     * leaves zipFile null, so later reads go to backingPath.
     */
    public ResourcePath(String zipFilePath, String relPath, String backingPath) {
        source = ZIPFILE;
        this.backingPath = backingPath;
        try {
            zipFile = ZipDatabase.get(zipFilePath);
        } catch (Exception e) {
            Log.e("ResourcePath", "Error reading from zipfile: " + zipFilePath);
        }
        this.relPath = relPath;
    }

    /**
     * When internal is false this behaves exactly like the single-path DISK constructor.
     */
    public ResourcePath(String relPath, boolean internal) {
        if (internal) {
            source = INTERNAL;
            this.relPath = relPath;
        } else {
            source = DISK;
            backingPath = relPath;
        }
    }

    public ResourcePath(ZipFile zipFile, String relPath, String backingPath) {
        source = ZIPFILE;
        this.backingPath = backingPath;
        this.zipFile = zipFile;
        this.relPath = relPath;
    }

    public int getSource() {
        return source;
    }

    public ZipFile getZipFile() {
        return zipFile;
    }

    public String getDescription() {
        String desc;

        switch (source) {
        case DISK:
            desc = backingPath;
            break;
        case ZIPFILE:
            // A backing path is used only if it names an existing regular file; otherwise the
            // description is the archive name, a colon and the entry name.
            if (backingPath != null && new File(backingPath).isFile())
                desc = backingPath;
            else {
                String s = zipFile == null ? "???" : zipFile.getName();
                desc = s + ":" + relPath;
            }
            break;
        case INTERNAL:
            desc = "INTERNAL: " + relPath;
            break;
        case BUILTIN:
            desc = "BUILTIN ID: " + resId;
            break;
        case SRC_URI:
            desc = uri.toString();
            break;
        default:
            desc = "???";
            break;
        }

        return desc;
    }

    public boolean isBacked() {
        // && binds tighter than ||, so every non-zip source counts as backed, and a zip resource
        // counts only when its backing file exists.
        return source != ZIPFILE || backingPath != null
                && new File(backingPath).isFile();
    }

    /**
     * Parses the output of toString: a source digit, then that source's fields in the same order.
     * offset is a one-element array so that decodeStr can advance a shared cursor. An unknown
     * digit yields null.
     */
    public static ResourcePath decode(String spec, ZipFile ref) {
        int source = Integer.parseInt(spec.substring(0, 1));
        ResourcePath path;
        int[] offset = {1};

        switch (source) {
        case DISK: {
            String bpath = decodeStr(spec, offset);
            path = new ResourcePath(bpath);
        }
            break;
        case ZIPFILE: {
                String rpath, bpath;
                
            rpath = decodeStr(spec, offset);
            bpath = decodeStr(spec, offset);

            // The archive name is optional in the encoding. It is skipped when a reference archive
            // is supplied or fewer than two characters remain. For "15:a.txt0:" the cursor ends at
            // 10, the string's length, so ref is used even if it is null.
            if (ref != null || offset[0] + 1 >= spec.length()) {
                path = new ResourcePath(ref, rpath, bpath);
            } else {
                String zpath = decodeStr(spec, offset);
                path = new ResourcePath(zpath, rpath, bpath);
            }
        }
            break;

        case INTERNAL: {
                String rpath = decodeStr(spec, offset);
            path = new ResourcePath(rpath, true);
        }
            break;

        case BUILTIN: {
                // A built-in id is stored as a plain number ending in ':'; "342:" yields id 42.
                int end = spec.indexOf(':', offset[0]);
            int rid = Integer.parseInt(spec.substring(offset[0], end));
            offset[0] = end + 1;
            path = new ResourcePath(rid);
        }
            break;

        case SRC_URI: {
                String uriStr = decodeStr(spec, offset);
                Uri uri = Uri.parse(uriStr);
            path = new ResourcePath(uri);
        }
            break;

        default:
            path = null;
            break;
        }

        return path;
    }

    /**
     * Reads a decimal length up to ':', then exactly that many characters, and leaves offset just
     * past them. "5:a.txt" at offset 0 returns "a.txt" with offset 7.
     */
    private static String decodeStr(String src, int[] offset) {
        int cend = src.indexOf(':', offset[0]);
        int len = Integer.parseInt(src.substring(offset[0], cend));
        offset[0] = cend + 1;
        String out = src.substring(offset[0], offset[0] + len);
        offset[0] += len;
        return out;
    }

    public boolean isVolatile() {
        return source == ZIPFILE;
    }

    /**
     * DISK wraps backingPath directly. ZIPFILE writes the entry's stream into a file from
     * FileUtils.getTempFile and marks the handle temporary, so release deletes that file. All
     * other sources return null.
     */
    public FileHandle asFile(Context ctx) {
        FileHandle handle;

        switch (source) {
        case DISK:
            handle = new FileHandle(backingPath, false);
            break;

        case ZIPFILE:
            if (zipFile != null) {
                ZipEntry zipEntry = zipFile.getEntry(relPath);
                if (zipEntry != null)
                    try {
                        InputStream istr = zipFile.getInputStream(zipEntry);
                        File tmpFile = FileUtils.getTempFile(ctx);
                        FileUtils.writeStreamToFile(tmpFile, istr);
                        istr.close();
                        handle = new FileHandle(tmpFile, true);
                        // This break leaves the switch with the temporary handle and skips the
                        // backing-path fallback below.
                        break;
                    } catch (Exception e) {
                        Log.e("ResourcePath.asFile", "Error reading from zip", e);
                    }
            }
            // Fall back to the backing file when the zip can't supply the entry
            if (backingPath != null)
                handle = new FileHandle(backingPath, false);
            else
                handle = null;
            break;

        case INTERNAL:
            handle = null;
            break;

        case BUILTIN:
            handle = null;
            break;

        case SRC_URI:
            handle = null;
            break;

        default:
            handle = null;
            break;
        }

        return handle;
    }

    /**
     * The caller owns the returned stream and must close it; null means it could not be opened or
     * the source offers no stream here.
     */
    public InputStream getInputStream() {
        InputStream istr;

        switch (source) {
        case DISK:
            try {
                istr = new FileInputStream(backingPath);
            } catch (FileNotFoundException e) {
                istr = null;
            }
            break;

        case ZIPFILE:
            if (zipFile != null) {
                ZipEntry zipEntry = zipFile.getEntry(relPath);
                
                if (zipEntry != null)
                    try {
                        istr = zipFile.getInputStream(zipEntry);
                        // The switch is left here only on success; a missing entry or an exception
                        // continues into the backing-file fallback.
                        break;
                    } catch (Exception e) {
                        Log.e("ResourcePath.getInputStream", "Error reading from zip", e);
                    }
            }
            // Fall back to the backing file when the zip can't supply the entry
            if (backingPath != null)
                try {
                    istr = new FileInputStream(backingPath);
                } catch (FileNotFoundException e) {
                    istr = null;
                }
            else
                istr = null;
            break;

        case INTERNAL:
            istr = null;
            break;

        case BUILTIN:
            istr = null;
            break;

        case SRC_URI:
            istr = null;
            break;

        default:
            istr = null;
            break;
        }

        return istr;
    }
    
    public String getBaseName() {
        String s = null;
        
        switch (source) {
        case DISK:
            s = FileUtils.getBaseName(backingPath);
            break;
        case ZIPFILE:
            // Prefers the backing file's name; without one, the archive name and the entry's base
            // name are joined with '_'. BUILTIN has no case, so it yields null.
            if (backingPath != null)
                s = FileUtils.getBaseName(backingPath);
            else
                s = (zipFile == null ? "???" : zipFile.getName()) + "_" + FileUtils.getBaseName(relPath);
            break;
        case INTERNAL:
            s = FileUtils.getBaseName(relPath);
            break;
        case SRC_URI:
            s = FileUtils.getBaseName(uri.getPath());
            break;
        }
        
        return s;
    }

    public String getBackingPath() {
        return backingPath;
    }

    public String getRelativePath() {
        return relPath;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();

        // The source digit comes first, followed by length-prefixed fields; a DISK path "/a/b"
        // encodes as "04:/a/b".
        out.append(source);

        switch (source) {
        case DISK:
            encodeStr(out, backingPath);
            break;
        case ZIPFILE:
            encodeStr(out, relPath);
            encodeStr(out, backingPath);
            // With no archive the name is left out, and decode notices this from the short
            // remainder.
            if (zipFile != null)
                encodeStr(out, zipFile.getName());
            break;
        case INTERNAL:
            encodeStr(out, relPath);
            break;
        case BUILTIN:
            out.append(resId);
            out.append(":");
            break;
        case SRC_URI:
            encodeStr(out, uri.toString());
            break;
        default:
            return null;
        }

        return out.toString();
    }

    /**
     * A null string is written as length 0, so decode turns it into an empty string, not null.
     */
    private void encodeStr(StringBuilder out, String str) {
        if (str == null) {
            out.append("0:");
            return;
        }
        out.append(str.length());
        out.append(":");
        out.append(str);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + source;
        // Fields are hashed in the order backingPath, relPath, resId, uri,
        // zipFile; those unused by the source count as zero.
        switch (source) {
        case DISK:
            result = (prime * result
                    + ((backingPath == null) ? 0 : backingPath.hashCode()))
                    * prime * prime * prime * prime;
            break;
        case ZIPFILE:
            result = ((prime * result
                    + ((backingPath == null) ? 0 : backingPath.hashCode())) * prime
                    + ((relPath == null) ? 0 : relPath.hashCode())) * prime * prime * prime
                    + ((zipFile == null) ? 0 : zipFile.hashCode());
            break;
        case INTERNAL:
            result = (prime * prime * result
                    + ((relPath == null) ? 0 : relPath.hashCode())) * prime * prime * prime;
            break;
        case BUILTIN:
            // Worked example: source 3 and resId 5 give 31 + 3 = 34, then (29791 * 34 + 5) * 961 =
            // 973395939.
            result = (prime * prime * prime * result + resId) * prime * prime;
            break;
        case SRC_URI:
            result = (prime * prime * prime * prime * result
                    + ((uri == null) ? 0 : uri.hashCode())) * prime;
            break;
        }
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
        ResourcePath other = (ResourcePath) obj;
        // Once the sources match, only the fields that source uses are compared, the same fields
        // hashCode mixes in.
        if (source != other.source)
            return false;
        switch (source) {
        case DISK:
            return backingPath.equals(other.backingPath);
        case ZIPFILE:
            if (zipFile == null) {
                if (other.zipFile != null)
                    return false;
            } else if (!zipFile.equals(other.zipFile))
                return false;
            if (relPath == null) {
                if (other.relPath != null)
                    return false;
            } else if (!relPath.equals(other.relPath))
                return false;
            if (backingPath == null) {
                if (other.backingPath != null)
                    return false;
            } else if (!backingPath.equals(other.backingPath))
                return false;
            break;
        case INTERNAL:
            return relPath.equals(other.relPath);
        case BUILTIN:
            return resId == other.resId;
        case SRC_URI:
            return uri.equals(other.uri);
        default:
            return false;
        }
        return true;
    }

    /**
     * Wraps the file returned by asFile; both constructors are private, so only ResourcePath
     * creates handles.
     */
    public static class FileHandle {

        private File file;

        /**
         * True only for zip entries extracted to a temporary file; release deletes only those, so
         * every handle should be released once the file is no longer needed.
         */
        private boolean temporary;

        private FileHandle(File file, boolean temp) {
            this.file = file;
            temporary = temp;
        }

        private FileHandle(String path, boolean temp) {
            this(new File(path), temp);
        }

        public File getFile() {
            return file;
        }

        public void release() {
            if (temporary)
                file.delete();
        }
    }
}
