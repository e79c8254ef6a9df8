/*
 * Runs a command on a host after uploading the resources it references, and reports success when
 * the exit code matches the expected one. addResourceToUpload registers resource specs under keys,
 * and addInputResponse registers pairs that are handed to the session together with the command.
 * At execute time each resource is uploaded to a temporary host file and its path is bound to its
 * key. Every ${key} in the command arguments is then strictly resolved against those paths, and
 * the command runs through a callback handler tied to the step context. The session is closed
 * after the run, whether it succeeds or throws.
 */
package com.torrotro.deployit.steps;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.StepExecutionContextCallbackHandler;
import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.hostsession.CommandExecutionCallbackHandler;
import com.torrotro.deployit.hostsession.HostFile;
import com.torrotro.deployit.hostsession.HostFileUtils;
import com.torrotro.deployit.hostsession.HostSession;
import com.torrotro.deployit.hostsession.HostSessionFactory;
import com.torrotro.deployit.mapper.Pair;
import com.torrotro.deployit.util.TemplateResolver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

public class HostCommandExecutionStep extends HostSessionStep {

    /**
     * Used by the constructor that takes no host, which also expects exit code 0.
     */
    private static final Host LOCALHOST = Host.getLocalHost();
    private String[] command;
    private int expectedResult;
    private Map<String, String> inputResponse;
    /**
     * HashMap does not keep insertion order, so uploads do not necessarily run in the order
     * resources were added.
     */
    private Map<String /*key of resource to be referenced in command*/, String /*resource spec*/> resourcesToUpload;

    // Each key in resourcesToUpload can be referenced as ${key} in the command; before execution it is replaced
    // with the path of the uploaded temporary file.
    // Resource specs can be file:(resource), classpath:(resource), text:(resource) and literal:(value).
    // A text resource is converted by the host operating system before upload.

    // Example of literal resource parameters:
    //   resourcesToUpload.put("f", "literal:${arbitrary value}")
    // These are useful for dynamically generated input files.

    private static final String CLASSPATH_RESOURCE_PROTOCOL = "classpath";
    private static final String FILE_RESOURCE_PROTOCOL = "file";
    private static final String LITERAL_RESOURCE_PROTOCOL = "literal";
    private static final String TEXT_RESOURCE_PROTOCOL = "text";
    private static final String ZIP_RESOURCE_PROTOCOL = "zip";

    public static final String CLASSPATH_RESOURCE_PREFIX = CLASSPATH_RESOURCE_PROTOCOL + ":";
    public static final String FILE_RESOURCE_PREFIX = FILE_RESOURCE_PROTOCOL + ":";
    public static final String LITERAL_RESOURCE_PREFIX = LITERAL_RESOURCE_PROTOCOL + ":";
    public static final String TEXT_RESOURCE_PREFIX = TEXT_RESOURCE_PROTOCOL + ":";
    public static final String ZIP_RESOURCE_PREFIX = ZIP_RESOURCE_PROTOCOL + ":";

    public static final String EXECUTING_HOST_COMMAND_DESCRIPTION_PREFIX = "";

    /**
     * Passes an empty index array, so no arguments are masked in the debug log.
     */
    public HostCommandExecutionStep(Host host, String description, int expectedResult, String... command) {
        this(host, description, expectedResult, new int[0], command);
    }

    /**
     * @param nondisclosableArgIndices value may NOT be null
     */
    public HostCommandExecutionStep(String description, int[] nondisclosableArgIndices, String... command) {
        this(LOCALHOST, description, 0, nondisclosableArgIndices, command);
    }

    /**
     * @param nondisclosableArgIndices value may NOT be null
     */
    public HostCommandExecutionStep(Host host, String description, int expectedResult, int[] nondisclosableArgIndices, String... command) {
        super(host);
        this.command = command;
        this.expectedResult = expectedResult;
        inputResponse = new HashMap<String, String>();
        resourcesToUpload = new HashMap<String, String>();
        setDescription(description);
        if (logger.isDebugEnabled()) {
            printDebugCreationMessage(host, nondisclosableArgIndices, command);
        }
    }

