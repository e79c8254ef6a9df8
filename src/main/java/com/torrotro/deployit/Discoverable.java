package com.torrotro.deployit;

import java.util.Map;

/**
 * Implemented by CI types whose real state can be discovered on the middleware. Discovery runs its steps
 * through the given change plan; the steps report back through the info map.
 */
public interface Discoverable<T> {

    /**
     * @return the discovered instance, or null when it is not found
     */
    T discover(Map<String, Object> info, ChangePlan changePlan);

    /**
     * Fills info with collections of the child CIs that were found.
     */
    void discoverChildrenInfo(Map<String, Object> info, ChangePlan changePlan);
}
