/*
 * Declares a discoverable middleware CI for discovery tests. discover adds one ProbeStep to the
 * given change plan and executes the plan with the info map. The step stores the version text and
 * the names under the modules folder as context attributes, and discover builds a server only when
 * info holds a version. discoverChildrenInfo then turns each module name into a child ProbedServer
 * that points back at this one, and puts the list into info under found modules. ProbeConnection
 * counts, in a static field, connections created by steps and not yet released by
 * contextDestroyed.
 */
package com.torrotro.deployit.discovery;

import com.torrotro.deployit.ChangePlan;
import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;
import com.torrotro.deployit.Discoverable;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.StepExecutionContextListener;
import com.torrotro.deployit.ci.MiddlewareResource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * A CI type as a plug-in declares a discoverable one: a step of the discovery's change plan reads the
 * server's version and modules from its home folder on this machine. It is also a resource a package may hold.
 */
@ConfigurationItem(discoverable = true, description = "A server whose home folder tells its version and modules")
public class ProbedServer extends MiddlewareResource implements Discoverable<ProbedServer> {

    @ConfigurationItemProperty(identifying = true, description = "Name of the server")
    private String name;

    /**
     * Home is the only discovery parameter and must be given for discovery; every probe path is
     * built from it.
     */
    @ConfigurationItemProperty(required = true, discoveryParam = true, discoveryRequired = true, description = "Home folder")
    private String home;

    @ConfigurationItemProperty(description = "Version, from the file home/version")
    private String version;

    /**
     * Null for a top-level server; the modules built by discoverChildrenInfo point here at the
     * server that listed them.
     */
    @ConfigurationItemProperty(description = "The server of a module")
    private ProbedServer server;

    public void setHome(String home) {
        this.home = home;
    }

    public ProbedServer discover(Map<String, Object> info, ChangePlan changePlan) {
        changePlan.addSteps(Arrays.<Step> asList(new ProbeStep(home)));
        changePlan.execute(info);
        // A null version yields null as the discovery result; otherwise the name is the last
        // segment of home, e.g. /srv/app1 gives app1, and there is no parent.
        return info.get("version") == null ? null : probed(new File(home).getName(), home, info, null);
    }

    public void discoverChildrenInfo(Map<String, Object> info, ChangePlan changePlan) {
        List<ProbedServer> modules = new ArrayList<ProbedServer>();
        // Each name from the array the step stored becomes a module whose home sits under
        // home/modules, e.g. web in /srv/app1 gives /srv/app1/modules/web, and which shares the
        // server's version.
        for (String each : (String[]) info.get("modules")) {
            modules.add(probed(each, home + "/modules/" + each, info, this));
        }
        info.put("found modules", modules);
    }

    private static ProbedServer probed(String name, String home, Map<String, Object> info, ProbedServer server) {
        ProbedServer probed = new ProbedServer();
        probed.name = name;
        probed.home = home;
        probed.version = (String) info.get("version");
        probed.server = server;
        return probed;
    }

    /**
     * What a discovery step keeps open until its context ends: counts those not yet closed.
     */
    public static class ProbeConnection implements StepExecutionContextListener {
        /**
         * Static, so shared by all instances: it goes up by one per connection created and down by
         * one per contextDestroyed, and zero means every connection was released.
         */
        public static int open;

        ProbeConnection() {
            open++;
        }

        public void contextDestroyed() {
            open--;
        }
    }

    static class ProbeStep implements Step {
        private final String home;

        ProbeStep(String home) {
            this.home = home;
        }

        public String getDescription() {
            return "Probe " + home;
        }

        public boolean execute(StepExecutionContext ctx) {
            // Stored before any file is read, so a connection exists even when the read fails and
            // false is returned.
            ctx.setAttribute("probe connection", new ProbeConnection());
            try {
                // trim drops surrounding whitespace, such as a final line break in the version
                // file.
                ctx.setAttribute("version", FileUtils.readFileToString(new File(home, "version")).trim());
                ctx.setAttribute("modules", new File(home, "modules").list());
                return true;
            } catch (IOException exc) {
                ctx.logError("Cannot read " + home, exc);
                return false;
            }
        }
    }
}
