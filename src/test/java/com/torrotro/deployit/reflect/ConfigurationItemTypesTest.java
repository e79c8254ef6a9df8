/*
 * Checks the type descriptors that PluginLoader puts into one shared repository. Every listed
 * built-in CI and mapping type must be described, with property names and kinds in a fixed order,
 * mapping source and target types, password flags, and a descriptor that still creates instances
 * after Java serialization. It also round-trips a host, a configuration files mapping and a
 * permission scheme through the string form of PropertyListConverter. The check covers passwords,
 * numbers, enums, booleans, key value lists, string sets and access entries. The repository is
 * filled once, in loadTypes, before any test runs.
 */
package com.torrotro.deployit.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanvelor.ad.conversion.PropertyListConverter;
import com.lanvelor.ad.plugin.PluginLoader;
import com.lanvelor.ad.repository.ConfigurationItemTypeDescriptorRepository;
import com.torrotro.deployit.ci.Application;
import com.torrotro.deployit.ci.Database;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.DeploymentPackage;
import com.torrotro.deployit.ci.Environment;
import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.ci.HttpdServer;
import com.torrotro.deployit.ci.OperatingSystemFamily;
import com.torrotro.deployit.ci.artifact.ConfigurationFiles;
import com.torrotro.deployit.ci.artifact.Ear;
import com.torrotro.deployit.ci.artifact.EjbJar;
import com.torrotro.deployit.ci.artifact.Libraries;
import com.torrotro.deployit.ci.artifact.SqlScript;
import com.torrotro.deployit.ci.artifact.StaticContent;
import com.torrotro.deployit.ci.artifact.War;
import com.torrotro.deployit.ci.artifact.mapping.ConfigurationFilesMapping;
import com.torrotro.deployit.ci.artifact.mapping.LibrariesMapping;
import com.torrotro.deployit.ci.artifact.mapping.SqlMapping;
import com.torrotro.deployit.ci.artifact.mapping.StaticContentMapping;
import com.torrotro.deployit.ci.mapping.KeyValuePair;
import com.torrotro.deployit.ci.security.AccessControlEntry;
import com.torrotro.deployit.ci.security.PermissionScheme;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.commons.lang.SerializationUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigurationItemTypesTest {

    /**
     * Static, so the descriptors loaded once in loadTypes serve every test.
     */
    private static final ConfigurationItemTypeDescriptorRepository repository = new ConfigurationItemTypeDescriptorRepository();

    @BeforeClass
    public static void loadTypes() throws Exception {
        // Only the constructor's effect on repository is kept; the loader itself is dropped.
        new PluginLoader(repository, new File("target/no-plugins"));
    }

    @Test
    public void everyConcreteTypeIsDescribed() {
        for (Class<?> type : Arrays.asList(Application.class, Database.class, Deployment.class, DeploymentPackage.class, Environment.class,
                Host.class, HttpdServer.class, ConfigurationFiles.class, StaticContent.class, Libraries.class, Ear.class, War.class, EjbJar.class,
                SqlScript.class, ConfigurationFilesMapping.class, LibrariesMapping.class, SqlMapping.class, StaticContentMapping.class,
                PermissionScheme.class)) {
            // The class name is the failure message, so a missing descriptor names its type.
            assertNotNull(type.getName(), repository.getDescriptor(type));
        }
        // The expected strings fix both the property names and the order in which the descriptor
        // lists them.
        assertProperties(Deployment.class, "source:CI target:CI mappings:SET_OF_CIS vhostDefinition:STRING");
        assertProperties(DeploymentPackage.class, "version:STRING application:CI deployableArtifacts:SET_OF_CIS middlewareResources:SET_OF_CIS");
        assertProperties(Environment.class, "members:SET_OF_CIS");
        assertProperties(Host.class, "address:STRING port:INTEGER username:STRING password:STRING operatingSystemFamily:ENUM accessMethod:ENUM");
        assertProperties(ConfigurationFilesMapping.class, "source:CI target:CI targetDirectory:STRING shared:BOOLEAN keyValuePairs:LIST_OF_OBJECTS");
        assertProperties(PermissionScheme.class, "allowedCiTypes:SET_OF_STRINGS accessControlEntries:LIST_OF_OBJECTS");
        assertProperties(Ear.class, "location:STRING name:STRING");

        ConfigurationItemDescriptor mapping = repository.getDescriptor(SqlMapping.class);
        // Source and target types are held as class names, not as Class objects.
        assertEquals(SqlScript.class.getName(), mapping.getMappingSourceType());
        assertEquals(Database.class.getName(), mapping.getMappingTargetType());
        assertTrue(repository.getDescriptor(Host.class).getPropertyDescriptor("password").isPassword());
        // The descriptor is cloned through Java serialization and must still create a Host
        // afterwards.
        assertTrue(((ConfigurationItemDescriptor) SerializationUtils.clone(repository.getDescriptor(Host.class))).newInstance() instanceof Host);
    }

    private void assertProperties(Class<?> type, String expected) {
        // Builds name:TYPE pairs with single spaces between them, e.g. Ear yields location:STRING
        // name:STRING; the length check keeps a space off the front.
        StringBuilder actual = new StringBuilder();
        for (ConfigurationItemPropertyDescriptor each : repository.getDescriptor(type).getPropertyDescriptors()) {
            actual.append(actual.length() == 0 ? "" : " ").append(each.getName()).append(':').append(each.getType());
        }
        assertEquals(expected, actual.toString());
    }

    @Test
    public void everyKindOfPropertySurvivesTheStringForm() throws Exception {
        Host host = new Host();
        host.setAddress("db.example");
        host.setPort(2222);
        // The password holds a space and an equals sign, characters that the string form must
        // carry through.
        host.setPassword("s3cret p=w");
        host.setOperatingSystemFamily(OperatingSystemFamily.WINDOWS);
        String serialized = PropertyListConverter.convertObjectToString(host);
        // The serialized text must not contain the plain password, yet the password comes back
        // equal below.
        assertFalse(serialized, serialized.contains("s3cret"));
        Host hostBack = (Host) PropertyListConverter.convertStringToObject(serialized, repository.getDescriptor(Host.class));
        assertEquals("db.example", hostBack.getAddress());
        assertEquals(2222, hostBack.getPort());
        assertEquals("s3cret p=w", hostBack.getPassword());
        assertEquals(OperatingSystemFamily.WINDOWS, hostBack.getOperatingSystemFamily());

        ConfigurationFilesMapping mapping = new ConfigurationFilesMapping();
        // A target directory with a space and a pair whose value, a b, also holds a space.
        mapping.setTargetDirectory("/opt/app conf");
        mapping.setShared(true);
        KeyValuePair url = new KeyValuePair();
        url.setKey("db.url");
        url.setValue("jdbc:x");
        KeyValuePair name = new KeyValuePair();
        name.setKey("name");
        name.setValue("a b");
        mapping.setKeyValuePairs(Arrays.asList(url, name));
        ConfigurationFilesMapping mappingBack = (ConfigurationFilesMapping) PropertyListConverter.convertStringToObject(
                PropertyListConverter.convertObjectToString(mapping), repository.getDescriptor(ConfigurationFilesMapping.class));
        assertEquals("/opt/app conf", mappingBack.getTargetDirectory());
        assertTrue(mappingBack.isShared());
        // A TreeMap sorts the keys, so the printed form does not depend on the order that toMap
        // returns.
        assertEquals("{db.url=jdbc:x, name=a b}", new java.util.TreeMap<String, String>(KeyValuePair.toMap(mappingBack.getKeyValuePairs())).toString());

        PermissionScheme scheme = new PermissionScheme();
        scheme.setAllowedCiTypes(new HashSet<String>(Arrays.asList("Host", "Database")));
        AccessControlEntry entry = AccessControlEntry.getNoPermissions("ops");
        entry.setCanModify(true);
        scheme.setAccessControlEntries(Arrays.asList(entry));
        PermissionScheme schemeBack = (PermissionScheme) PropertyListConverter.convertStringToObject(
                PropertyListConverter.convertObjectToString(scheme), repository.getDescriptor(PermissionScheme.class));
        // Sets compare by content, so the order in the string form does not matter for the allowed
        // types.
        assertEquals(scheme.getAllowedCiTypes(), schemeBack.getAllowedCiTypes());
        // Access entries are compared through toString, so the round trip must keep everything
        // that toString prints.
        assertEquals(entry.toString(), schemeBack.getAccessControlEntries().get(0).toString());
    }
}
