/*
 * Static helpers for local file I/O: opening streams and readers, reading a file as text or bytes,
 * copying, moving, comparing, deleting directory trees, and caching an MD5 hex digest in a second
 * file. Most methods catch every Throwable, pass it to CmnUtils.handleException and then report
 * failure as null or false instead of throwing. Copies go through pumpStreams, which uses
 * FileChannel.transferTo when both ends are file streams and a 1024-byte loop otherwise. The MD5
 * cache file counts as fresh only when its modification time is later than the source file's.
 */
package com.quadavia.Utils;

import android.os.Build;
import android.os.Environment;

import com.quadavia.WishExploreApp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.channels.FileChannel;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Utility class for files.
 */
public class FileUtils {

    /**
     * Returns null when the file can't be opened for writing; an existing file is truncated, as
     * FileOutputStream does by default.
     */
    public static OutputStream outputStreamForFile(File file) {
        try {
            return new FileOutputStream(file);
        }
        catch (Throwable ex) {
            CmnUtils.handleException(ex);
        }
        return null;
    }

    /**
     * Returns null both for a missing file and for a failed open, so callers can't tell the two
     * cases apart.
     */
    public static InputStream inputStreamForFile(File file) {
        try {
            if (file.exists())
                return new FileInputStream(file);
        }
        catch (Throwable ex) {
            CmnUtils.handleException(ex);
        }
        return null;
    }

    /**
     * Decodes with the platform default charset; a null stream from inputStreamForFile becomes a
     * null reader.
     */
    public static Reader readerForFile(File file) {
        InputStream in = inputStreamForFile(file);
        return in == null ? null : new InputStreamReader(in);
    }

    public static BufferedReader bufferedReaderForFile(File file) {
        Reader reader = readerForFile(file);
        return reader == null ? null : new BufferedReader(reader);
    }

