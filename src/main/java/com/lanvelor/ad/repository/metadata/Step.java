/*
 * Provides the base for deployment steps, with their state, position, description, log, id and
 * change plan kept in a StepContainer that the constructor creates. execute(listener,
 * secAttributes) drives the lifecycle: finished steps are skipped, a paused step is marked DONE
 * without running, and otherwise startExecute clears the log, sets EXECUTING and notifies the
 * listener. finishExecute then runs doExecute and settles the state. The second execute(ctx) runs
 * doExecute with a listener that does nothing and a fresh attribute map, and changes no state
 * itself.
 */
package com.lanvelor.ad.repository.metadata;

import com.lanvelor.ad.service.AutomatedDeploymentListener;
import com.torrotro.deployit.StepExecutionContext;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class Step implements Serializable, com.torrotro.deployit.Step {

    /**
     * Transient, so a deserialized step has a null container until setStepContainer is called;
     * every accessor below would throw until then.
     */
    private transient StepContainer stepContainer;

    protected Step() {
        this(null);
    }

    protected Step(String description) {
        this.stepContainer = new StepContainer(this, description);
    }

    public boolean isExecuting() {
        return getState() == StepState.EXECUTING;
    }

    public boolean isPaused() {
        return getState() == StepState.PAUSED;
    }

    public boolean isFinished() {
        // FAILED does not count as finished, so calling execute again re-runs a failed step, while
        // skip can still mark it SKIPPED.
        return getState() == StepState.DONE || getState() == StepState.SKIPPED;
    }

    /**
     * Prevent a step from executing; do nothing if the step is already done or skipped.
     */
    public void skip() {
        if (isFinished()) {
            return;
        }
        setState(StepState.SKIPPED);
    }

    /**
     * Puts a skipped step back to pending; steps in any other state are left alone.
     */
    public void unSkip() {
        if (getState() != StepState.SKIPPED) {
            return;
        }
        setState(StepState.PENDING);
    }

    public void execute(AutomatedDeploymentListener listener, Map<String, Object> secAttributes) {
        if (isFinished()) {
            return;
        }
        // A paused step is marked DONE without its doExecute ever running.
        if (isPaused()) {
            setState(StepState.DONE);
            return;
        }
        // startExecute must come first, because finishExecute asserts that the state is EXECUTING.
        startExecute(listener);
        finishExecute(listener, secAttributes);
    }


    public void startExecute(AutomatedDeploymentListener listener) {
        // Clearing the log before setting the state leaves only this run's lines in the log.
        clearLog();
        setState(StepState.EXECUTING);
        listener.stepUpdated(this);
    }

    public void finishExecute(AutomatedDeploymentListener listener, Map<String, Object> secAttributes) {
        // Callers must have called startExecute before this.
        assert getState() == StepState.EXECUTING;
        try {
            if (doExecute(listener, secAttributes)) {
                setState(StepState.DONE);
            }
        } catch (Exception exc) {
            // The exception is logged and not rethrown. A null message gives the line "Unexpected
            // exception: null", and errors that are not exceptions still pass through the finally
            // block.
            addLogLine("Unexpected exception: " + exc.getMessage());
            logger.error("Unexpected exception while executing step " + getId() + " of type "
                    + getClass().getSimpleName(), exc);
        } finally {
            // Any outcome other than doExecute returning true ends in FAILED. For example, a
            // return of false or a thrown exception leaves the state at EXECUTING, which becomes
            // FAILED here before the listener is told.
            if (getState() == StepState.EXECUTING) {
                setState(StepState.FAILED);
            }
            listener.stepUpdated(this);
        }
    }

    /**
     * Returns doExecute's result directly, with no change of state.
     */
    public boolean execute(StepExecutionContext ctx) {
        // The context is not used; the step runs with a listener that ignores all events.
        return doExecute(new AutomatedDeploymentListener() {

            @Override
            public void changeCommitted(Change c) {
            }

            @Override
            public void changePlanUpdated(ChangePlan changePlan) {
            }

            @Override
            public void stepUpdated(Step step) {
            }

            @Override
            public void log(String logLine) {
            }
        }, new HashMap<String, Object>());
    }

    /**
     * Executes this step. Subclasses should override this method and provide an actual implementation of what this
     * step is supposed to do. Developers can, but should not call this method directly.
     * 
     * @return - <code>true</code> if the step is complete after running this method.
     */
    public abstract boolean doExecute(AutomatedDeploymentListener listener, Map<String, Object> secAttributes);

    StepContainer getStepContainer() {
        return stepContainer;
    }

    void setStepContainer(StepContainer stepContainer) {
        this.stepContainer = stepContainer;
    }

    public int getId() {
        return stepContainer.getId();
    }

    public int getPosition() {
        return stepContainer.getPosition();
    }

    public void setPosition(int position) {
        stepContainer.setPosition(position);
    }

    public StepState getState() {
        return stepContainer.getState();
    }

    public void setState(StepState state) {
        stepContainer.setState(state);
    }

    public ChangePlan getChangePlan() {
        return stepContainer.getChangePlan();
    }

    public String getDescription() {
        return stepContainer.getDescription();
    }

    public void setDescription(String description) {
        stepContainer.setDescription(description);
    }

    public String getLog() {
        return stepContainer.getLog();
    }

    public void clearLog() {
        stepContainer.clearLog();
    }

    public void addLogLine(String line) {
        stepContainer.addLogLine(line);
    }

    /**
     * Notifies the listener after every line, so observers see the log grow while the step runs.
     */
    public void addLogLine(String line, AutomatedDeploymentListener listener) {
        addLogLine(line);
        listener.stepUpdated(this);
    }

    @Override
    public String toString() {
        return getDescription();
    }

    private static Logger logger = Logger.getLogger(Step.class);

}
