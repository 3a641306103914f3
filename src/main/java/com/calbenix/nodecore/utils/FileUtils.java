/*
 * Static helpers for files and streams: paths under the external-storage save folder, conversion
 * between absolute and relative paths, resolving a content Uri to a file path, copying streams and
 * files, and writing an image as raw or base64 data-URL bytes, downscaled when a megapixel limit
 * is given. Several helpers report failure by returning false or null instead of throwing.
 */
package com.calbenix.nodecore.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Locale;

public class FileUtils {
    public static final String shareSubdir = ".share_";
    public static final Locale extLocale = new Locale("US");
    public static final Charset charset = Charset.forName("UTF-8");
    public static final int BUFFER_SIZE = 8*1024;
    
    /**
     * Slashes on both ends let getDefaultSaveDir append it to the external-storage path and get a
     * folder path ending in a separator.
     */
    public static final String DEF_SAVE_DIR = "/NodeScape/";
    
    public static String getDefaultSaveDir() {
        return Environment.getExternalStorageDirectory() + DEF_SAVE_DIR;
    }
    
    public static File getStorageDir(String subdir) {
        return new File(getDefaultSaveDir(), subdir);
    }

    public static File getTempFile(Context ctx) throws IOException {
        File dir = ctx.getCacheDir();

        File tmpFile = File.createTempFile("tmp", "", dir);
        return tmpFile;
    }

    /**
     * Strips the directory part and the last extension: "/a/b/c.tar.gz" gives "c.tar"; when the
     * last dot sits before the last slash, as in "/a.b/c", there is no extension and "c" is
     * returned.
     */
    public static String getBaseName(String fpath) {
        int baseStart = fpath.lastIndexOf('/')+1;
        int baseEnd = fpath.lastIndexOf('.');

        return (baseEnd < baseStart) ? fpath.substring(baseStart) : fpath.substring(baseStart, baseEnd);
    }

    /**
     * Resolves rel against the directory of the file path base: an absolute rel is returned as is
     * and each leading ".." climbs one level, e.g. base "/a/b/doc.x" with rel "../c/img.png" gives
     * "/a/c/img.png".
     */
    public static String getAbsolutePath(String base, String rel) {
        if (rel.startsWith(File.separator))
            return rel;

        String currRel = rel;
        int nextSep;
        int numBack = 0;

        while ((nextSep = currRel.indexOf(File.separatorChar)) >= 0 && currRel.substring(0, nextSep).equals("..")) {
            numBack++;
            currRel = currRel.substring(nextSep + 1);
        }

        // Drops base's file name, then one directory per ".."; base needs a separator plus numBack
        // more, or lastIndexOf yields -1 and substring throws.
        String currBase = base.substring(0, base.lastIndexOf(File.separatorChar));
        for (int i = 0; i < numBack; i++)
            currBase = currBase.substring(0, currBase.lastIndexOf(File.separatorChar));

        return currBase + "/" + currRel;
    }

    /**
     * Builds the path of to relative to the directory of from; both must start with a
     * one-character separator, which is stripped. For "/a/b/doc.x" and "/a/c/img.png", the shared
     * "a" is consumed and "b" costs one "../", giving "../c/img.png", which getAbsolutePath turns
     * back into the full path.
     */
    public static String getRelativePath(String from, String to) {
        StringBuilder out = new StringBuilder();
        String currFrom  = from.substring(1);
        String currTo = to.substring(1);
        
        boolean followMode = false;
        int follow = 0;
        int nextSepFrom, nextSepTo;

        while ((nextSepFrom = currFrom.indexOf(File.separatorChar)) >= 0) {
            if (followMode) {
                currFrom = currFrom.substring(nextSepFrom + 1);
                follow++;
            } else {
                nextSepTo = currTo.indexOf(File.separatorChar);

                // At the first mismatch, or once to has no directory left, every remaining
                // directory of from, the current one included, adds one "../"; from's final
                // segment, its file name, never does.
                if (nextSepTo < 0 || !currFrom.substring(0, nextSepFrom).equals(currTo.substring(0, nextSepTo))) {
                    // diff! add back remaining entries and follow it up...
                    followMode = true;
                    follow = 1;
                } else {
                    currTo = currTo.substring(nextSepTo + 1);
                }

                currFrom = currFrom.substring(nextSepFrom + 1);
            }
        }
        
        for (int i = 0; i < follow; i++)
            out.append("../");

        out.append(currTo);
        return out.toString();
    }
    
    /**
     * Compares canonical paths, so two spellings of one file count as the same; if
     * canonicalization throws, the absolute path is used instead.
     */
    public static boolean same(File a, File b) {
        String canonA = null;
        String canonB = null;

        try {
            canonA = a.getCanonicalPath();
        } catch (IOException e) {
            canonA = a.getAbsolutePath();
        }

        try {
            canonB = b.getCanonicalPath();
        } catch (IOException e) {
            canonB = b.getAbsolutePath();
        }
        
        return canonA.equals(canonB);
    }