    /**
     * Called only when debug logging is on, so the null check on nondisclosableArgIndices takes
     * effect only then. Masking works on a clone, leaving the executed arguments untouched. Each
     * masked argument becomes one asterisk per character, e.g. "s3cret" becomes "******"; a null
     * argument becomes "****".
     */
    private static void printDebugCreationMessage(Host host, int[] nondisclosableArgIndices, String[] command) {
        if (nondisclosableArgIndices == null) {
            throw new IllegalArgumentException("'nondisclosableArgIndices' may not be null");
        }
        String[] commandCopy = command.clone();
        for (int i = 0; i < nondisclosableArgIndices.length; i++) {
            // The range check runs only with assertions enabled; otherwise an out-of-range index
            // surfaces as ArrayIndexOutOfBoundsException on the next line.
            assert nondisclosableArgIndices[i] >= 0 && nondisclosableArgIndices[i] < command.length : new Object[]{nondisclosableArgIndices, command};
            // Mask nondisclosable arguments so they don't end up in the log
            if (commandCopy[nondisclosableArgIndices[i]] != null) {
                commandCopy[nondisclosableArgIndices[i]] = StringUtils.repeat("*", commandCopy[nondisclosableArgIndices[i]].length());
            } else {
                commandCopy[nondisclosableArgIndices[i]] = "****";
            }
        }
        logger.debug("Created HostCommandExecutionStep for host " + host.getLabel() + ":" + StringUtils.join(commandCopy, " "));
    }

    public void setExpectedResult(int expectedResult) {
        this.expectedResult = expectedResult;
    }

    public void addInputResponse(String input, String response) {
        inputResponse.put(input, response);
    }

    public void addResourceToUpload(String key, String resourceSpec) {
        resourcesToUpload.put(key, resourceSpec);
    }

    /**
     * A fresh variable map per run keeps path bindings from earlier executions out. Returns true
     * only when the exit code equals expectedResult; exit 1 against an expected 0 gives false.
     */
    public boolean execute(StepExecutionContext ctx) {
        HostSession s = getHostSession();

        try {
            Map<String, String> commandVariables = new HashMap<String, String>();
            uploadResources(s, commandVariables);
            return executeCommand(s, commandVariables, ctx) == expectedResult;
        } finally {
            s.close();
        }
    }

    private void uploadResources(HostSession s, Map<String, String> commandVariables) {

        for (Map.Entry<String, String> each : resourcesToUpload.entrySet()) {
            String key = each.getKey();
            String resourceSpec = each.getValue();
            HostFile hostFile = uploadResource(s, key, resourceSpec);
            commandVariables.put(key, hostFile.getPath());
        }
    }

    /**
     * text: specs are read and converted for the host operating system, zip: specs are rejected
     * with a RuntimeException, and all others go through Spring resource loading.
     */
    private HostFile uploadResource(HostSession s, String key, String resourceSpec) {
        Pair<String, String> parsedResourceSpec = parseResourceSpec(resourceSpec);
        String protocol = parsedResourceSpec.getFirst();
        if (protocol.equals(TEXT_RESOURCE_PROTOCOL)) {
            return uploadTextResource(s, resourceSpec);
        } else if (protocol.equals(ZIP_RESOURCE_PROTOCOL)) {
            throw new RuntimeException("can't handle zips in this step");
        } else {
            return uploadSimpleResource(s, resourceSpec);
        }
    }

    /**
     * getFile throws IOException for resources not backed by a local file, such as literal byte
     * arrays; that exception selects the stream upload path instead of failing the step.
     * File-backed resources are put directly, and directories are copied recursively.
     */
    private HostFile uploadSimpleResource(HostSession s, String resourceSpec) {
        Resource resource = getResource(resourceSpec);
        HostFile hostFile = s.getTempFile(getResourceName(resource));
        try {
            File resourceFile = resource.getFile();
            uploadFileResource(hostFile, resourceFile, resourceSpec);
        } catch (IOException exc) {
            uploadNonFileResource(hostFile, resource, resourceSpec);
        }
        return hostFile;
    }

    private void uploadFileResource(HostFile hostFile, File localFile, String resourceSpec) {
        if (localFile.isDirectory()) {
            uploadDirectory(hostFile, localFile, resourceSpec);
        } else {
            uploadRegularFile(hostFile, localFile, resourceSpec);
        }
    }

    /**
     * A local host session wraps the local directory as a HostFile so HostFileUtils can copy it to
     * the target host; the local session is closed even if the copy fails.
     */
    private void uploadDirectory(HostFile hostFile, File localDir, String resourceSpec) {
        HostSession localSession = HostSessionFactory.getHostSession(Host.getLocalHost());
        try {
            HostFileUtils.copyDirectory(localSession.getFile(localDir.getPath()), hostFile);
        } finally {
            localSession.close();
        }
    }

    private void uploadRegularFile(HostFile hostFile, File localFile, String resourceSpec) {
        hostFile.put(localFile);
    }

