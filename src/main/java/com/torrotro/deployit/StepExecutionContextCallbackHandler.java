package com.torrotro.deployit;

import com.torrotro.deployit.hostsession.CommandExecutionCallbackHandler;

/**
 * Writes the output lines of a command to the log of the step that runs it.
 */
public class StepExecutionContextCallbackHandler implements CommandExecutionCallbackHandler {

    private final StepExecutionContext ctx;

    public StepExecutionContextCallbackHandler(StepExecutionContext ctx) {
        this.ctx = ctx;
    }

    public void handleOutput(char c) {
        // the output is logged line by line
    }

    public void handleOutputLine(String line) {
        ctx.logOutput(line);
    }

    public void handleErrorLine(String line) {
        ctx.logError(line);
    }
}
