package com.torrotro.deployit;

import java.util.Collection;

/**
 * Turns the changes of a change plan into steps.
 */
public interface RunBook {

    Collection<ChangeResolution> resolve(ChangePlan changePlan);
}
