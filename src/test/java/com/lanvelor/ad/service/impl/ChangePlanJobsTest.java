/*
 * Drives the change plan life cycle through the service from RepositoryTestSupport: resolving,
 * executing and committing, failing, editing steps, pausing, skipping, clearing and aborting. Each
 * test adds host CIs whose address is a shell command, and the expected step lists show one "Run
 * <label>" step per host that passes or fails with that command. A plan that commits leaves no
 * current plan and makes its CIs actual. A plan that fails or pauses stays current.
 */
package com.lanvelor.ad.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvelor.ad.RepositoryTestSupport;
import com.lanvelor.ad.service.design.ui.ChangePlanView;
import com.lanvelor.ad.service.design.ui.StepView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ChangePlanJobsTest extends RepositoryTestSupport {

    @Test
    public void resolvesWithThePluginRunBookAndExecutes() {
        // The resolved plan is still PENDING with one step; after the commit no plan is current
        // and the host is actual.
        add("plan-host", host("echo hello"));
        ChangePlanView plan = service.resolveCurrentChangePlan();
        assertEquals("PENDING", plan.getState());
        assertEquals("[Run plan-host | PENDING]", steps(plan));
        service.executeAndCommitCurrentChangePlan();
        assertNull(service.findCurrentChangePlan());
        assertNotNull(service.findActualConfigurationItemByLabel("plan-host"));
    }

    @Test
    public void aFailingStepLeavesThePlanFailedWithItsLog() {
        // exit 3 fails the step, whose log keeps the echoed text, and the host never becomes
        // actual.
        add("failing-host", host("echo broken; exit 3"));
        service.executeAndCommitCurrentChangePlan();
        ChangePlanView plan = service.findCurrentChangePlan();
        assertEquals("FAILED", plan.getState());
        assertEquals("[Run failing-host | FAILED]", steps(plan));
        assertTrue(plan.getSteps().get(0).getLog(), plan.getSteps().get(0).getLog().contains("broken"));
        assertNull(service.findActualConfigurationItemByLabel("failing-host"));
    }

    @Test
    public void editsTheStepsAndContinuesAPausedPlan() {
        add("edit-host-1", host("true"));
        add("edit-host-2", host("true"));
        service.resolveCurrentChangePlan();
        // Positions are 1-based: with steps [R1, R2], a pause at 2 gives [R1, P, R2], a pause at 4
        // gives [R1, P, R2, P], and removing 4 leaves the three steps asserted below.
        service.addPauseStepToCurrentChangePlan(2);
        service.addPauseStepToCurrentChangePlan(4);
        service.removeStepFromCurrentChangePlan(4);
        ChangePlanView plan = service.findCurrentChangePlan();
        assertEquals(3, plan.getSteps().size());
        assertEquals("Pause Step", plan.getSteps().get(1).getDescription());

        StepView last = plan.getSteps().get(2);
        // Steps are skipped by id, not by position.
        service.skipStepsFromCurrentChangePlan(Arrays.asList(last.getId()));
        assertEquals("SKIPPED", service.findCurrentChangePlan().getSteps().get(2).getState());

        // The first run stops at the pause and leaves the plan PAUSED; the second runs past it and
        // commits.
        service.executeAndCommitCurrentChangePlan();
        assertEquals("PAUSED", service.findCurrentChangePlan().getState());
        service.executeAndCommitCurrentChangePlan();
        assertNull(service.findCurrentChangePlan());
    }

    @Test
    public void skipsClearsAndAbortsPlans() throws Exception {
        add("skipped-host", host("exit 1"));
        // Skipping commits without running steps, so the failing exit 1 never matters and the host
        // still becomes actual.
        assertEquals("SKIPPED", service.skipAndCommitCurrentChangePlan().getState());
        assertNotNull(service.findActualConfigurationItemByLabel("skipped-host"));

        add("cleared-host", host("true"));
        // Clearing throws away the design change, so the host is gone from design as well.
        assertEquals("CLEARED", service.clearCurrentChangePlan().getState());
        assertNull(service.findDesignConfigurationItemByLabel("cleared-host"));

        add("slow-host", host("sleep 2"));
        add("after-slow-host", host("true"));
        service.resolveCurrentChangePlan();
        service.executeAndCommitCurrentChangePlanASync();
        // Polls until the first step is running, so the abort below lands mid-step.
        while (!"EXECUTING".equals(service.findCurrentChangePlan().getSteps().get(0).getState())) {
            Thread.sleep(100);
        }
        assertEquals("ABORTED", service.abortCurrentChangePlan().getState());
        // The wait outlasts the two-second sleep, so the running step finishes as DONE while the
        // next one never starts.
        Thread.sleep(3000);
        ChangePlanView aborted = service.findCurrentChangePlan();
        assertEquals("ABORTED", aborted.getState());
        assertEquals("[Run slow-host | DONE, Run after-slow-host | PENDING]", steps(aborted));

        service.executeAndCommitCurrentChangePlanASync();
        // Running the aborted plan again executes the remaining step; the loop waits at most 100 ×
        // 100 ms for the plan to commit.
        for (int i = 0; i < 100 && service.findCurrentChangePlan() != null; i++) {
            Thread.sleep(100);
        }
        assertNull(service.findCurrentChangePlan());
        assertNotNull(service.findActualConfigurationItemByLabel("after-slow-host"));
    }

    /**
     * Renders each step as "description | state" in list form, e.g. [Run plan-host | PENDING].
     */
    private static String steps(ChangePlanView plan) {
        List<String> steps = new ArrayList<String>();
        for (StepView each : plan.getSteps()) {
            steps.add(each.getDescription() + " | " + each.getState());
        }
        return steps.toString();
    }
}