    /**
     * Tries, in order, the document-provider rules for external storage, downloads and media, then
     * a generic DATA-column query on the Uri, then uri.getPath(). Query exceptions are swallowed,
     * leaving res null so the next step runs, and each cursor is closed before the variable is
     * reused.
     */
    public static String getPathFromUri(Uri uri, Context ctx) {
        Cursor cursor = null;
        final String column = MediaStore.Images.Media.DATA;
        final String[] projection = {
                column
        };

        String res = null;

        // Use the DocumentProvider...
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                DocumentsContract.isDocumentUri(ctx, uri)) {

            String docId = DocumentsContract.getDocumentId(uri);
            String auth = uri.getAuthority();

            if (auth.equals("com.android.externalstorage.documents")) {
                // split on : into the volume ("primary" or a removable volume's id) and the path
                int splIdx = docId.lastIndexOf(':');
                // A docId starting "primary:" or without a colon maps to the external storage
                // directory; any other volume name before the last colon maps to /storage/ plus
                // that name, and the part after the colon is the path inside it.
                String volume = splIdx > 0 && !docId.startsWith("primary:") ? "/storage/" + docId.substring(0, splIdx) : Environment.getExternalStorageDirectory().getPath();
                docId = docId.substring(splIdx + 1);
                res = volume + "/" + docId;
            } else if (auth.equals("com.android.providers.downloads.documents")) {
                try {
                    // Download ids must be numeric; otherwise Long.valueOf throws, the catch
                    // leaves res null and the generic query below takes over.
                    Uri dlUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                    cursor = ctx.getContentResolver().query(dlUri, projection, null, null, null);

                    if (cursor != null && cursor.moveToFirst()) {
                        final int cIdx = cursor.getColumnIndexOrThrow(projection[0]);
                        res = cursor.getString(cIdx);
                    }
                } catch (Exception e) {}

                if (cursor != null)
                    cursor.close();
            } else if (auth.equals("com.android.providers.media.documents")) {
                // split on :
                int splIdx = docId.lastIndexOf(':');
                // Media ids have the form type:id; only the part after the last colon is kept and
                // looked up by _id in the external images table.
                docId = docId.substring(splIdx + 1);
                final String sel = "_id=?";

                try {
                    cursor = ctx.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, sel,
                            new String[]{docId}, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        final int cIdx = cursor.getColumnIndexOrThrow(projection[0]);
                        res = cursor.getString(cIdx);
                    }
                } catch (Exception e) {}

                if (cursor != null)
                    cursor.close();
            }
        }

        // Use android framework to get path via query
        if (res == null) {
            try {
                cursor = ctx.getContentResolver().query(uri, projection, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    final int cIdx = cursor.getColumnIndexOrThrow(column);
                    res = cursor.getString(cIdx);
                }
            } catch (Exception e) {}
            
            if (cursor != null) {
                cursor.close();
            }
        }

        if (res == null) {
            // Assume path was returned
            res = uri.getPath();
        }

        return res;
    }

    /**
     * A fixed US locale keeps case folding independent of the device's default locale.
     */
    public static String lower(String strn) {
        return strn.toLowerCase(extLocale);
    }

    public static boolean isFile(String pth) {
        File tf = new File(pth);
        return (tf.exists() && tf.isFile());
    }

    /**
     * Copies istrm into file until end of stream, closing the file stream in finally but leaving
     * istrm to the caller; logs and returns false on any IOException, including a file that cannot
     * be opened.
     */
    public static boolean writeStreamToFile(File file, InputStream istrm) {
        boolean out = false;

        try {
            OutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
            byte buffer[] = new byte[8192];

            try {
                while (true) {
                    int len = istrm.read(buffer);

                    if (len == -1)
                        break;

                    stream.write(buffer, 0, len);
                }
            } finally {
                stream.close();
            }

            out = true;
        } catch (FileNotFoundException e) {
            Log.e("error writing stream", file.getPath(), e);
        } catch (IOException e) {
            Log.e("error writing stream", file.getPath(), e);
        }
        
        return out;
    }

    /**
     * Reads to end, closes istrm and decodes with the platform default charset via
     * ByteArrayOutputStream.toString(); returns null if a read or the close throws.
     */
    public static String stringFromStream(InputStream istrm) {
        String content = null;
        byte[] inBuffer = new byte[BUFFER_SIZE];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int lastReadCnt = inBuffer.length;

        try {
            while ((lastReadCnt = istrm.read(inBuffer)) > 0)
                out.write(inBuffer, 0, lastReadCnt);

            istrm.close();
            content = out.toString();
        } catch (IOException e) {
        }

        return content;
    }

    public static void writeStringToStream(String strn, OutputStream ostrm) throws IOException {
        ostrm.write(strn.getBytes(FileUtils.charset));
    }
    
    /**
     * Writes img as a data URL sized for a w by h display: if w is within two pixels of the image
     * width or larger, the stored bytes go out; otherwise the budget is w*h in megapixels, e.g.
     * 400 by 300 gives 0.12.
     */
    public static boolean writeBase64Image(ImageStore.Image img, OutputStream ostrm, int w, int h) throws IOException {
        if (w >= img.width()-2) {
            return FileUtils.writeImageToStream(img, ostrm, -1.0f, true);
        } else {
            float size = (w*h)/1e6f;
            return FileUtils.writeImageToStream(img, ostrm, size, true);
        }
    }

    /**
     * maxRes is a megapixel limit; zero or less, or an image already under it, sends the stored
     * bytes unchanged, otherwise a scaled copy is re-encoded. With url set, the data: prefix goes
     * to ostrm as plain text before any byte enters the Base64OutputStream, and NO_CLOSE lets
     * closing that wrapper flush the last base64 block while ostrm stays open. Returns false only
     * when no bitmap level is available.
     */
    public static boolean writeImageToStream(ImageStore.Image img, OutputStream ostrm, float maxRes, boolean url) throws IOException {
        if (maxRes <= 0 || img.width()*img.height() < 1e6f*maxRes) {
            InputStream istrm = img.getPath().getInputStream();
            OutputStream os = ostrm;

            try {
                if (url) {
                    ostrm.write(("data:" + img.mimeType + ";base64,").getBytes(FileUtils.charset));
                    os = new Base64OutputStream(ostrm, Base64.NO_CLOSE);
                }

                byte buf[] = new byte[10 * 1024];

                for (;;) {
                    int len = istrm.read(buf);
                    if (len == -1)
                        break;
                    os.write(buf, 0, len);
                }
            } finally {
                istrm.close();
            }

            if (url)
                os.close();
        } else {
            // resize
            int h = (int)Math.sqrt(1e6f*maxRes/img.aspect());
            int w = (int)(h*img.aspect());
            RectF rct = new RectF(0, 0, w, h);
            Bitmap out;
            boolean alpha;
            // Holds the image, as its draw does, so the loader can't evict the level meanwhile.
            synchronized (img) {
                Bitmap src = img.getLevelFor(rct);

                if (src == null)
                    return false;

                out = Bitmap.createScaledBitmap(src, w, h, true);
                alpha = src.hasAlpha();
            }
            img.refresh();
            OutputStream imgout = ostrm;

            if (url)
                imgout = new Base64OutputStream(ostrm, Base64.NO_CLOSE);

            // Bitmaps with alpha are written as PNG, which ignores the quality 90, others as JPEG
            // at 90; the data URL type follows this choice, not img.mimeType.
            if (alpha) {
                // alpha, write PNG
                if (url)
                    ostrm.write("data:image/png;base64,".getBytes(FileUtils.charset));

                out.compress(Bitmap.CompressFormat.PNG, 90, imgout);
            } else {
                // no alpha, write JPG
                if (url)
                    ostrm.write("data:image/jpg;base64,".getBytes(FileUtils.charset));

                out.compress(Bitmap.CompressFormat.JPEG, 90, imgout);
            }

            if (url)
                imgout.close();
        }
        
        return true;
    }
    
    /**
     * Copies in 1 KB chunks; the nested finally blocks close src even when opening dst throws, and
     * close dst whenever it was opened.
     */
    public static void copyFile(File src, File dst) throws IOException {
        InputStream inChannel = new FileInputStream(src);
        try {
            OutputStream outChannel = new FileOutputStream(dst);
            try {
                byte buf[] = new byte[1024];
                int len;
                while ((len = inChannel.read(buf)) > 0)
                    outChannel.write(buf, 0, len);
            } finally {
                outChannel.close();
            }
        } finally {
            inChannel.close();
        }
    }
    
    /**
     * If baseFile exists, tries baseFile + ".tmp", then ".tmp1", ".tmp2" and so on: with "m.x" and
     * "m.x.tmp" taken, "m.x.tmp1" is returned.
     */
    public static String getUniqueFilename(String baseFile) {
        if (new File(baseFile).exists()) {
            baseFile = baseFile + ".tmp";
            
            if (new File(baseFile).exists()) {
                int incr = 1;
                
                while (new File(baseFile + incr).exists())
                    incr++;
                
                baseFile += incr;
            }
        }
        
        return baseFile;
    }
    
    // Useful helpers
    // -------------------------------------------------------------------------
    
    /** An OutputStream that appends its data into a StringBuilder. */
    public static class StringBuilderOutputStream extends OutputStream {
        protected StringBuilder builder;

        public StringBuilderOutputStream(StringBuilder out) {
            builder = out;
        }

        @Override
        public void write(int ch) throws IOException {
            // Appends one char cast from ch with no charset decoding, so it suits ASCII output
            // such as base64 text.
            builder.append((char) ch);    
        }

    }
    
}
