/*
 * Implements AutomatedDeploymentListener by printing change plan, step and commit events to
 * standard error. The two fields hold the last seen step state and log, shared across every step
 * passed in, so output is suppressed or trimmed only relative to the previous call, whichever step
 * it came from.
 */
package com.lanvelor.ad.service;

import com.lanvelor.ad.repository.metadata.Change;
import com.lanvelor.ad.repository.metadata.ChangePlan;
import com.lanvelor.ad.repository.metadata.Step;

public class StderrAutomatedDeploymentListenerImpl implements AutomatedDeploymentListener {

    private String lastStepState = "";

    private String lastStepLog = "";

    public void changePlanUpdated(ChangePlan changePlan) {
        System.err.println(changePlan + " was updated");
    }

    public void stepUpdated(Step step) {
        String updatedStepState = step.getState().toString();
        if (!lastStepState.equals(updatedStepState)) {
            System.err.println("State of step " + step.getDescription() + " with id " + step.getId() + " is now " +  step.getState().toString() + ".");
            lastStepState = updatedStepState;
        }

        String updatedStepLog = step.getLog();
        // Prints only the new tail when the log grew: with last log "ab" and new log "abc", only
        // "c" is printed; any other new log is printed whole.
        if (updatedStepLog.startsWith(lastStepLog)) {
            System.err.print(updatedStepLog.substring(lastStepLog.length()));
        } else {
            System.err.print(updatedStepLog);
        }
        lastStepLog = updatedStepLog;

    }

    public void changeCommitted(Change c) {
        System.err.println(c + " was committed");
    }

    public String getLastStepState() {
        return lastStepState;
    }

    public void log(String logLine) {
    }
}