    /**
     * readLine strips line terminators and none are added back, so a file holding "a\nb" yields
     * "ab". A missing file yields null and an existing empty file yields "". A null resource is
     * allowed in try-with-resources and is simply not closed.
     */
    public static String readFileAsString(File file) {
        StringBuilder buffer = null;
        try (BufferedReader reader = bufferedReaderForFile(file)) {
            if (reader != null) {
                buffer = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null)
                    buffer.append(line);
            }
        }
        catch (Throwable ex) {
            CmnUtils.handleException(ex);
        }
        return buffer != null ? buffer.toString() : null;
    }

    /**
     * Unlike readFileAsString, this opens the file directly, so a missing file goes through the
     * exception handler and returns null.
     */
    public static byte[] readFile(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            pumpStreams(in, out);
            return out.toByteArray();
        }
        catch (Throwable ex) {
            CmnUtils.handleException(ex);
        }
        return null;
    }

    /**
     * Missing parent directories are created first. The result comes from pumpStreams, which takes
     * its channel path here because both ends are file streams.
     */
    public static boolean copyFile(File src, File dst) {
        try {
            File dstDir = dst.getParentFile();
            if (!dstDir.exists()) dstDir.mkdirs();
            try (FileInputStream in = new FileInputStream(src); FileOutputStream out = new FileOutputStream(dst)) {
                return pumpStreams(in, out);
            }
        }
        catch (Throwable ex) {
            CmnUtils.handleException(ex);
        }
        return false;
    }

    /**
     * The source is deleted only after the copy reports success, so a failed copy leaves the
     * source in place.
     */
    public static void moveFile(File src, File dst) {
        if (copyFile(src, dst))
            src.delete();
    }

    /**
     * Files of different length return false without being read. Otherwise both are read in
     * 1024-byte chunks, and the loop runs only while both reads return the same count. When both
     * reach end of stream together (count -1), every chunk has matched and the result is true; if
     * the counts ever differ, the loop exits and the result is false.
     */
    public static boolean compareFiles(File file1, File file2) {
        if (file1.length() != file2.length())
            return false;

        try (FileInputStream in1 = new FileInputStream(file1);
             FileInputStream in2 = new FileInputStream(file2)) {
            byte[] buf1 = new byte[1024];
            byte[] buf2 = new byte[1024];
            int count1, count2;
            while ((count1 = in1.read(buf1)) == (count2 = in2.read(buf2))) {
                if (count1 < 1)
                    return true;
                if (!compareArrays(buf1, buf2, count1))
                    return false;
            }
        }
        catch (Throwable ex) {
            CmnUtils.handleException(ex);
        }
        return false;
    }

    /**
     * Only the first count bytes are compared, because the rest of each buffer may still hold data
     * from an earlier, longer read.
     */
    static boolean compareArrays(byte[] arr1, byte[] arr2, int count) {
        for (int i = 0; i < count; i++)
            if (arr1[i] != arr2[i])
                return false;
        return true;
    }

    /**
     * Parent directories are created first; the string is encoded with the platform default
     * charset and replaces any existing content.
     */
    public static boolean saveStringToFile(String str, File file) {
        try {
            File dir = file.getParentFile();
            if (!dir.exists())
                dir.mkdirs();

            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)))) {
                writer.write(str);
            }
            return true;
        }
        catch (Throwable ex) {
            CmnUtils.handleException(ex);
            return false;
        }
    }

    /**
     * Neither stream is closed here; the caller keeps ownership of both.
     */
    public static boolean pumpStreams(InputStream in, OutputStream out) {
        try {
            // File to file copies go through the channels directly.
            if (in instanceof FileInputStream && out instanceof FileOutputStream) {
                FileChannel inChannel = ((FileInputStream) in).getChannel();
                FileChannel outChannel = ((FileOutputStream) out).getChannel();
                // Copies from channel position 0 for the input's full size, whatever was already
                // read through the stream.
                inChannel.transferTo(0, inChannel.size(), outChannel);
                return true;
            }

            byte[] buf = new byte[1024];
            int bytesRead;
            // read returns -1 at end of stream, which ends the loop.
            while ((bytesRead = in.read(buf)) > 0)
                out.write(buf, 0, bytesRead);
        }
        catch (Throwable ex) {
            CmnUtils.handleException(ex);
            return false;
        }
        return true;
    }


    /**
     * Deletes depth-first, because File.delete fails on a directory that still has entries. It
     * carries on past failures and returns false if any entry at any depth still exists afterward.
     */
    public static boolean deleteRecursive(File dir) {
        boolean all_ok = true;
        if (dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                if (!deleteRecursive(file))
                    all_ok = false;
            }
        }
        dir.delete();
        // Existence is checked instead of delete's return value, so a path that was already absent
        // counts as success.
        if (dir.exists())
            all_ok = false;
        return all_ok;
    }

    /**
     * On API 23 and above this prefers the app-specific external files directory. If that is null,
     * or on older versions, it falls back to a fixed subfolder of the shared external storage
     * root. mkdirs runs in both cases so the directory exists on return.
     */
    public static File getExternalTmpDir() {
        File tmpDir = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            tmpDir = WishExploreApp.getApp().getExternalFilesDir(null);
        if (tmpDir == null)
            tmpDir = new File(Environment.getExternalStorageDirectory(), "com.quadaVia");
        tmpDir.mkdirs();
        return tmpDir;
    }

    /**
     * Requires a strictly later timestamp, so equal modification times count as stale; null on
     * either side is never valid.
     */
    public static boolean isCacheValid(File srcFile, File dstFile) {
        return srcFile != null && dstFile != null && dstFile.exists() && dstFile.lastModified() > srcFile.lastModified();
    }

    /**
     * On a cache hit the digest is read back from dstFile. Otherwise it is computed only from an
     * existing, non-empty srcFile, and stays "" if not. The result, even "", is written to dstFile
     * when its parent exists, which also refreshes dstFile's timestamp. Example: source modified
     * at 1000 and cache at 2000 gives a cache read; touching the source at 3000 gives a recompute
     * and rewrite.
     */
    public static String getAndCacheMd5OfFile(File srcFile, File dstFile) {
        String md5 = "";
        try {
            if (isCacheValid(srcFile, dstFile))
                md5 = readFileAsString(dstFile);
            else {
                if (srcFile != null && srcFile.exists() && srcFile.length() > 0) {
                    FileInputStream in = new FileInputStream(srcFile);
                    md5 = md5FromStream(in);
                    in.close();
                }
                if (dstFile != null && dstFile.getParentFile().exists())
                    saveStringToFile(md5, dstFile);
            }
        }
        catch (Throwable ex) {
            CmnUtils.handleException(ex);
        }
        return md5;
    }

    /**
     * DigestUtils.md5 reads the stream to its end; encodeHex turns the 16-byte digest into 32
     * lowercase hex characters. Returns "" if hashing fails, and the stream is left open.
     */
    static String md5FromStream(InputStream is) {
        String md5 = "";
        try {
            md5 = new String(Hex.encodeHex(DigestUtils.md5(is)));
        }
        catch (Throwable ex) {
            CmnUtils.handleException(ex);
        }
        return md5;
    }
}
