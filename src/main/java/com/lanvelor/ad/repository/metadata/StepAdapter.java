/*
 * Lets a com.torrotro.deployit.Step run under this package's Step lifecycle. The wrapped step gets
 * a context whose output and errors become log lines on the adapter, each one sent to the current
 * listener. Its attributes read and write the secAttributes map handed to doExecute. Its boolean
 * result decides DONE or FAILED just as a native step's does.
 */
package com.lanvelor.ad.repository.metadata;

import com.lanvelor.ad.service.AutomatedDeploymentListener;
import com.torrotro.deployit.StepExecutionContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Runs a com.torrotro.deployit.Step under this class's state handling, routing its output into
 * the step log.
 */
public class StepAdapter extends Step {

    private com.torrotro.deployit.Step newStyleStep;

    public StepAdapter(com.torrotro.deployit.Step newStyleStep) {
        // A step from this package already has the lifecycle, so wrapping one is refused with
        // IllegalArgumentException.
        if (newStyleStep instanceof Step) {
            throw new IllegalArgumentException("No need to wrap and old-style step class");
        }
        this.newStyleStep = newStyleStep;
        // The description is copied once; later changes to the wrapped step's description are not
        // seen.
        setDescription(newStyleStep.getDescription());
    }

    @Override
    public boolean doExecute(final AutomatedDeploymentListener listener, Map<String, Object> secAttributes) {
        // A new context is built for each run, bound to this run's listener and attribute map.
        StepExecutionContext ctx = new StepExecutionContextAdapter(listener, secAttributes);
        return newStyleStep.execute(ctx);
    }

    private final class StepExecutionContextAdapter implements StepExecutionContext {
        private AutomatedDeploymentListener listener;
        private Map<String, Object> attributes;

        private StepExecutionContextAdapter(AutomatedDeploymentListener listener, Map<String, Object> secAttributes) {
            this.listener = listener;
            this.attributes = secAttributes;
        }

        @Override
        public void logOutput(String output) {
            addLogLine(output, listener);
        }

        @Override
        public void logError(String error) {
            addLogLine(error, listener);
        }

        @Override
        public void logError(String error, Throwable t) {
            addLogLine(error, listener);
            StringWriter exceptionOutput = new StringWriter();
            t.printStackTrace(new PrintWriter(exceptionOutput));
            // StringUtils.split treats "\r\n" as a set of separator characters and drops empty
            // pieces, so every stack trace line becomes one log line and blank lines are left out.
            String[] exceptionLines = StringUtils.split(exceptionOutput.toString(), "\r\n");
            for (String each : exceptionLines) {
                addLogLine(each, listener);
            }
        }

        @Override
        public Object getAttribute(String name) {
            return attributes.get(name);
        }

        @Override
        public void setAttribute(String name, Object object) {
            // Writes go into the same map the caller passed to doExecute, so later users of that
            // map see them.
            attributes.put(name, object);
        }
    }
}
