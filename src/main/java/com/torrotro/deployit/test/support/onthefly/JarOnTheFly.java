/*
 * Collects named resources and manifest attributes, then streams them into a JAR file. Files and
 * per-entry attributes come in through addFile, package-level attributes through
 * addManifestMainAttribute. write builds a manifest only when some attribute exists and copies
 * each resource into its own entry. writeToTemporaryFile wraps write with a temporary file deleted
 * on JVM exit, and subclasses override it to change the extension.
 */
package com.torrotro.deployit.test.support.onthefly;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.commons.io.IOUtils;
import org.springframework.core.io.Resource;

/**
 * A builder for dynamically creating "on-the-fly" JARs in a test scenario.
 */
public class JarOnTheFly {

    protected static final String JAR_EXTENSION = ".jar";

    protected final String name;
    /**
     * Keyed by entry path, so adding a path twice keeps only the last resource; the map is
     * unordered, so entries are not written in insertion order.
     */
    private final Map<String, Resource> files = Maps.newHashMap();
    private final ManifestDefinition manifestDefinition = new ManifestDefinition();

    public JarOnTheFly(String name) {
        this.name = name;
    }
    
    protected void addManifestMainAttribute(String name, String value) {
        manifestDefinition.addMainAttribute(name, value);
    }

    /**
     * Attributes for a manifest section that has no file of its own, such as a directory; a null
     * map fails with NullPointerException.
     */
    protected JarOnTheFly addManifestDirectoryAttributes(String dirname, Map<String,String> manifestAttributes) {
        manifestDefinition.addEntryAttributes(dirname, Preconditions.checkNotNull(manifestAttributes));
        return this;
    }
    
    public JarOnTheFly addFile(String filename, Resource resource) {
        return addFile (filename, resource, /*manifestAttributes:*/null);
    }

    /**
     * With a null attribute map the file gets no manifest section; a non-null map is merged into
     * any section already held under that name.
     */
    protected JarOnTheFly addFile(String filename, Resource resource, Map<String,String> manifestAttributes) {
        files.put(filename, resource);
        if (manifestAttributes != null) {
            manifestDefinition.addEntryAttributes(filename, manifestAttributes);
        }
        return this;
    }
    
    public void write(File jarFile)
        throws IOException {
        FileOutputStream jarFileOut = new FileOutputStream(jarFile);
        try {
            // With no attribute at all the stream is opened without a manifest, rather than with
            // one holding only the version.
            JarOutputStream jarOut = manifestDefinition.isEmpty()
                ? new JarOutputStream(jarFileOut)
                : new JarOutputStream(jarFileOut, manifestDefinition.toManifest());
            try {
                for (Map.Entry<String, Resource> eachFile : files.entrySet()) {
                    String filename = eachFile.getKey();
                    Resource resource = eachFile.getValue();

                    // Entry names are used as given, so slash-separated paths produce nested
                    // entries.
                    jarOut.putNextEntry(new JarEntry(filename));
                    InputStream resourceIn = resource.getInputStream();
                    try {
                        IOUtils.copy(resourceIn, jarOut);
                    } finally {
                        IOUtils.closeQuietly(resourceIn);
                    }
                    jarOut.closeEntry();
                }
                // Closed here as well, so that a failure to finish the jar is not lost.
                jarOut.close();
            } finally {
                // After the explicit close succeeds this quiet close does nothing; on a failure
                // inside the loop it keeps a close error from hiding the original exception.
                IOUtils.closeQuietly(jarOut);
            }
        } finally {
            IOUtils.closeQuietly(jarFileOut);
        }
    }

    public File writeToTemporaryFile()
        throws IOException {
        return writeToTemporaryFile(name, JAR_EXTENSION);
    }

    protected File writeToTemporaryFile(String prefix, String suffix)
        throws IOException {
        // createTempFile needs a prefix of at least three characters; e.g. prefix "web" and suffix
        // ".jar" give a name such as web123.jar.
        File tempJarFile = File.createTempFile(prefix, suffix);
        // Registered before writing, so a partly written file is also removed at JVM exit.
        tempJarFile.deleteOnExit();

        write(tempJarFile);

        return tempJarFile;
    }

    public String getName() {
        return name;
    }

    
    /**
     * Holds manifest content in concurrent maps; the lock is taken only while reading, and
     * additions do not take it.
     */
    private static class ManifestDefinition {
        private static final String GENERATED_MANIFEST_VERSION = "1.0";

        private final ReentrantLock lock = new ReentrantLock();

        private final ConcurrentMap<String, String> mainAttributes = new ConcurrentHashMap<String, String>();
        private final ConcurrentMap<String, Map<String,String>> entryAttributes = new ConcurrentHashMap<String, Map<String,String>>();

        private ManifestDefinition addMainAttribute(String name, String value) {
            mainAttributes.put(name, value);
            return this;
        }

        private ManifestDefinition addEntryAttributes(String entryName, Map<String,String> attributes) {
            // putIfAbsent creates the section once, later calls merge into it, and a repeated
            // attribute name takes the newer value.
            entryAttributes.putIfAbsent(entryName, new ConcurrentHashMap<String,String>(Preconditions.checkNotNull(attributes).size()));
            entryAttributes.get(entryName).putAll(attributes);
            return this;
        }

        private boolean isEmpty() {
            lock.lock();
            try {
                return mainAttributes.isEmpty() && entryAttributes.isEmpty();
            } finally {
                lock.unlock();
            }
        }

        private Manifest toManifest() {
            Manifest manifest = new Manifest();

            Attributes manifestMainAttributes = manifest.getMainAttributes();
            // Set before the collected values, so a main attribute of the same name would replace
            // this version.
            manifestMainAttributes.putValue(Attributes.Name.MANIFEST_VERSION.toString(), GENERATED_MANIFEST_VERSION);

            Map<String, Attributes> manifestEntries = manifest.getEntries();

            /*
             * Get a lock to ensure the data in the JarOnTheFly definition is consistent while being added to the manifest.
             */
            lock.lock();
            try {
                for (Map.Entry<String, String> mainAttribute : mainAttributes.entrySet()) {
                    manifestMainAttributes.putValue(mainAttribute.getKey(), mainAttribute.getValue());
                }

                for (Map.Entry<String, Map<String,String>> attributesForEntry : entryAttributes.entrySet()) {
                    // Each entry's map becomes a fresh Attributes section keyed by entry or
                    // directory name.
                    manifestEntries.put(attributesForEntry.getKey(), toAttributes(attributesForEntry.getValue()));
                }
            } finally {
                lock.unlock();
            }

            return manifest;
        }

        private static Attributes toAttributes(Map<String, String> values) {
            // Values go in under Attributes.Name keys, so a name that is not a valid manifest
            // attribute name makes putValue throw.
            Attributes attributes = new Attributes(values.size());
            for (Map.Entry<String, String> value : values.entrySet()) {
                attributes.putValue(value.getKey(), value.getValue());
            }
            return attributes;
        }
    }



}
