/*
 * Serializable bean carrying change plan data for display: id, description, state and resolution
 * error as text, execution start and end dates, warnings, a discovering flag, and the lists of
 * change and step views. Fields are plain state, set and read through accessors with no
 * validation.
 */
package com.lanvelor.ad.service.design.ui;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ChangePlanView implements Serializable {

    private long id;

    private String description;

    private String state;

    private String resolutionError;

    private Date startOfExecution;

    private Date endOfExecution;

    /**
     * Stored by reference in setChanges, so later edits to the caller's list show through
     * getChanges.
     */
    private List<ChangeView> changes;

    private List<StepView> steps;

    private String warnings;

    private boolean discovering;


    public boolean isDiscovering() {
        return discovering;
    }

    public void setDiscovering(boolean discovering) {
        this.discovering = discovering;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getResolutionError() {
        return resolutionError;
    }

    public void setResolutionError(String resolutionError) {
        this.resolutionError = resolutionError;
    }

    public Date getStartOfExecution() {
        return startOfExecution;
    }

    public void setStartOfExecution(Date startOfExecution) {
        this.startOfExecution = startOfExecution;
    }

    public Date getEndOfExecution() {
        return endOfExecution;
    }

    public void setEndOfExecution(Date endOfExecution) {
        this.endOfExecution = endOfExecution;
    }

    /**
     * Wraps the stored list in a read-only view on each call; until setChanges is given a list,
     * this throws NullPointerException because Collections.unmodifiableList rejects null.
     */
    public List<ChangeView> getChanges() {
        return Collections.unmodifiableList(changes);
    }

    public void setChanges(List<ChangeView> changes) {
        this.changes = changes;
    }

    /**
     * Same read-only wrapping as getChanges, with the same need for setSteps to run first.
     */
    public List<StepView> getSteps() {
        return Collections.unmodifiableList(steps);
    }

    public void setSteps(List<StepView> steps) {
        this.steps = steps;
    }

    public String getWarnings() {
        return warnings;
    }

    public void setWarnings(String warnings) {
        this.warnings = warnings;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
