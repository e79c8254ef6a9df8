/*
 * Presents a ChangePlan to run books through their own plan interface. It wraps each change in a
 * ChangeAdapter and each added step in a StepAdapter, and it drives execution in a loop over
 * continueExecuteAndCommit.
 */
package com.lanvelor.ad.repository.metadata;

import com.lanvelor.ad.service.AutomatedDeploymentListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Exposes a ChangePlan through the com.torrotro.deployit.ChangePlan interface used by run books.
 */
public class ChangePlanAdapter implements com.torrotro.deployit.ChangePlan {
    private ChangePlan changePlanImpl;
    /**
     * Null when built with the one-argument constructor, which resolveWithRunBooks uses; then no
     * notifications are sent.
     */
    private AutomatedDeploymentListener listener;

    public ChangePlanAdapter(ChangePlan changePlanImpl) {
        this.changePlanImpl = changePlanImpl;
    }

    public ChangePlanAdapter(ChangePlan changePlanImpl, AutomatedDeploymentListener listener) {
        this.changePlanImpl = changePlanImpl;
        this.listener = listener;
    }

    @Override
    public List<com.torrotro.deployit.Change<?>> getChanges() {
        List<com.torrotro.deployit.Change<?>> changes = new ArrayList<com.torrotro.deployit.Change<?>>();

        for (com.lanvelor.ad.repository.metadata.Change changeImpl : changePlanImpl.getChanges()) {
            changes.add(new ChangeAdapter(changeImpl));
        }

        return changes;
    }

    public ChangePlan getChangePlanImpl() {
        return changePlanImpl;
    }

    @Override
    public void addSteps(List<com.torrotro.deployit.Step> steps) {
        for (com.torrotro.deployit.Step step : steps) {
            changePlanImpl.addStep(new StepAdapter(step));
        }

        if (listener != null) {
            listener.changePlanUpdated(changePlanImpl);
        }
    }

    /**
     * Marks the plan as discovering and forces it to PENDING, then keeps advancing it, with
     * firstTime true only on the first call, until a call returns false. Because of the
     * discovering flag, the plan ends EXECUTING and uncommitted when its steps run out.
     */
    @Override
    public void execute(Map<String, Object> info) {
        changePlanImpl.setDiscovering(true);
        changePlanImpl.setState(ChangePlanState.PENDING);

        boolean firstTime = true;

        while (true) {
            boolean advanced = changePlanImpl.continueExecuteAndCommit(listener, info, firstTime);

            if (!advanced) {
                break;
            }

            if (listener != null) {
                listener.changePlanUpdated(changePlanImpl);
            }
            firstTime = false;
        }
    }
}
