package com.torrotro.deployit.hostsession;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Can be used to interact with a running process on a host system.
 */
public interface CommandExecution {

    /**
     * @return the <code>OutputStream</code> with which the running process can be written to.
     */
    OutputStream getStdin();

    /**
     * @return the <code>InputStream</code> with which the output of the running process can be read from.
     */
    InputStream getStdout();

    /**
     * @return the <code>InputStream</code> with which the error output of the running process can be read from.
     */
    InputStream getStderr();

    /**
     * Waits for the running process to terminate.
     *
     * @return the exit code of the process.
     */
    int waitFor();
}
