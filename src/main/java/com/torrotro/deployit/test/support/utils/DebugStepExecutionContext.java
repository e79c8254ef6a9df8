/*
 * StepExecutionContext that writes output and errors to standard error and keeps attributes in an
 * in-memory map; destroy notifies each stored attribute value that is a
 * StepExecutionContextListener.
 */
package com.torrotro.deployit.test.support.utils;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.StepExecutionContextListener;

import java.util.HashMap;
import java.util.Map;

/**
 * This class may be used for debugging purposes to invoke a step directly.
 */
public class DebugStepExecutionContext implements StepExecutionContext {
    /**
     * Keyed by attribute name; setting a name again replaces the previous value.
     */
    private Map<String, Object> attributes = new HashMap<String, Object>();

    @Override
    public void logOutput(String output) {
        System.err.println(output);
    }

    @Override
    public void logError(String error) {
        System.err.println(error);
    }

    @Override
    public void logError(String error, Throwable t) {
        System.err.println(error);
        t.printStackTrace();
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    @Override
    public void destroy() {
        // Listeners are found among the attribute values and called in HashMap iteration order,
        // which is unspecified; the attributes stay in the map afterwards.
        for (Object value : attributes.values()) {
            if (value instanceof StepExecutionContextListener) {
                StepExecutionContextListener listener = (StepExecutionContextListener) value;
                listener.contextDestroyed();
            }
        }
    }

}
