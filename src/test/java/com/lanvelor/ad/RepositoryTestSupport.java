package com.lanvelor.ad;

import com.lanvelor.ad.service.AutomatedDeploymentService;
import com.lanvelor.ad.service.ConfigurationItemMetaData;
import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.test.support.onthefly.JarOnTheFly;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Persistence;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.ByteArrayResource;

/**
 * Starts, once per test run, the program's in-process context (the common context with the stderr listener)
 * on an HSQLDB database in memory, in the tests' working directory, with a test plug-in in plugins/. Its
 * run book makes a step of every Host change, which runs the host's address as a shell command.
 */
public abstract class RepositoryTestSupport {

    protected static ClassPathXmlApplicationContext context;

    protected static AutomatedDeploymentService service;

    static final String CONFIGURATION = "secured=false\nssl=false\nhttp.server=localhost\nhttp.port=4516\nthreads.min=3\nthreads.max=24\n"
            + "database.type=HSQLDB\ndatabase.url=jdbc:hsqldb:mem:deployit\ndatabase.username=sa\ndatabase.password=\n"
            + "database.driverclass=org.hsqldb.jdbcDriver\ndatabase.dialect=org.hibernate.dialect.HSQLDialect\n"
            + "application.repository.path=data\napplication.todeploy.path=importablePackages\n"
            + "security.group.administrator.name=\nsecurity.username.caseinsensitive=false\n";

    static final String RUN_BOOK = "from com.torrotro.deployit.ci import Host\n"
            + "from com.torrotro.deployit.steps import HostCommandExecutionStep\n"
            + "from java.lang import String\n"
            + "from jarray import array\n"
            + "for change in changeplan.getChanges():\n"
            + "    ci = change.getNewRevision() or change.getOldRevision()\n"
            + "    if isinstance(ci, Host):\n"
            + "        addStep(HostCommandExecutionStep(Host.getLocalHost(), 'Run ' + ci.getLabel(), 0, array(['sh', '-c', ci.getAddress() or 'true'], String)))\n"
            + "        markChangeHandled(change)\n";

    @Before
    public void startContext() throws IOException {
        if (context == null) {
            FileUtils.writeStringToFile(new File(DeployItConfiguration.CONFIGURATION_FILENAME), CONFIGURATION);
            new File("data").mkdirs();
            File plugins = new File("plugins");
            plugins.mkdirs();
            new JarOnTheFly("test-plugin").addFile("plugins/test/runbook.py", new ByteArrayResource(RUN_BOOK.getBytes())).write(
                    new File(plugins, "test-plugin.jar"));
            Persistence.createEntityManagerFactory("ad-repository", DeployItConfiguration.loadForUse().getCreationalJPAProperties()).close();
            context = new ClassPathXmlApplicationContext("spring/ad-cli-context.xml");
            service = (AutomatedDeploymentService) context.getBean("automatedDeploymentService");
        }
        if (service.findCurrentChangePlan() != null) {
            service.clearCurrentChangePlan();
        }
    }

    /**
     * Adds a CI to the current change plan as a client does; relations are pairs of a property name and the
     * labels of the CIs it relates to, e.g. "members", "host1,host2".
     */
    protected static ConfigurationItemMetaData add(String label, Serializable ci, String... relations) {
        ConfigurationItemMetaData meta = new ConfigurationItemMetaData();
        meta.setConfigurationItemClassName(ci.getClass().getName());
        meta.setLabel(label);
        meta.setDescription("");
        meta.setCiRelationsHandleIds(new HashMap<String, List<Integer>>());
        for (int i = 0; i < relations.length; i += 2) {
            List<Integer> handleIds = new ArrayList<Integer>();
            for (String each : relations[i + 1].split(",")) {
                handleIds.add(service.findDesignConfigurationItemByLabel(each).getHandleId());
            }
            meta.getCiRelationsHandleIds().put(relations[i], handleIds);
        }
        service.addConfigurationItem(meta, ci);
        return service.findDesignConfigurationItemByLabel(label);
    }

    protected static Host host(String command) {
        Host host = new Host();
        host.setAddress(command);
        return host;
    }

    /**
     * @return the properties of the design view of a CI
     */
    protected static Map<String, Object> properties(String label) {
        return service.getConfigurationItem(service.findDesignConfigurationItemByLabel(label).getRevisionId());
    }
}
