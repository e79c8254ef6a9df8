package com.torrotro.deployit.mapper;

import static org.junit.Assert.assertEquals;

import com.lanvelor.ad.plugin.PluginLoader;
import com.lanvelor.ad.repository.ConfigurationItemTypeDescriptorRepository;
import com.torrotro.deployit.Change;
import com.torrotro.deployit.ChangePlan;
import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.DeploymentPackage;
import com.torrotro.deployit.ci.Environment;
import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.ci.artifact.DeployableArtifact;
import com.torrotro.deployit.ci.artifact.Ear;
import com.torrotro.deployit.ci.mapping.KeyValuePair;
import com.torrotro.deployit.ci.mapping.Mapping;
import com.torrotro.deployit.ci.mapping.SourcePropertyOverridingMapping;
import com.torrotro.deployit.test.support.stubs.StubMapper;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class MapperTest {

    /**
     * A mapping type as a plug-in would declare it.
     */
    @SuppressWarnings("serial")
    @ConfigurationItem
    public static class EarToHostMapping extends SourcePropertyOverridingMapping<Ear, Host> {
        public EarToHostMapping() {
        }

        public EarToHostMapping(Ear source, Host target) {
            super(source, target);
        }
    }

    @Test
    public void findsAddedModifiedAndDeletedMappingsAndAppliesOverrides() throws Exception {
        new PluginLoader(new ConfigurationItemTypeDescriptorRepository(), new File("target/no-plugins"));
        Host host = new Host();
        host.setLabel("web-1");
        Ear petclinic1 = ear("petclinic", "1.0", "version 1");
        Ear petclinic2 = ear("petclinic", "2.0", "version 2");
        Ear admin = ear("admin", "1.0", "admin");
        Ear shop = ear("shop", "2.0", "shop");

        EarToHostMapping shopMapping = new EarToHostMapping(shop, host);
        String overriddenLocation = ear("shop", "2.0", "shop for the mapping").getLocation();
        shopMapping.addSourcePropertyOverride(new KeyValuePair("location", overriddenLocation));
        final Deployment oldDeployment = deployment(host, new EarToHostMapping(petclinic1, host), new EarToHostMapping(admin, host));
        final Deployment newDeployment = deployment(host, new EarToHostMapping(petclinic2, host), shopMapping);

        StubMapper<Ear, EarToHostMapping, Host> mapper = new StubMapper<Ear, EarToHostMapping, Host>(new DeploymentChange(oldDeployment, newDeployment)) {
        };

        assertEquals(1, mapper.getAddedMappings().size());
        assertEquals(overriddenLocation, ((Ear) mapper.getAddedMappings().get(0).getSource()).getLocation());
        assertEquals("shop", ((Ear) mapper.getAddedMappings().get(0).getSource()).getName());
        assertEquals(1, mapper.getModifiedMappings().size());
        assertEquals(petclinic1, mapper.getModifiedMappings().get(0).getFirst().getSource());
        assertEquals(petclinic2, mapper.getModifiedMappings().get(0).getSecond().getSource());
        assertEquals(1, mapper.getDeletedMappings().size());
        assertEquals(admin, mapper.getDeletedMappings().get(0).getSource());
        assertEquals(new HashSet<Host>(Arrays.asList(host)), mapper.getAffectedTargets());
    }

    private static Ear ear(String name, String version, String content) throws Exception {
        File file = File.createTempFile(name, ".ear");
        file.deleteOnExit();
        FileUtils.writeStringToFile(file, content);
        Ear ear = new Ear();
        ear.setLabel("app/" + version + "/" + name);
        ear.setName(name);
        ear.setLocation(file.getPath());
        return ear;
    }

    @SuppressWarnings("rawtypes")
    private static Deployment deployment(Host host, Mapping... mappings) {
        DeploymentPackage pkg = new DeploymentPackage();
        pkg.setDeployableArtifacts(new HashSet<DeployableArtifact>());
        for (Mapping each : mappings) {
            pkg.getDeployableArtifacts().add((DeployableArtifact) each.getSource());
        }
        Environment environment = new Environment();
        environment.setMembers(new HashSet<Serializable>(Arrays.asList(host)));
        Deployment deployment = new Deployment();
        deployment.setSource(pkg);
        deployment.setTarget(environment);
        deployment.setMappings(new HashSet<Mapping>(Arrays.asList(mappings)));
        return deployment;
    }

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
