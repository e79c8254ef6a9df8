/*
 * Stands in for a step that must be planned again: it logs its fixed description and returns
 * false. Step.finishExecute then marks it FAILED.
 */
package com.lanvelor.ad.repository.metadata;

import com.lanvelor.ad.service.AutomatedDeploymentListener;

import java.util.Map;

public class OldStep extends Step {

    private static final String DESCRIPTION = "Old step - please re-resolve change plan";

    public OldStep() {
        super(DESCRIPTION);
    }

    @Override
    public boolean doExecute(AutomatedDeploymentListener listener, Map<String, Object> secAttributes) {
        addLogLine(DESCRIPTION, listener);
        // Returning false leaves the state at EXECUTING, which the finally block in
        // Step.finishExecute turns into FAILED.
        return false;
    }
}
