/*
 * Deployment step that copies a file or directory from one host to another, optionally resolving
 * template properties in the content. The constructors validate the locations and build the
 * description. execute uses the source session inherited from HostSessionStep plus a separate
 * destination session, creates destination directories when asked, delegates the copy to
 * HostFileUtils and closes both sessions. equals and hashCode identify a step by source location,
 * destination location, destination host and property map.
 */
package com.torrotro.deployit.steps;

import com.torrotro.deployit.ResolutionException;
import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.hostsession.HostFile;
import com.torrotro.deployit.hostsession.HostFileUtils;
import com.torrotro.deployit.hostsession.HostSession;
import com.torrotro.deployit.hostsession.HostSessionFactory;
import com.torrotro.deployit.hostsession.LenientTemplateResolvingHostFileInputTransformer;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * This step copies a file or folder from a source host to a destination host. Option {@code createToplevelDirectory}
 * creates folders before the copy process takes place when <code>destinationLocation</code> does not exist:
 * <ul>
 * <li>if <code>sourceLocation</code> is a folder, <code>destinationLocation</code> folder is created before copy process</li>
 * <li>if <code>sourceLocation</code> is a file, its parent folder is created before copy process</li>
 * </ul>
 */
public class CopyStep extends HostSessionStep {

    protected String sourceLocation;

    protected String destinationLocation;

    protected Host destinationHost;

    /**
     * Map of properties to replace in the file
     */
    protected Map<String, String> properties;

    /**
     * Set only by the boolean constructor; every other constructor leaves it false, so no
     * directories are created.
     */
    private boolean createToplevelDirectory;

    public CopyStep(Host sourceHost, String sourceLocation, Host destinationHost, String destinationLocation) {
        this(sourceHost, sourceLocation, destinationHost, destinationLocation, null);
    }

    /**
     * Delegates with a null property map, so this form never replaces property values.
     */
    public CopyStep(Host sourceHost, String sourceLocation, Host destinationHost, String destinationLocation, boolean createToplevelDirectory) {
        this(sourceHost, sourceLocation, destinationHost, destinationLocation, null);
        this.createToplevelDirectory = createToplevelDirectory;
    }

    public CopyStep(Host sourceHost, String sourceLocation, Host destinationHost, String destinationLocation, Map<String, String> properties) {
        super(sourceHost);

        // Empty or null locations are rejected at construction, so execute can rely on both being
        // set.
        if(StringUtils.isEmpty(sourceLocation)) {
            throw new ResolutionException("No source location specified");
        }
        if(StringUtils.isEmpty(destinationLocation)) {
            throw new ResolutionException("No destination location specified");
        }

        this.sourceLocation = sourceLocation;
        this.destinationLocation = destinationLocation;
        this.destinationHost = destinationHost;
        this.properties = properties;

        String description = "Copy " + sourceLocation + " from " + sourceHost + " to " + destinationLocation + " on " + destinationHost;
        // For example: "Copy a.txt from hostA to /tmp/a.txt on hostB while replacing property
        // values".
        if(this.properties != null) {
            description += " while replacing property values";
        }
        setDescription(description);
    }

    /**
     * Returns true whenever the copy completes; failures surface as exceptions instead of false.
     */
    public boolean execute(StepExecutionContext ctx) {
        HostSession sourceSession = getHostSession();
        HostSession destinationSession = null;

        try {
            // The destination session is opened inside the try so the source session is still
            // closed if opening fails; the null check in finally covers that case.
            destinationSession = HostSessionFactory.getHostSession(destinationHost);
            HostFile sourceFile = sourceSession.getFile(sourceLocation);
            HostFile destinationFile = destinationSession.getFile(destinationLocation);

            // Applies only when the destination is missing. For a directory source the destination
            // itself is created; for a file source only its parent is, leaving the file to the
            // copy. For example, copying app.war to a missing /opt/app/app.war creates /opt/app.
            if (createToplevelDirectory && !destinationFile.exists()) {
                if (sourceFile.isDirectory()) {
                    ctx.logOutput("Creating destination directory " + destinationFile);
                    destinationFile.mkdirs();
                } else {
                    HostFile parentFile = destinationFile.getParentFile();
                    ctx.logOutput("Creating destination directory " + parentFile);
                    parentFile.mkdirs();
                }
            }

            if (properties != null) {
                // Content passes through a lenient template transformer built from the property
                // map.
                HostFileUtils.copy(sourceFile, destinationFile, new LenientTemplateResolvingHostFileInputTransformer(properties));
            } else {
                HostFileUtils.copy(sourceFile, destinationFile);
            }

            return true;
        } finally {
            sourceSession.close();
            if (destinationSession != null) {
                destinationSession.close();
            }
        }
    }

    /**
     * Source host, createToplevelDirectory and description are not compared, so two steps that
     * differ only in those are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CopyStep)) return false;

        CopyStep copyStep = (CopyStep) o;

        if (!destinationHost.equals(copyStep.destinationHost)) return false;
        if (!destinationLocation.equals(copyStep.destinationLocation)) return false;
        if (properties != null ? !properties.equals(copyStep.properties) : copyStep.properties != null) return false;
        if (!sourceLocation.equals(copyStep.sourceLocation)) return false;

        return true;
    }

    /**
     * Uses the same four fields as equals, so equal steps share a hash code.
     */
    @Override
    public int hashCode() {
        int result = sourceLocation.hashCode();
        result = 31 * result + destinationLocation.hashCode();
        result = 31 * result + destinationHost.hashCode();
        result = 31 * result + (properties != null ? properties.hashCode() : 0);
        return result;
    }
}
