/*
 * Represents a path on an SSH host and carries out file operations on it over SFTP, through the
 * session that created it. Most public operations open a channel from the session, run the private
 * static helpers against it, and close it in a finally block; get and put instead hand the channel
 * to a stream wrapper along with the SFTP stream. The helpers share quote to escape pattern
 * characters, and stat turns a no-such-file error into null so that callers can test for
 * existence. Paths are normalized once, in the constructor, so that name and parent can be taken
 * from the last slash.
 */
package com.torrotro.deployit.hostsession.ssh;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.hostsession.BaseHostFile;
import com.torrotro.deployit.hostsession.HostFile;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * A file on an SSH host, reached over SFTP. The path is absolute; every operation opens an SFTP channel of its
 * own and closes it when done.
 */
class SshSftpHostFile extends BaseHostFile {

    private final SshSftpHostSession session;

    private final String path;

    SshSftpHostFile(SshSftpHostSession session, String path) {
        this.session = session;
        // Collapses runs of slashes, so "//opt///app/" becomes "/opt/app/"; the next line then
        // drops the trailing slash, giving "/opt/app", but leaves the root "/" as it is.
        String normalized = path.replaceAll("/+", "/");
        this.path = normalized.length() > 1 ? normalized.replaceAll("/$", "") : normalized;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        // For "/opt/app" this gives "app"; for the root "/" the name is empty.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public HostFile getParentFile() {
        int lastSlash = path.lastIndexOf('/');
        // A last slash at index 0, as in "/opt", or no slash at all gives the root, so "/" is its
        // own parent.
        return new SshSftpHostFile(session, lastSlash > 0 ? path.substring(0, lastSlash) : "/");
    }

    public HostFile getFile(String name) {
        // For the root this builds "//name", which the constructor collapses to "/name".
        return new SshSftpHostFile(session, path + "/" + name);
    }

    public boolean exists() {
        return stat() != null;
    }

    public boolean isDirectory() {
        SftpATTRS attrs = stat();
        return attrs != null && attrs.isDir();
    }

    private SftpATTRS stat() {
        ChannelSftp sftpChannel = session.openSftpChannel();
        try {
            // Follows links, so exists and isDirectory report on a link's target; any SFTP error
            // other than no-such-file propagates and is wrapped below.
            return stat(sftpChannel, path, true);
        } catch (SftpException exc) {
            throw new RuntimeIOException("Cannot stat " + this, exc);
        } finally {
            session.closeSftpChannel(sftpChannel);
        }
    }

    public List<HostFile> listFiles() {
        ChannelSftp sftpChannel = session.openSftpChannel();
        try {
            List<HostFile> files = new ArrayList<HostFile>();
            for (LsEntry each : ls(sftpChannel, path)) {
                // Children are built through getFile, so each one shares this session and gets a
                // normalized path; the entry attributes are not kept.
                files.add(getFile(each.getFilename()));
            }
            return files;
        } catch (SftpException exc) {
            throw new RuntimeIOException("Cannot list directory " + this, exc);
        } finally {
            session.closeSftpChannel(sftpChannel);
        }
    }

    public void mkdir() {
        ChannelSftp sftpChannel = session.openSftpChannel();
        try {
            // A directory that already exists is left as it is, while an existing non-directory at
            // the path makes this fail.
            mkdir(sftpChannel, path);
        } catch (SftpException exc) {
            throw new RuntimeIOException("Cannot create directory " + this, exc);
        } finally {
            session.closeSftpChannel(sftpChannel);
        }
    }

    public void mkdirs() {
        ChannelSftp sftpChannel = session.openSftpChannel();
        try {
            StringBuilder dir = new StringBuilder();
            // For "/opt/app" the parts are "opt" and "app", so levels "/opt" and then "/opt/app"
            // are created in order, and existing ones are skipped; for the root the single empty
            // part yields "/", which already exists.
            for (String each : path.substring(1).split("/")) {
                mkdir(sftpChannel, dir.append('/').append(each).toString());
            }
        } catch (SftpException exc) {
            throw new RuntimeIOException("Cannot create directory " + this, exc);
        } finally {
            session.closeSftpChannel(sftpChannel);
        }
    }

    public void delete() {
        ChannelSftp sftpChannel = session.openSftpChannel();
        try {
            // Uses lstat, not stat, so a symbolic link is removed itself rather than its target; a
            // missing path is quietly ignored.
            SftpATTRS attrs = stat(sftpChannel, path, false);
            if (attrs != null && attrs.isDir()) {
                // A directory that still has entries makes the server refuse this, and that error
                // is wrapped below.
                sftpChannel.rmdir(quote(path));
            } else if (attrs != null) {
                sftpChannel.rm(quote(path));
            }
        } catch (SftpException exc) {
            throw new RuntimeIOException("Cannot delete " + this, exc);
        } finally {
            session.closeSftpChannel(sftpChannel);
        }
    }

