/*
 * Tests the reporting queries against one committed deployment, and discovery of a ProbedServer
 * from a directory tree. The report test builds an application, an EAR, a package, an environment
 * and a deployment, then commits them in one plan. It checks the grid and chart reports filtered
 * by application, user, environment, domain and CI type, with today as both ends of the date
 * range. The discovery test writes a server home with a version file and two module directories,
 * discovers it into the current plan, then checks the stored values against the changed files.
 */
package com.lanvelor.ad.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvelor.ad.RepositoryTestSupport;
import com.lanvelor.ad.repository.metadata.ChangePlan;
import com.lanvelor.ad.service.ConfigurationItemMetaData;
import com.torrotro.deployit.ci.Application;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.DeploymentPackage;
import com.torrotro.deployit.ci.Environment;
import com.torrotro.deployit.ci.artifact.Ear;
import com.torrotro.deployit.discovery.ProbedServer;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class ReportAndDiscoveryJobsTest extends RepositoryTestSupport {

    @Test
    public void reportsADeploymentOfAPackageToAnEnvironment() {
        add("Report", new Application());
        Ear ear = new Ear();
        // The artifact is given a location path and added under the label Report/1.0/report.ear,
        // which the package then lists as a deployable artifact.
        ear.setLocation("data/report.ear");
        add("Report/1.0/report.ear", ear);
        DeploymentPackage pkg = new DeploymentPackage();
        pkg.setVersion("1.0");
        add("Report/1.0", pkg, "application", "Report", "deployableArtifacts", "Report/1.0/report.ear");
        add("report-env", new Environment());
        // The deployment links the package as its source and the environment as its target.
        add("report-deployment", new Deployment(), "source", "Report/1.0", "target", "report-env");
        service.executeAndCommitCurrentChangePlan();
        // Today is passed as both the start and the end of every date range below.
        Date today = new Date();
        String user = service.getCurrentUsername();

        List<Map<Serializable, Serializable>> rows = service.getDeploymentPerApplicationRecordsGridData(today, today, "Report");
        assertEquals(1, rows.size());
        assertEquals(Arrays.asList("Report", "1.0", user, "DONE", "ADDITION"), Arrays.asList(rows.get(0).get("application"),
                rows.get(0).get("version"), rows.get(0).get("user"), rows.get(0).get("status"), rows.get(0).get("type")));
        // The value "All" matches every application, so its rows include the Report row; an
        // unknown application name returns none.
        assertTrue(service.getDeploymentPerApplicationRecordsGridData(today, today, "All").containsAll(rows));
        assertEquals(0, service.getDeploymentPerApplicationRecordsGridData(today, today, "Other").size());
        assertEquals(chart("date", "application", "Report", 1), service.getDeploymentPerApplicationRecordsChartData(today, today, "Report"));

        List<ChangePlan> plans = service.getReportGridDataForChangePlanByUser(user, today, today);
        // The per-user count equals the count for "All", so every plan in range belongs to this
        // user; the last one is DONE.
        assertEquals(service.getReportGridDataForChangePlanByUser("All", today, today).size(), plans.size());
        assertEquals("DONE", plans.get(plans.size() - 1).getState().toString());
        assertEquals(chart("endOfExecution", "username", user, plans.size()), service.getReportChartDataForChangePlanByUser(user, today, today));
        // A failed plan stays the current plan and gets no end of execution, so these reports find none.
        assertEquals(0, service.getReportGridDataForFailedChangePlanByUser("All", today, today).size());
        assertEquals(0, service.getReportChartDataForFailedChangePlanByUser(user, today, today).size());
        // Only one user appears across all change plans.
        assertEquals(Arrays.asList(user), service.getUsernamesAssociatedWithAnyChangePlan());

        rows = service.getReportGridDataForDeploymentsOnEnvironment("report-env", today);
        assertEquals(1, rows.size());
        assertEquals("Report", rows.get(0).get("application"));
        // No domain was created, so the domain report is empty.
        assertEquals(0, service.getReportGridDataForDeploymentsOnDomain("report-domain", today).size());
        // The CI type is passed as a fully qualified class name; the single row links the EAR to
        // its package and version.
        rows = service.getGridDataForCiOfTypePerApplication(Ear.class.getName(), "Report");
        assertEquals(1, rows.size());
        assertEquals(Arrays.asList("Report/1.0", "1.0", "Report/1.0/report.ear"),
                Arrays.asList(rows.get(0).get("deploymentPackage"), rows.get(0).get("version"), rows.get(0).get("ciLabel")));
    }

    @Test
    public void discoversAServerWithItsModulesAndChecksItAgainstReality() throws IOException {
        // The probed home holds a version file and one directory per module; discovery takes the
        // server name alpha and both modules from them.
        FileUtils.writeStringToFile(new File("probed/alpha/version"), "7.1");
        new File("probed/alpha/modules/alpha-web").mkdirs();
        new File("probed/alpha/modules/alpha-batch").mkdirs();
        ConfigurationItemMetaData meta = new ConfigurationItemMetaData();
        meta.setConfigurationItemClassName(ProbedServer.class.getName());
        // An empty relations map is given for the discovery.
        meta.setCiRelationsHandleIds(new HashMap<String, List<Integer>>());
        ProbedServer server = new ProbedServer();
        server.setHome("probed/alpha");

        Map<String, Object> found = service.discoverAndAddConfigurationItem(meta, server);
        assertEquals(Arrays.asList("alpha", "7.1"), Arrays.asList(found.get("name"), found.get("version")));
        assertEquals("PENDING", service.findCurrentChangePlan().getState());
        // Three changes are added to the current plan: the server and its two modules.
        assertEquals(3, service.findCurrentChangePlan().getChanges().size());
        // Each module takes the server's version and a server relation that holds the server's
        // handle id.
        assertEquals("7.1", properties("alpha-web").get("version"));
        assertEquals(Arrays.asList(service.findDesignConfigurationItemByLabel("alpha").getHandleId()),
                service.findDesignConfigurationItemByLabel("alpha-web").getCiRelationsHandleIds().get("server"));
        service.executeAndCommitCurrentChangePlan();

        FileUtils.writeStringToFile(new File("probed/alpha/version"), "7.2");
        // checkReality reads the current version file, 7.2, while the stored CI keeps 7.1, and it
        // leaves no probe connection open.
        assertEquals("7.2", service.checkReality(service.findActualConfigurationItemByLabel("alpha")).get("version"));
        assertEquals(0, ProbedServer.ProbeConnection.open);
        assertEquals("7.1", properties("alpha").get("version"));
        // With the home deleted, checking reality fails with a message naming the server.
        FileUtils.deleteDirectory(new File("probed/alpha"));
        try {
            service.checkReality(service.findActualConfigurationItemByLabel("alpha"));
            fail();
        } catch (RuntimeException expected) {
            assertEquals("Could not find alpha in Reality", expected.getMessage());
        }
    }

    /**
     * @return the chart data of one series value counted in the current month
     */
    private static List<List<Map<Serializable, Serializable>>> chart(String group, String series, String value, int count) {
        // The group key is the current month as MM-yyyy, so the expected chart only matches data
        // committed in the same month as the test run.
        Map<Serializable, Serializable> data = new HashMap<Serializable, Serializable>();
        data.put(group, new SimpleDateFormat("MM-yyyy").format(new Date()));
        data.put(series, value);
        data.put("count", count);
        return Arrays.asList(Arrays.asList(data));
    }
}
