package com.torrotro.deployit.hostsession;

/**
 * Can handle the output while a execution is running.
 */
public interface CommandExecutionCallbackHandler {
    /**
     * Handles a single character of output.
     */
    void handleOutput(char output);

    /**
     * Handles a line of output as soon as it is available.
     *
     * @param line
     *            outputted line without the trailing newline.
     */
    void handleOutputLine(String line);

    /**
     * Handles a line of error output as soon as it is available.
     *
     * @param line
     *            outputted error line without the trailing newline.
     */
    void handleErrorLine(String line);
}
