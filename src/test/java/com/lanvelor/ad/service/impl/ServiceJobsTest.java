/*
 * Exercises service jobs on the repository that RepositoryTestSupport sets up: editing a
 * configuration item directly in actual, purging the step logs of finished change plans, and
 * keeping user preferences and a shutdown request. Each test goes through the inherited service
 * and the helpers add, host and properties. The step count is read straight through JPA with an
 * entity manager of its own.
 */
package com.lanvelor.ad.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvelor.ad.RepositoryTestSupport;
import com.lanvelor.ad.Server;
import com.torrotro.deployit.ResolutionException;

import java.util.Date;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.junit.Test;

public class ServiceJobsTest extends RepositoryTestSupport {

    @Test
    public void updatesACiInActualOnlyWithoutPendingChanges() {
        add("actual-host", host("true"));
        // The plan is executed and committed first, so actual-host is in actual and the current
        // plan has no pending changes, which the first update needs.
        service.executeAndCommitCurrentChangePlan();
        Map<String, Object> modified = properties("actual-host");
        modified.put("address", "echo in actual");
        // The update is allowed here because the current change plan is empty; the new address is
        // read back through the revision id of the item now found in actual.
        service.updateConfigurationItemInActual(service.findActualConfigurationItemByLabel("actual-host"), modified);
        assertEquals("echo in actual", service.getConfigurationItem(service.findActualConfigurationItemByLabel("actual-host").getRevisionId()).get("address"));

        // Adding pending-host leaves an uncommitted change in the current plan, so the same update
        // must now fail with a ResolutionException carrying exactly this message.
        add("pending-host", host("true"));
        try {
            service.updateConfigurationItemInActual(service.findActualConfigurationItemByLabel("actual-host"), modified);
            fail();
        } catch (ResolutionException expected) {
            assertEquals("Cannot update a configuration item in actual when there is a change plan with changes.", expected.getMessage());
        }
    }

    @Test
    public void removesTheStepLogsOfOldPlans() {
        add("logged-host", host("true"));
        service.executeAndCommitCurrentChangePlan();
        assertTrue(countStepsOfFinishedPlans() > 0);
        // The cutoff lies one second in the future, so the plan that just finished counts as older
        // than it and all of its step logs must go, bringing the count to zero.
        service.removeLoggingInformationOlderThan(new Date(System.currentTimeMillis() + 1000));
        assertEquals(0, countStepsOfFinishedPlans());
    }

    private static long countStepsOfFinishedPlans() {
        // A separate entity manager is taken from the context's entityManagerFactory bean and
        // closed in finally, whatever the query does.
        EntityManager entityManager = ((EntityManagerFactory) context.getBean("entityManagerFactory")).createEntityManager();
        try {
            // Only step containers whose change plan has an end of execution are counted, so steps
            // of an unfinished plan never show up; COUNT comes back as a Long.
            return (Long) entityManager.createQuery("SELECT COUNT(s) FROM StepContainer s WHERE s.changePlan.endOfExecution IS NOT NULL").getSingleResult();
        } finally {
            entityManager.close();
        }
    }

    @Test
    public void keepsUserPreferencesAndRequestsAShutdown() {
        // The preference starts unset, so the later equality proves that the save took effect.
        assertNull(service.getUserPreference("layout"));
        service.saveUserPreference("layout", "compact");
        assertEquals("compact", service.getUserPreference("layout"));
        // Only the request is checked, through Server's static flag, right after the call.
        service.shutdownServer();
        assertTrue(Server.hasShutdownBeenrequested());
    }
}
