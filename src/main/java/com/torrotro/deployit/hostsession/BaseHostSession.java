/*
 * Runs commands and copies files onto a host and leaves the host specifics to subclasses, which
 * start the process in startExecute and supply temporary files through getTempFile. The execute
 * overloads start a command, with an empty environment map when none is given, and pass it to
 * handleOutput. handleOutput feeds the command's output to the callback handler and returns the
 * exit code. The copy methods take a temporary file named after the source and write the source
 * into it.
 */
package com.torrotro.deployit.hostsession;

import com.torrotro.deployit.exception.RuntimeIOException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.core.io.Resource;

/**
 * What the local and the SSH session do alike: running a command and passing its output to a handler, and
 * copying to temporary files.
 */
public abstract class BaseHostSession implements HostSession {

    protected abstract CommandExecution startExecute(Map<String, String> environment, String... args);

    public int execute(CommandExecutionCallbackHandler callbackHandler, String... args) {
        return execute(callbackHandler, Collections.<String, String> emptyMap(), args);
    }

    public int execute(CommandExecutionCallbackHandler callbackHandler, Map<String, String> environment, String... args) {
        return handleOutput(startExecute(environment, args), callbackHandler);
    }

    public CommandExecution startExecute(String... args) {
        return startExecute(Collections.<String, String> emptyMap(), args);
    }

    /**
     * Closes the command's input, as none is given, passes its output to the handler and waits for it to end.
     */
    private static int handleOutput(final CommandExecution execution, final CommandExecutionCallbackHandler handler) {
        // Stderr is read on its own thread, so a command that fills its stderr pipe cannot stall
        // while stdout is read here. A read error ends this thread quietly.
        Thread stderrReader = new Thread("stderr reader") {
            @Override
            public void run() {
                try {
                    BufferedReader stderr = new BufferedReader(new InputStreamReader(execution.getStderr(), "UTF-8"));
                    for (String line = stderr.readLine(); line != null; line = stderr.readLine()) {
                        handler.handleErrorLine(line);
                    }
                    stderr.close();
                } catch (IOException exc) {
                    // the command is gone; its exit code tells the rest
                }
            }
        };
        try {
            // Closing stdin first lets a command that reads input see the end of it instead of
            // waiting.
            execution.getStdin().close();
            stderrReader.start();
            Reader stdout = new InputStreamReader(execution.getStdout(), "UTF-8");
            StringBuilder line = new StringBuilder();
            // Every char goes to handleOutput, and each line goes to handleOutputLine without its
            // trailing \r. Example: "ab\r\ncd" gives handleOutputLine("ab") inside the loop and
            // "cd" after it.
            for (int c = stdout.read(); c != -1; c = stdout.read()) {
                handler.handleOutput((char) c);
                if (c == '\n') {
                    handler.handleOutputLine(StringUtils.removeEnd(line.toString(), "\r"));
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            }
            if (line.length() > 0) {
                handler.handleOutputLine(StringUtils.removeEnd(line.toString(), "\r"));
            }
            stdout.close();
            // Joining here, before waitFor, means every stderr line has been handled by the time
            // the exit code is returned.
            stderrReader.join();
        } catch (IOException exc) {
            throw new RuntimeIOException("Cannot read the output of a command", exc);
        } catch (InterruptedException exc) {
            Thread.currentThread().interrupt();
            throw new RuntimeIOException("Interrupted while reading the output of a command", exc);
        }
        return execution.waitFor();
    }

    public HostFile copyToTemporaryFile(File srcFile) {
        HostFile tempFile = getTempFile(srcFile.getName());
        tempFile.put(srcFile);
        return tempFile;
    }

    public HostFile copyToTemporaryFile(Resource srcFile) {
        String name;
        try {
            // A thrown IllegalStateException is treated like a null name, and both fall back to
            // "unnamed".
            name = srcFile.getFilename();
        } catch (IllegalStateException exc) {
            name = null;
        }
        HostFile tempFile = getTempFile(name != null ? name : "unnamed");
        tempFile.put(srcFile);
        return tempFile;
    }
}
