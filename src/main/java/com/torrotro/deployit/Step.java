package com.torrotro.deployit;

import java.io.Serializable;

/**
 * A step of a change plan. Steps are serialized into the repository with the plan, so they keep no open
 * resources.
 */
public interface Step extends Serializable {

    String getDescription();

    /**
     * @return true on success
     */
    boolean execute(StepExecutionContext ctx);
}
