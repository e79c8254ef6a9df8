package com.lanvelor.ad.service;

import com.lanvelor.ad.repository.metadata.Change;
import com.lanvelor.ad.repository.metadata.ChangePlan;
import com.lanvelor.ad.repository.metadata.Step;

/**
 * These are callbacks during change plan execution. stepUpdated receives the Step itself, not its
 * container.
 */
public interface AutomatedDeploymentListener {

    /**
     * This method will be called whenever change plan is executing.
     *
     * @param cp changePlan being executed
     */
    void changePlanUpdated(ChangePlan cp);

    /**
     * This method will be called when the current step updates
     * @param step current step
     */
    void stepUpdated(Step step);

    /**
     * This method will be called when a change is executed
     * @param change
     */
    void changeCommitted(Change change);

    /**
     * This method will be called when a message is logged
     * @param msg
     */
    void log(String msg);
}
