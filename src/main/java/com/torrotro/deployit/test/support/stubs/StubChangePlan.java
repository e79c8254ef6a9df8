/*
 * ChangePlan test double that returns the changes given to its constructor, gathers every list
 * passed to addSteps into one lazily created list, and does nothing when executed.
 */
package com.torrotro.deployit.test.support.stubs;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.ChangePlan;
import com.torrotro.deployit.Step;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class StubChangePlan implements ChangePlan {
    private List<Change<?>> changes;
    private List<Step> steps;

    public StubChangePlan(Change<?>... changes) {
        // Arrays.asList yields a fixed-size list backed by the varargs array, so callers of
        // getChanges cannot add or remove changes.
        this.changes = Arrays.asList(changes);
    }

    @Override
    public List<Change<?>> getChanges() {
        return changes;
    }

    @Override
    public void addSteps(List<Step> steps) {
        if (this.steps == null) {
            this.steps = new ArrayList<Step>();
        }
        this.steps.addAll(steps);
    }

    @Override
    public void execute(Map<String, Object> info) {
    }

}