    public void deleteRecursively() {
        ChannelSftp sftpChannel = session.openSftpChannel();
        try {
            // Uses lstat, so a link to a directory is removed as a link and the directory it
            // points to is not emptied.
            SftpATTRS attrs = stat(sftpChannel, path, false);
            if (attrs != null) {
                deleteRecursively(sftpChannel, path, attrs);
            }
        } catch (SftpException exc) {
            throw new RuntimeIOException("Cannot delete " + this, exc);
        } finally {
            session.closeSftpChannel(sftpChannel);
        }
    }

    public InputStream get() {
        ChannelSftp sftpChannel = session.openSftpChannel();
        try {
            // closing the stream closes the channel
            return new SshSftpInputStream(session, sftpChannel, sftpChannel.get(quote(path)));
        } catch (SftpException exc) {
            // Closed here only on failure, since on success the returned stream owns the channel.
            session.closeSftpChannel(sftpChannel);
            throw new RuntimeIOException("Cannot read " + this, exc);
        }
    }

    public void put(InputStream in, long length) {
        ChannelSftp sftpChannel = session.openSftpChannel();
        try {
            // Buffered, as JSch sends every single-byte write, which FilterOutputStream makes of all writes, as a
            // request of its own.
            OutputStream out = new SshSftpOutputStream(session, sftpChannel, new BufferedOutputStream(sftpChannel.put(quote(path))));
            try {
                IOUtils.copyLarge(in, out);
            } finally {
                // Closing the stream flushes the bytes still buffered to the server.
                out.close();
            }
        } catch (SftpException exc) {
            throw new RuntimeIOException("Cannot write " + this, exc);
        } catch (IOException exc) {
            throw new RuntimeIOException("Cannot write " + this, exc);
        } finally {
            // already closed with the stream, unless that failed
            session.closeSftpChannel(sftpChannel);
        }
    }

    @Override
    public String toString() {
        // Reads, for example, "/opt/app on user@host:22", with the session's own user, address and
        // port.
        return path + " on " + session;
    }

    /**
     * @return the attributes of the path, or null if it does not exist.
     */
    private static SftpATTRS stat(ChannelSftp sftpChannel, String path, boolean followLinks) throws SftpException {
        try {
            // stat resolves symbolic links, while lstat describes the link itself; both take the
            // quoted path.
            return followLinks ? sftpChannel.stat(quote(path)) : sftpChannel.lstat(quote(path));
        } catch (SftpException exc) {
            // Only a missing path maps to null; any other error, such as a denied permission, is
            // rethrown.
            if (exc.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                return null;
            }
            throw exc;
        }
    }

    private static void mkdir(ChannelSftp sftpChannel, String dir) throws SftpException {
        // Follows links, so a link to an existing directory counts as a directory that is already
        // there.
        SftpATTRS attrs = stat(sftpChannel, dir, true);
        if (attrs == null) {
            // unlike the other operations, mkdir takes the path as it is
            sftpChannel.mkdir(dir);
        } else if (!attrs.isDir()) {
            // A file in the way is reported as a generic SFTP failure, so that callers wrap it
            // like any other SFTP error.
            throw new SftpException(ChannelSftp.SSH_FX_FAILURE, dir + " is not a directory");
        }
    }

    /**
     * @return the entries of a directory, without "." and "..".
     */
    private static List<LsEntry> ls(ChannelSftp sftpChannel, String dir) throws SftpException {
        List<LsEntry> entries = new ArrayList<LsEntry>();
        // JSch's ls yields untyped elements, so each one is cast to LsEntry.
        for (Object each : sftpChannel.ls(quote(dir))) {
            LsEntry entry = (LsEntry) each;
            // Dropping "." and ".." keeps the recursive delete from walking back into the
            // directory itself or into its parent.
            if (!entry.getFilename().equals(".") && !entry.getFilename().equals("..")) {
                entries.add(entry);
            }
        }
        return entries;
    }

    /**
     * Deletes a file or a directory tree without following symbolic links.
     */
    private static void deleteRecursively(ChannelSftp sftpChannel, String path, SftpATTRS attrs) throws SftpException {
        if (attrs.isDir()) {
            for (LsEntry each : ls(sftpChannel, path)) {
                // Takes each child's attributes from the listing, so no extra stat round trip is
                // needed per entry.
                deleteRecursively(sftpChannel, path + "/" + each.getFilename(), each.getAttrs());
            }
            // Runs only after every entry has been removed, since rmdir needs an empty directory.
            sftpChannel.rmdir(quote(path));
        } else {
            sftpChannel.rm(quote(path));
        }
    }

    /**
     * Escapes the characters that JSch would otherwise take as a file name pattern.
     */
    private static String quote(String path) {
        // Backslashes are escaped first, so that the escapes added for '*' and '?' are not
        // doubled; "a*b" becomes "a\*b".
        return path.replace("\\", "\\\\").replace("*", "\\*").replace("?", "\\?");
    }
}
