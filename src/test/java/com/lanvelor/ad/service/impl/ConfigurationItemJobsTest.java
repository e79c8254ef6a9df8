/*
 * Covers how a CI moves between the design and actual repositories through change plans: adding,
 * modifying, reverting, undoing and deleting, refusing a repeated label or the deletion of a CI
 * another one depends on, and keeping set members through serialization. Edits land in design and
 * show up as one change in the current plan. The actual revision only changes when the plan is
 * executed and committed.
 */
package com.lanvelor.ad.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvelor.ad.RepositoryTestSupport;
import com.lanvelor.ad.service.ConfigurationItemMetaData;
import com.lanvelor.ad.service.RepositoryService;
import com.lanvelor.ad.service.design.ui.ChangeView;
import com.torrotro.deployit.ci.Application;
import com.torrotro.deployit.ci.DeploymentPackage;
import com.torrotro.deployit.ci.Environment;
import com.torrotro.deployit.ci.Host;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.SerializationUtils;
import org.junit.Test;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

public class ConfigurationItemJobsTest extends RepositoryTestSupport {

    @Test
    public void addModifyRevertAndDeleteACi() {
        add("ci-host", host("echo added"));
        // Until the plan commits, the new host exists only in design.
        assertNull(service.findActualConfigurationItemByLabel("ci-host"));
        assertEquals("[ADDITION of ci-host]", changes());
        service.executeAndCommitCurrentChangePlan();
        ConfigurationItemMetaData actual = service.findActualConfigurationItemByLabel("ci-host");
        assertEquals("echo added", properties("ci-host").get("address"));

        Map<String, Object> modified = properties("ci-host");
        modified.put("address", "echo modified");
        service.updateConfigurationItem(service.findDesignConfigurationItemByLabel("ci-host"), modified);
        assertEquals("[MODIFICATION of ci-host]", changes());
        assertEquals("echo modified", properties("ci-host").get("address"));
        // The actual revision still holds the old address, because the change is only in design.
        assertEquals("echo added", service.getConfigurationItem(service.findActualConfigurationItemByLabel("ci-host").getRevisionId()).get("address"));
        service.executeAndCommitCurrentChangePlan();
        // Two commits of the same handle give two revisions with creation dates.
        assertEquals(2, service.getAllRevisionsWithCreationDate(actual.getHandleId()).size());
        assertEquals("ci-host", service.getHandleLabelForId(actual.getHandleId()));

        // Reverting copies the actual values back into design, which still counts as a
        // modification; undo then brings back the design values from before the revert.
        service.revertConfigurationItem(service.findActualConfigurationItemByLabel("ci-host"));
        assertEquals("[MODIFICATION of ci-host]", changes());
        assertEquals("echo added", properties("ci-host").get("address"));
        service.undoConfigurationItem(service.findDesignConfigurationItemByLabel("ci-host"));
        assertEquals("echo modified", properties("ci-host").get("address"));

        service.deleteConfigurationItem(service.findDesignConfigurationItemByLabel("ci-host"));
        assertEquals("[DELETION of ci-host]", changes());
        service.executeAndCommitCurrentChangePlan();
        assertNull(service.findActualConfigurationItemByLabel("ci-host"));
    }

    @Test
    public void refusesAClashingLabelAndTheDeletionOfARequiredCi() {
        // An address with a space, a tab and a non-ASCII letter must come back unchanged.
        add("clash-host", host("echo 'a b\tc \u00e9'"));
        assertEquals("echo 'a b\tc \u00e9'", properties("clash-host").get("address"));
        try {
            // A second CI with the same label is refused with IllegalStateException.
            add("clash-host", host("true"));
            fail();
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("A CI with label clash-host already exists"));
        }
        add("clash-app", new Application());
        DeploymentPackage pkg = new DeploymentPackage();
        pkg.setVersion("1.0");
        // The package's application property points at clash-app, so after the commit deleting the
        // application is refused.
        add("clash-app/1.0", pkg, "application", "clash-app");
        service.executeAndCommitCurrentChangePlan();
        try {
            service.deleteConfigurationItem(service.findDesignConfigurationItemByLabel("clash-app"));
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("Can't delete CI"));
        }
    }

    @Test
    public void aCiKeepsTheMembersOfItsSetsWhenSerialized() {
        add("set-host", host("true"));
        ConfigurationItemMetaData env = add("set-env", new Environment(), "members", "set-host");
        service.executeAndCommitCurrentChangePlan();
        RepositoryService repository = (RepositoryService) context.getBean("defaultRepositoryService");
        // The details object is read and cloned inside a transaction from the transactionManager
        // bean; the clone must still hold its member Host with the label.
        Environment copy = (Environment) new TransactionTemplate((PlatformTransactionManager) context.getBean("transactionManager")).execute(
                status -> SerializationUtils.clone((Serializable) repository.getConfigurationItemDetailsObject(env.getRevisionId())));
        assertEquals("set-host", ((Host) copy.getMembers().iterator().next()).getLabel());
    }

    /**
     * Lists the description of each change in the current plan, e.g. [ADDITION of ci-host].
     */
    private static String changes() {
        List<String> descriptions = new ArrayList<String>();
        for (ChangeView each : service.findCurrentChangePlan().getChanges()) {
            descriptions.add(each.getDescription());
        }
        return descriptions.toString();
    }
}
