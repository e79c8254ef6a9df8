package com.torrotro.deployit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A run book's answer for a handled change: the change plus the steps that implement it, in order.
 */
public class ChangeResolution {

    private final List<Change<?>> changes = new ArrayList<Change<?>>();

    private final List<Step> steps = new ArrayList<Step>();

    public ChangeResolution(Change<?> change) {
        changes.add(change);
    }

    public void addSteps(List<Step> steps) {
        this.steps.addAll(steps);
    }

    public Collection<Change<?>> getChanges() {
        return changes;
    }

    public List<Step> getSteps() {
        return steps;
    }
}
