/*
 * Carries out host session work on the local machine. Paths become java.io.File objects wrapped in
 * LocalHostFile, and commands become ProcessBuilder processes whose streams are exposed as a
 * CommandExecution. The temporary directory is created lazily on the first temporary file request
 * and is shared, with a counter, by both getTempFile overloads. close deletes the directory and
 * forgets it, so a later request creates a new one. LocalHostFile reports failed operations as
 * RuntimeIOException and uses its path as its readable name.
 */
package com.torrotro.deployit.hostsession.local;

import com.torrotro.deployit.ci.OperatingSystemFamily;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.hostsession.CommandExecution;
import com.torrotro.deployit.hostsession.BaseHostFile;
import com.torrotro.deployit.hostsession.BaseHostSession;
import com.torrotro.deployit.hostsession.HostFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * A session on the machine the server runs on. Files are <code>java.io.File</code> paths, so relative names
 * resolve against the working directory (not the user's home, as the server stores its own paths that way);
 * commands run through <code>ProcessBuilder</code>. Temporary files live in a directory of the session under
 * <code>java.io.tmpdir</code>, which {@link #close()} removes.
 */
public class LocalHostSession extends BaseHostSession {

    /**
     * Null until the first temporary file is asked for, and null again after close.
     */
    private File tempDir;

    /**
     * Shared by both getTempFile overloads and never reset, not even by close, so names stay
     * unique within the session.
     */
    private int tempFileCount;

    public OperatingSystemFamily getHostOperatingSystem() {
        return OperatingSystemFamily.getLocalHostOperatingSystemFamily();
    }

    public void close() {
        if (tempDir != null) {
            try {
                // A failed deletion is only logged, and the directory is forgotten anyway, so
                // close does not throw and a second call does nothing.
                deleteRecursively(tempDir);
            } catch (IOException exc) {
                logger.warn("Cannot remove temporary directory " + tempDir, exc);
            }
            tempDir = null;
        }
    }

    public HostFile getFile(String name) {
        return new LocalHostFile(new File(name));
    }

    public HostFile getFile(HostFile base, String name) {
        return new LocalHostFile(new File(base.getPath(), name));
    }

    public HostFile getTempFile(String name) {
        // Each file gets a directory of its own, so that it keeps its name and equal names do not clash.
        File dir = new File(getTempDir(), String.valueOf(++tempFileCount));
        // The counter has already moved on, so a failure does not reuse its number. Example: two
        // requests for "app.ear" give <tempDir>/1/app.ear and <tempDir>/2/app.ear.
        if (!dir.mkdir()) {
            throw new RuntimeIOException("Cannot create temporary directory " + dir);
        }
        return new LocalHostFile(new File(dir, name));
    }

    public HostFile getTempFile(String prefix, String postfix) {
        // Only builds a path directly in the temporary directory and creates nothing. Example:
        // prefix "run", postfix ".sh" and a counter that reaches 3 give "run3.sh".
        return new LocalHostFile(new File(getTempDir(), prefix + (++tempFileCount) + postfix));
    }

    private File getTempDir() {
        if (tempDir == null) {
            try {
                tempDir = Files.createTempDirectory("deployit-").toFile();
            } catch (IOException exc) {
                throw new RuntimeIOException("Cannot create a temporary directory", exc);
            }
        }
        return tempDir;
    }

    @Override
    protected CommandExecution startExecute(Map<String, String> environment, String... args) {
        // ProcessBuilder copies the arguments
        ProcessBuilder processBuilder = new ProcessBuilder(args);
        // The builder's environment starts as a copy of this JVM's, so the given entries add to it
        // or override it, and an empty map leaves it unchanged.
        processBuilder.environment().putAll(environment);
        final Process process;
        try {
            process = processBuilder.start();
        } catch (IOException exc) {
            // A program that cannot be started fails here, with the command line joined by spaces
            // in the message.
            throw new RuntimeIOException("Cannot execute " + StringUtils.join(args, " "), exc);
        }
        return new CommandExecution() {
            public OutputStream getStdin() {
                return process.getOutputStream();
            }

            public InputStream getStdout() {
                return process.getInputStream();
            }

            public InputStream getStderr() {
                return process.getErrorStream();
            }

            public int waitFor() {
                try {
                    return process.waitFor();
                } catch (InterruptedException exc) {
                    Thread.currentThread().interrupt();
                    throw new RuntimeIOException("Interrupted while waiting for a command", exc);
                }
            }
        };
    }

    /**
     * Deletes a file or a directory tree without following symbolic links.
     */
    private static void deleteRecursively(File file) throws IOException {
        // A symbolic link to a directory is not entered, and only the link itself is deleted
        // below.
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            for (File each : file.listFiles()) {
                deleteRecursively(each);
            }
        }
        // Runs after the children are gone, so a directory is empty by now. Files.delete throws if
        // the deletion fails.
        Files.delete(file.toPath());
    }

    /**
     * A <code>java.io.File</code> as a <code>HostFile</code>.
     */
    private static class LocalHostFile extends BaseHostFile {

        private final File file;

        LocalHostFile(File file) {
            this.file = file;
        }

        public String getPath() {
            return file.getPath();
        }

        public String getName() {
            return file.getName();
        }

        public HostFile getParentFile() {
            // a relative name of one segment has no parent of its own
            File parent = file.getParentFile();
            // Example: for "app.ear" the parent is null, so the absolute path's parent, which is
            // the working directory, is used.
            return new LocalHostFile(parent != null ? parent : file.getAbsoluteFile().getParentFile());
        }

        public HostFile getFile(String name) {
            return new LocalHostFile(new File(file, name));
        }

        public boolean exists() {
            return file.exists();
        }

        public boolean isDirectory() {
            return file.isDirectory();
        }

        public List<HostFile> listFiles() {
            File[] files = file.listFiles();
            // Null means the path is not a directory or cannot be read, and this throws instead of
            // returning an empty list.
            if (files == null) {
                throw new RuntimeIOException("Cannot list directory " + this);
            }
            List<HostFile> hostFiles = new ArrayList<HostFile>();
            for (File each : files) {
                hostFiles.add(new LocalHostFile(each));
            }
            return hostFiles;
        }

        public void mkdir() {
            // mkdir also returns false when the path already exists, so an existing directory is a
            // no-op while an existing regular file throws.
            if (!file.mkdir() && !file.isDirectory()) {
                throw new RuntimeIOException("Cannot create directory " + this);
            }
        }

        public void mkdirs() {
            if (!file.mkdirs() && !file.isDirectory()) {
                throw new RuntimeIOException("Cannot create directory " + this);
            }
        }

        public void delete() {
            // A missing path is a no-op, and a non-empty directory cannot be deleted, so it
            // throws.
            if (file.exists() && !file.delete()) {
                throw new RuntimeIOException("Cannot delete " + this);
            }
        }

        public void deleteRecursively() {
            try {
                if (file.exists()) {
                    LocalHostSession.deleteRecursively(file);
                }
            } catch (IOException exc) {
                throw new RuntimeIOException("Cannot delete " + this, exc);
            }
        }

        public InputStream get() {
            try {
                return new FileInputStream(file);
            } catch (IOException exc) {
                throw new RuntimeIOException("Cannot read " + this, exc);
            }
        }

        public void put(InputStream in, long length) {
            try {
                // Overwrites an existing file, and the parent directory must exist. The length
                // hint is not used, the input is copied to its end and left open, and the output
                // is closed even if the copy fails.
                OutputStream out = new FileOutputStream(file);
                try {
                    IOUtils.copyLarge(in, out);
                } finally {
                    out.close();
                }
            } catch (IOException exc) {
                throw new RuntimeIOException("Cannot write " + this, exc);
            }
        }

        @Override
        public String toString() {
            return getPath();
        }
    }

    private static Logger logger = Logger.getLogger(LocalHostSession.class);
}
