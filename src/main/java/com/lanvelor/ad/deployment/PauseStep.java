package com.lanvelor.ad.deployment;

import com.lanvelor.ad.repository.metadata.Step;
import com.lanvelor.ad.repository.metadata.StepState;
import com.lanvelor.ad.service.AutomatedDeploymentListener;

import java.util.Map;

/**
 * Stops the execution of a change plan; the next execute marks it done and goes on.
 */
public class PauseStep extends Step {

    @Override
    public boolean doExecute(AutomatedDeploymentListener listener, Map<String, Object> secAttributes) {
        setState(StepState.PAUSED);
        return false;
    }
}
