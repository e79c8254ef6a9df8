package com.torrotro.deployit.hostsession;

import com.torrotro.deployit.exception.RuntimeIOException;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.springframework.core.io.Resource;

/**
 * A file or directory on the host of a session. It is only a path: nothing is checked or created until a
 * method is called. Failures are reported as {@link RuntimeIOException}; <code>toString()</code> gives a
 * readable path.
 */
public interface HostFile {

    /**
     * @return the path of the file, as the host understands it.
     */
    String getPath();

    /**
     * @return the last segment of the path.
     */
    String getName();

    /**
     * @return the directory that contains this file, on the same session.
     */
    HostFile getParentFile();

    /**
     * @param name
     *            a name relative to this directory; it may have several <code>/</code>-separated segments.
     * @return the file with the given name within this directory.
     */
    HostFile getFile(String name);

    /**
     * @return true if a file or a directory exists at this path.
     */
    boolean exists();

    /**
     * @return true if this path is a directory; false for a regular file or a missing path.
     */
    boolean isDirectory();

    /**
     * @return the files and directories in this directory.
     */
    List<HostFile> listFiles();

    /**
     * Creates this directory; its parent must exist. Nothing happens if the directory already exists.
     */
    void mkdir();

    /**
     * Creates this directory and all its missing ancestors. Nothing happens if the directory already exists.
     */
    void mkdirs();

    /**
     * Deletes this file or empty directory. Nothing happens if the path does not exist.
     */
    void delete();

    /**
     * Deletes this file, or this directory with everything in it. Nothing happens if the path does not exist.
     */
    void deleteRecursively();

    /**
     * Opens the file for reading; the caller closes the stream.
     */
    InputStream get();

    /**
     * Writes the content of a local file to this file, overwriting it.
     */
    void put(File localFile);

    /**
     * Writes the bytes of a stream to this file, overwriting it. The stream is read until its end and is not
     * closed.
     *
     * @param length
     *            the expected number of bytes; only a hint.
     */
    void put(InputStream in, long length);

    /**
     * Writes the content of a resource to this file, overwriting it. The resource's stream is opened once and
     * closed afterwards.
     */
    void put(Resource resource);
}
