/*
 * Runs discovery on a Discoverable object against a change plan wrapped in a ChangePlanAdapter
 * with the deployment listener. When a current change plan already exists it is reused and left as
 * it is. Otherwise a plan is obtained just for this call, and afterwards discovery is marked
 * finished and the plan is cleared. discover returns the discovered object, while discoverChildren
 * only fills in child information.
 */
package com.lanvelor.ad.service.impl;

import com.lanvelor.ad.repository.metadata.ChangePlan;
import com.lanvelor.ad.repository.metadata.ChangePlanAdapter;
import com.lanvelor.ad.service.AutomatedDeploymentListener;
import com.lanvelor.ad.service.ChangePlanService;
import com.lanvelor.ad.service.DiscoverService;
import com.lanvelor.ad.service.dto.DTOFactory;
import com.torrotro.deployit.Discoverable;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class DiscoverServiceImpl implements DiscoverService {

    @Autowired
    public DTOFactory dtoFactory;

    @Autowired
    public ChangePlanService changePlanService;

    @Autowired
    public AutomatedDeploymentListener automatedDeploymentListener;

    @Override
    public <T extends Discoverable<T>> T discover(T t, Map<String, Object> info) {
        ChangePlan cp = changePlanService.findCurrentChangePlan();
        if (cp == null) {
            // This plan belongs to the call alone, so the finally block must close it out even
            // when discovery throws.
            ChangePlan discoveryCp = changePlanService.getOrCreateCurrentChangePlan();
            try {
                return t.discover(info, new ChangePlanAdapter(discoveryCp, automatedDeploymentListener));
            } finally {
                // Marks discovery as finished before clearing the plan; both calls run on success
                // and on failure.
                changePlanService.discoveryFinishedForCurrentChangePlan();
                changePlanService.clearChangePlan(discoveryCp);
            }
        }
        else {
            return t.discover(info, new ChangePlanAdapter(cp, automatedDeploymentListener));
        }

    }

    @Override
    public <T extends Discoverable<T>> void discoverChildren(T t, Map<String, Object> info) {
        ChangePlan cp = changePlanService.findCurrentChangePlan();
        if (cp == null) {
            ChangePlan discoveryCp = changePlanService.getOrCreateCurrentChangePlan();
            try {
                t.discoverChildrenInfo(info, new ChangePlanAdapter(discoveryCp, automatedDeploymentListener));
            } finally {
                changePlanService.discoveryFinishedForCurrentChangePlan();
                changePlanService.clearChangePlan(discoveryCp);
            }
        }
        else {
            t.discoverChildrenInfo(info, new ChangePlanAdapter(cp, automatedDeploymentListener));
        }
    }
}