    /**
     * The whole resource is read into memory so its length is known for put.
     */
    private void uploadNonFileResource(HostFile hostFile, Resource resource, String resourceSpec) {
        try {
            InputStream resourceIn = resource.getInputStream();
            try {
                byte[] resourceBytes = IOUtils.toByteArray(resourceIn);
                hostFile.put(new ByteArrayInputStream(resourceBytes), resourceBytes.length);
            } finally {
                resourceIn.close();
            }
        } catch (IOException exc) {
            throw new RuntimeIOException("Cannot upload non-file resource " + resourceSpec, exc);
        }
    }

    /**
     * The part after "text:" is itself a full resource spec, so "text:classpath:run.sh" loads
     * "classpath:run.sh". IOUtils.toString reads it with the platform default charset, and the
     * host operating system converts it before it is encoded as UTF-8 and uploaded.
     */
    private HostFile uploadTextResource(HostSession s, String resourceSpec) {
        try {
            Pair<String, String> parsedResource = parseResourceSpec(resourceSpec);
            assert parsedResource.getFirst().equals(TEXT_RESOURCE_PROTOCOL);
            String textResourceSpec = parsedResource.getSecond();

            Resource textResource = getResource(textResourceSpec);
            String unconvertedText;
            try (InputStream textIn = textResource.getInputStream()) {
                unconvertedText = IOUtils.toString(textIn);
            }

            String convertedText = s.getHostOperatingSystem().convertText(unconvertedText);
            byte[] convertedBytes = convertedText.getBytes("UTF-8");

            HostFile hostFile = s.getTempFile(getResourceName(textResource));
            hostFile.put(new ByteArrayInputStream(convertedBytes), convertedBytes.length);

            return hostFile;
        } catch (IOException exc) {
            throw new RuntimeIOException("Cannot upload text resource " + resourceSpec, exc);
        }
    }

    /**
     * literal: yields the bytes of the text after the prefix, encoded as UTF-8. Any other protocol
     * passes the whole spec to FileSystemResourceLoader, which resolves classpath: against the
     * class path and other values as URLs or file-system paths.
     */
    private Resource getResource(String resourceSpec) {
        Pair<String, String> parsedResourceSpec = parseResourceSpec(resourceSpec);
        String protocol = parsedResourceSpec.getFirst();
        String path = parsedResourceSpec.getSecond();
        if (protocol.equals(LITERAL_RESOURCE_PROTOCOL)) {
            try {
                return new ByteArrayResource(path.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException exc) {
                // UTF-8 not supported; fall back to the platform default encoding
                return new ByteArrayResource(path.getBytes());
            }
        } else {
            ResourceLoader loader = new FileSystemResourceLoader();
            return loader.getResource(resourceSpec);
        }
    }

    /**
     * The name is used for the temporary file on the host; "unnamed" is the fallback when
     * getFilename throws IllegalStateException.
     */
    private String getResourceName(Resource resource) {
        try {
            return resource.getFilename();
        } catch (IllegalStateException exc) {
            return "unnamed";
        }
    }

    /**
     * Splits at the first colon, so "literal:a:b" gives ("literal", "a:b"). Rejects a spec with no
     * colon, a leading colon, or nothing after the colon, such as "file:".
     */
    private Pair<String, String> parseResourceSpec(String resourceSpec) {
        int p = resourceSpec.indexOf(':');
        if (p == -1 || p == 0 || p >= resourceSpec.length() - 1) {
            throw new IllegalArgumentException("Invalid resource URL " + resourceSpec);
        }
        return new Pair<String, String>(resourceSpec.substring(0, p), resourceSpec.substring(p + 1));
    }

    private int executeCommand(HostSession s, Map<String, String> commandVariables, StepExecutionContext ctx) {
        CommandExecutionCallbackHandler handler = new StepExecutionContextCallbackHandler(ctx);
        return s.execute(handler, inputResponse, replaceVariablesInCommand(command, commandVariables));
    }

    /**
     * Works on a new array, so the stored command keeps its placeholders for later runs. For
     * example, with f bound to /tmp/x.sh, the argument "${f}" becomes "/tmp/x.sh".
     */
    private String[] replaceVariablesInCommand(String[] commandIn, Map<String, String> commandVariables) {
        TemplateResolver r = new TemplateResolver(commandVariables);
        String[] commandOut = new String[commandIn.length];
        for (int i = 0; i < commandIn.length; i++) {
            commandOut[i] = r.resolveStrict(commandIn[i]);
        }
        return commandOut;
    }

    private static Logger logger = Logger.getLogger(HostCommandExecutionStep.class);
}
