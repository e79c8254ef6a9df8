package com.torrotro.deployit.hostsession;

import com.torrotro.deployit.ci.OperatingSystemFamily;
import com.torrotro.deployit.exception.RuntimeIOException;

import java.io.File;
import java.util.Map;

import org.springframework.core.io.Resource;

/**
 * A connection to a host system.
 */
public interface HostSession {
    /**
     * @return the operating system family of the host system.
     */
    OperatingSystemFamily getHostOperatingSystem();

    /**
     * Closes the host session.
     */
    void close();

    /**
     * Gets a <code>HostFile</code> object which points to the file with the given path on the session host. No validation is done whether the file exists.
     *
     * @param name
     *            to file. Relative names are resolved relative to the user's home directory. Can be absolute (e.g. /u01/deployit) or relative (e.g. deployit).
     * @return the acquired file.
     * @throws RuntimeIOException
     *             when a communication exception occurs.
     */
    HostFile getFile(String name) throws RuntimeIOException;

    /**
     * Gets a <code>HostFile</code> object for the given name within the given base file.
     */
    HostFile getFile(HostFile base, String name) throws RuntimeIOException;

    /**
     * Creates a temporary <code>HostFile</code> on the session host.
     * @param name
     *            name of the temporary file.
     * @return the temporary <code>HostFile</code>.
     * @throws RuntimeIOException
     *             when a communication exception occurs.
     */
    HostFile getTempFile(String name) throws RuntimeIOException;

    /**
     * Creates a temporary <code>HostFile</code> on the session host.
     *
     * @param prefix
     *            name of the temporary file.
     * @param postfix
     *            name of the temporary postfix.
     * @return the temporary <code>HostFile</code>.
     * @throws RuntimeIOException
     *             when a communication exception occurs.
     */
    HostFile getTempFile(String prefix, String postfix) throws RuntimeIOException;

    /**
     * Executes a command, waiting for the command to complete. This makes copies of all arguments, so the arguments can be changed after the call has returned.
     *
     * @param callbackHandler
     * @param args
     *            array containing the command followed by 0 or more arguments.
     * @return the exit code of the executed process.
     * @throws RuntimeIOException
     *             when the execution fails
     */
    int execute(CommandExecutionCallbackHandler callbackHandler, String... args) throws RuntimeIOException;

    /**
     * Same as {@link #execute(CommandExecutionCallbackHandler, String[])} but allows setting operating system environment variables.
     *
     * @param callbackHandler
     * @param environment
     * @param args
     *            array containing the command followed by 0 or more arguments.
     * @return the exit code of the executed process.
     */
    int execute(CommandExecutionCallbackHandler callbackHandler, Map<String, String> environment, String... args);

    /**
     * Starts a command without waiting for the command to complete. This makes copies of all arguments, so the arguments can be changed after the call has returned.
     *
     * @param args
     *            array containing the command followed by 0 or more arguments.
     * @return a interface representing the running process.
     */
    CommandExecution startExecute(String... args);

    /**
     * Copies a local file to a temporary file on the session host.
     *
     * @param srcFile
     *            local <code>File</code> to copy.
     * @return the <code>HostFile</code> of the temporary file.
     * @throws RuntimeIOException
     *             when a communication error occurs.
     */
    HostFile copyToTemporaryFile(File srcFile) throws RuntimeIOException;

    /**
     * Copies a resource to a temporary file on the session host.
     *
     * @param srcFile
     *            <code>Resource</code> to copy.
     * @return the <code>HostFile</code> of the temporary file.
     * @throws RuntimeIOException
     *             when a communication error occurs.
     */
    HostFile copyToTemporaryFile(Resource srcFile) throws RuntimeIOException;
}
