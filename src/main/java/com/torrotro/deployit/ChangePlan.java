package com.torrotro.deployit;

import java.util.List;
import java.util.Map;

/**
 * A change plan as run books and discoverable CIs see it.
 */
public interface ChangePlan {

    List<Change<?>> getChanges();

    void addSteps(List<Step> steps);

    /**
     * Runs the steps of the plan, with info as the steps' attribute map.
     */
    void execute(Map<String, Object> info);
}
