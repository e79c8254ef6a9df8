/*
 * Tests the mapper layer on hand-built deployments. StubMapper must sort the mappings of an old
 * and a new deployment into added, modified and deleted ones and apply source property overrides.
 * The configuration file, library and SQL script mappers must turn such a change into steps with
 * fixed descriptions. ear, folder and deployment build the CIs over temporary files, and
 * DeploymentChange wraps an old and a new deployment as a modification with no change plan. Each
 * test first creates a PluginLoader over target/no-plugins before any CI is used.
 */
package com.torrotro.deployit.mapper;

import static org.junit.Assert.assertEquals;

import com.lanvelor.ad.plugin.PluginLoader;
import com.lanvelor.ad.repository.ConfigurationItemTypeDescriptorRepository;
import com.torrotro.deployit.Change;
import com.torrotro.deployit.ChangePlan;
import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Database;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.DeploymentPackage;
import com.torrotro.deployit.ci.Environment;
import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.ci.artifact.DeployableArtifact;
import com.torrotro.deployit.ci.artifact.ConfigurationFiles;
import com.torrotro.deployit.ci.artifact.Ear;
import com.torrotro.deployit.ci.artifact.Folder;
import com.torrotro.deployit.ci.artifact.Libraries;
import com.torrotro.deployit.ci.artifact.SqlScript;
import com.torrotro.deployit.ci.artifact.mapping.ConfigurationFilesMapping;
import com.torrotro.deployit.ci.artifact.mapping.LibrariesMapping;
import com.torrotro.deployit.ci.artifact.mapping.SqlMapping;
import com.torrotro.deployit.ci.mapping.KeyValuePair;
import com.torrotro.deployit.ci.mapping.Mapping;
import com.torrotro.deployit.ci.mapping.SourcePropertyOverridingMapping;
import com.torrotro.deployit.mapper.artifact.ConfigurationFilesToHostMapper;
import com.torrotro.deployit.mapper.artifact.LibrariesToHostMapper;
import com.torrotro.deployit.mapper.artifact.SqlScriptToDatabaseMapper;
import com.torrotro.deployit.test.support.stubs.StubMapper;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class MapperTest {

    /**
     * A mapping type as a plug-in would declare it.
     */
    @ConfigurationItem
    public static class EarToHostMapping extends SourcePropertyOverridingMapping<Ear, Host> {
        /**
         * The no-argument constructor lets the type be created empty; the tests themselves use
         * only the two-argument one.
         */
        public EarToHostMapping() {
        }

        /**
         * Source and target are passed on unchanged to SourcePropertyOverridingMapping.
         */
        public EarToHostMapping(Ear source, Host target) {
            super(source, target);
        }
    }

    @Test
    public void findsAddedModifiedAndDeletedMappingsAndAppliesOverrides() throws Exception {
        // Only the constructor's work is needed; the loader itself is not kept.
        new PluginLoader(new ConfigurationItemTypeDescriptorRepository(), new File("target/no-plugins"));
        Host host = new Host();
        host.setLabel("web-1");
        // The two petclinic EARs share a name but differ in version and content, so across the
        // deployments they form one modified pair, while admin is only in the old deployment and
        // shop only in the new.
        Ear petclinic1 = ear("petclinic", "1.0", "version 1");
        Ear petclinic2 = ear("petclinic", "2.0", "version 2");
        Ear admin = ear("admin", "1.0", "admin");
        Ear shop = ear("shop", "2.0", "shop");

        EarToHostMapping shopMapping = new EarToHostMapping(shop, host);
        // A separate temporary EAR provides the overriding path, and the override's key, location,
        // names the source property it replaces.
        String overriddenLocation = ear("shop", "2.0", "shop for the mapping").getLocation();
        KeyValuePair override = new KeyValuePair();
        override.setKey("location");
        override.setValue(overriddenLocation);
        shopMapping.addSourcePropertyOverride(override);
        final Deployment oldDeployment = deployment(host, new EarToHostMapping(petclinic1, host), new EarToHostMapping(admin, host));
        final Deployment newDeployment = deployment(host, new EarToHostMapping(petclinic2, host), shopMapping);

        // The empty braces make an anonymous subclass, whose class file records the three type
        // arguments given to StubMapper.
        StubMapper<Ear, EarToHostMapping, Host> mapper = new StubMapper<Ear, EarToHostMapping, Host>(new DeploymentChange(oldDeployment, newDeployment)) {
        };

        assertEquals(1, mapper.getAddedMappings().size());
        // The added mapping's source carries the overridden location while its name stays shop, so
        // only the overridden property changed.
        assertEquals(overriddenLocation, ((Ear) mapper.getAddedMappings().get(0).getSource()).getLocation());
        assertEquals("shop", ((Ear) mapper.getAddedMappings().get(0).getSource()).getName());
        assertEquals(1, mapper.getModifiedMappings().size());
        // getFirst holds the source of the old revision and getSecond the source of the new one.
        assertEquals(petclinic1, mapper.getModifiedMappings().get(0).getFirst().getSource());
        assertEquals(petclinic2, mapper.getModifiedMappings().get(0).getSecond().getSource());
        assertEquals(1, mapper.getDeletedMappings().size());
        assertEquals(admin, mapper.getDeletedMappings().get(0).getSource());
        // Every mapping targets the same host, so it is the only affected target.
        assertEquals(new HashSet<Host>(Arrays.asList(host)), mapper.getAffectedTargets());
    }

    @Test
    public void artifactMappersTurnADeploymentChangeIntoSteps() throws Exception {
        new PluginLoader(new ConfigurationItemTypeDescriptorRepository(), new File("target/no-plugins"));
        Host host = new Host();
        host.setLabel("web-1");
        Database database = new Database();
        database.setLabel("db-1");
        // Two configuration files and one library jar on disk let the expected steps be counted:
        // one per configuration file and one for the whole library folder.
        ConfigurationFiles configuration = folder(new ConfigurationFiles(), "conf", "a.properties", "b.properties");
        Libraries libraries = folder(new Libraries(), "lib", "c.jar");
        SqlScript script = new SqlScript();
        script.setLabel("app/1.0/create.sql");
        ConfigurationFilesMapping sharedConfiguration = new ConfigurationFilesMapping();
        sharedConfiguration.setSource(configuration);
        sharedConfiguration.setTarget(host);
        sharedConfiguration.setTargetDirectory("/etc/app");
        // The configuration mapping is shared and the library mapping is not; the expected steps
        // below delete the configuration files one by one and the library folder as a whole.
        sharedConfiguration.setShared(true);
        LibrariesMapping ownLibraries = new LibrariesMapping();
        ownLibraries.setSource(libraries);
        ownLibraries.setTarget(host);
        ownLibraries.setTargetDirectory("/opt/app/lib");
        Deployment oldDeployment = deployment(host, sharedConfiguration, ownLibraries);
        // The new deployment keeps only the SQL mapping, so the old configuration and library
        // mappings become deletions and the script becomes an addition.
        Deployment newDeployment = deployment(host, new SqlMapping(script, database));
        // deployment() puts only the host into the environment, so the database is added by hand.
        newDeployment.getTarget().getMembers().add(database);

        List<Step> steps = new ArrayList<Step>();
        DeploymentChange change = new DeploymentChange(oldDeployment, newDeployment);
        new ConfigurationFilesToHostMapper(change).generateDeletionSteps(steps);
        new LibrariesToHostMapper(change).generateDeletionSteps(steps);
        new SqlScriptToDatabaseMapper(change).generateAdditionSteps(steps);
        // Descriptions go into a set, so the order in which the three mappers emitted their steps
        // does not matter.
        Set<String> descriptions = new HashSet<String>();
        for (Step each : steps) {
            descriptions.add(each.getDescription());
        }
        assertEquals(new HashSet<String>(Arrays.asList("Delete /etc/app/a.properties on web-1", "Delete /etc/app/b.properties on web-1",
                "Delete /opt/app/lib on web-1", "Run SQL script app/1.0/create.sql on db-1")), descriptions);
    }

    private static <F extends Folder> F folder(F folder, String name, String... files) throws Exception {
        // createTempFile reserves a unique name; deleting the file frees that name, and writing
        // the first file below creates the folder, because FileUtils creates missing parent
        // folders.
        File dir = File.createTempFile(name, "");
        dir.delete();
        // deleteOnExit runs in reverse order of registration, so the files registered after the
        // folder are removed before it.
        dir.deleteOnExit();
        for (String each : files) {
            // Each file holds its own name as content, e.g. a.properties contains the text
            // a.properties.
            FileUtils.writeStringToFile(new File(dir, each), each);
            new File(dir, each).deleteOnExit();
        }
        // The label follows app/1.0/<name>, e.g. conf gives app/1.0/conf.
        folder.setLabel("app/1.0/" + name);
        folder.setName(name);
        folder.setLocation(dir.getPath());
        return folder;
    }

    private static Ear ear(String name, String version, String content) throws Exception {
        File file = File.createTempFile(name, ".ear");
        file.deleteOnExit();
        FileUtils.writeStringToFile(file, content);
        Ear ear = new Ear();
        // Labels look like app/<version>/<name>, e.g. petclinic 2.0 gives app/2.0/petclinic; the
        // written content makes the files of different versions differ.
        ear.setLabel("app/" + version + "/" + name);
        ear.setName(name);
        ear.setLocation(file.getPath());
        return ear;
    }

    @SuppressWarnings("rawtypes")
    private static Deployment deployment(Host host, Mapping... mappings) {
        // The package gets each mapping's source as a deployable artifact; a source of any other
        // type makes the cast fail.
        DeploymentPackage pkg = new DeploymentPackage();
        pkg.setDeployableArtifacts(new HashSet<DeployableArtifact>());
        for (Mapping each : mappings) {
            pkg.getDeployableArtifacts().add((DeployableArtifact) each.getSource());
        }
        Environment environment = new Environment();
        // The environment holds only the host, so any other member must be added by the caller.
        environment.setMembers(new HashSet<Serializable>(Arrays.asList(host)));
        Deployment deployment = new Deployment();
        deployment.setSource(pkg);
        deployment.setTarget(environment);
        // The mappings go into a HashSet, so the order they were given in is not kept.
        deployment.setMappings(new HashSet<Mapping>(Arrays.asList(mappings)));
        return deployment;
    }

    /**
     * Wraps two revisions as a fixed modification; getChangePlan always returns null.
     */
    private static class DeploymentChange implements Change<Deployment> {
        private final Deployment oldRevision;
        private final Deployment newRevision;

        DeploymentChange(Deployment oldRevision, Deployment newRevision) {
            this.oldRevision = oldRevision;
            this.newRevision = newRevision;
        }

        public boolean isAddition() {
            return false;
        }

        public boolean isModification() {
            return true;
        }

        public boolean isDeletion() {
            return false;
        }

        public String getConfigurationItemType() {
            return Deployment.class.getName();
        }

        public Class<Deployment> getConfigurationItemClass() {
            return Deployment.class;
        }

        public ChangePlan getChangePlan() {
            return null;
        }

        public Deployment getOldRevision() {
            return oldRevision;
        }

        public Deployment getNewRevision() {
            return newRevision;
        }
    }
}
