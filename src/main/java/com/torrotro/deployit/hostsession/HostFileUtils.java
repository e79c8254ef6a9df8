package com.torrotro.deployit.hostsession;

import com.torrotro.deployit.exception.RuntimeIOException;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.core.io.InputStreamResource;

/**
 * Copies and unzips <code>HostFile</code>s. Source and destination may be on different sessions, so bytes
 * always go from the source's stream to the destination's.
 */
public final class HostFileUtils {

    private HostFileUtils() {
    }

    /**
     * Copies a file or a directory. A file's content goes to <code>dst</code>, whose parent must exist. A
     * directory's children are copied into <code>dst</code>, which is created if it is missing.
     */
    public static void copy(HostFile src, HostFile dst) {
        copy(src, dst, null);
    }

    /**
     * Same as {@link #copy(HostFile, HostFile)}, but the content of every file is taken from the transformer.
     */
    public static void copy(HostFile src, HostFile dst, HostFileInputStreamTransformer transformer) {
        if (src.isDirectory()) {
            copyDirectory(src, dst, transformer);
        } else {
            InputStream in = transformer != null ? transformer.transform(src) : src.get();
            // put(Resource) closes the stream
            dst.put(new InputStreamResource(in));
        }
    }

    /**
     * Copies the children of a directory recursively into <code>dstDir</code>, which is created if it is
     * missing.
     */
    public static void copyDirectory(HostFile srcDir, HostFile dstDir) {
        copyDirectory(srcDir, dstDir, null);
    }

    private static void copyDirectory(HostFile srcDir, HostFile dstDir, HostFileInputStreamTransformer transformer) {
        dstDir.mkdir();
        for (HostFile each : srcDir.listFiles()) {
            copy(each, dstDir.getFile(each.getName()), transformer);
        }
    }

    /**
     * Extracts every entry of a zip file into <code>dstDir</code>, creating directories as needed.
     */
    public static void unzip(HostFile zip, HostFile dstDir) {
        // Not a JarInputStream: that one hides META-INF/MANIFEST.MF, which must be extracted too.
        ZipInputStream zipIn = new ZipInputStream(zip.get());
        try {
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                String name = StringUtils.removeEnd(entry.getName(), "/");
                HostFile dst = dstDir.getFile(name);
                if (entry.isDirectory()) {
                    dst.mkdirs();
                } else {
                    dst.getParentFile().mkdirs();
                    // put(InputStream, long) does not close the zip stream
                    dst.put(zipIn, entry.getSize());
                }
            }
        } catch (IOException exc) {
            throw new RuntimeIOException("Cannot unzip " + zip + " to " + dstDir, exc);
        } finally {
            IOUtils.closeQuietly(zipIn);
        }
    }
}
