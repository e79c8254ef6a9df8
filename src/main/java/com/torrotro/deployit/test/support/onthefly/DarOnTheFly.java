/*
 * Builds a deployment archive as a zip for tests, on top of the JAR builder. The constructor
 * writes package-level manifest attributes and sets up two folder collectors. Deployable
 * artifacts, nested WAR and EAR builds and SQL scripts become individual entries whose manifest
 * section records their type. Configuration files and static content are instead gathered per
 * folder. writeToTemporaryFile first turns each non-empty folder into a directory manifest section
 * plus its files, then writes the zip.
 */
package com.torrotro.deployit.test.support.onthefly;

import com.google.common.collect.Maps;
import com.lanvelor.ad.application.importer.ManifestBasedDeploymentPackageImportService;
import com.torrotro.deployit.ci.artifact.ConfigurationFiles;
import com.torrotro.deployit.ci.artifact.DeployableArtifact;
import com.torrotro.deployit.ci.artifact.Ear;
import com.torrotro.deployit.ci.artifact.Folder;
import com.torrotro.deployit.ci.artifact.NamedDeployableArtifact;
import com.torrotro.deployit.ci.artifact.SqlScript;
import com.torrotro.deployit.ci.artifact.StaticContent;
import com.torrotro.deployit.ci.artifact.War;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

/**
 * A builder for dynamically creating "on-the-fly" DARs ("Deployit ARchive") in a test scenario.
 */
@SuppressWarnings("unchecked")
public class DarOnTheFly extends JarOnTheFly {

    protected static final String DAR_EXTENSION = ".zip";
    private static final String PACKAGE_FORMAT_VERSION_ATTRIBUTE_NAME = "Deployit-Package-Format-Version";
    private static final String PACKAGE_FORMAT_VERSION_NUMBER = ManifestBasedDeploymentPackageImportService.PACKAGE_FORMAT_VERSION_NUMBER;
    private static final String APPLICATION_ATTRIBUTE_NAME = "Ci-Application";
    private static final String VERSION_ATTRIBUTE_NAME = "Ci-Version";
    private static final String TYPE_ATTRIBUTE_NAME = "Ci-Type";
    private static final String NAME_ATTRIBUTE_NAME = "Ci-Name";
    private static final String JEE_ARTIFACT_DIRECTORY_NAME = "enterprisearchive";
    private static final String CONFIGURATION_FILES_DIRECTORY_NAME = "appconfig";
    private static final String STATIC_CONTENT_DIRECTORY_NAME = "staticcontent";
    private static final String SQL_SCRIPT_DIRECTORY_NAME = "sql";

    /**
     * Keyed by directory name and filled by the constructor; folder contents reach the archive
     * only when it is written.
     */
    private final Map<String, FolderConfigurationItem> folders = Maps.newHashMapWithExpectedSize(2);

    public DarOnTheFly(String applicationName, String version) {
        // The archive name joins application and version with a hyphen, e.g. "shop" and "2.1" give
        // "shop-2.1", later used as the temporary file prefix.
        super(applicationName + '-' + version);
        //@formatter:off
        addManifestMainAttribute(PACKAGE_FORMAT_VERSION_ATTRIBUTE_NAME,
                PACKAGE_FORMAT_VERSION_NUMBER);
        addManifestMainAttribute(APPLICATION_ATTRIBUTE_NAME,
                applicationName);
        addManifestMainAttribute(VERSION_ATTRIBUTE_NAME,
                version);
        folders.put(CONFIGURATION_FILES_DIRECTORY_NAME,
                new FolderConfigurationItem(ConfigurationFiles.class, CONFIGURATION_FILES_DIRECTORY_NAME));
        folders.put(STATIC_CONTENT_DIRECTORY_NAME,
                new FolderConfigurationItem(StaticContent.class, STATIC_CONTENT_DIRECTORY_NAME));
        //@formatter:on
    }
    
    /**
     * Adds the resource as its own entry, with a manifest section carrying only the type
     * attribute, set to the simple class name of the given type.
     */
    public DarOnTheFly addDeployableArtifact(Class<? extends DeployableArtifact> configurationItemType,
            String filename, Resource resource) {
            addFile(filename, resource, makeAttributes(configurationItemType, null));
        return this;
    }

  
    private static Map<String, String> makeAttributes(Class<? extends DeployableArtifact> configurationItemType,
            String name) {
        //@formatter:off
        final boolean hasName = name != null;
        // Sized for the one or two attributes it will hold; a null name leaves out the name
        // attribute.
        final Map<String,String> attributes = Maps.newHashMapWithExpectedSize(hasName ? 2 : 1);
        attributes.put(TYPE_ATTRIBUTE_NAME,
                configurationItemType.getSimpleName());
        if (hasName) {
            attributes.put(NAME_ATTRIBUTE_NAME,
                    name);
        }
        //@formatter:on
        return attributes;
    }

    /**
     * Same as addDeployableArtifact, except that the manifest section also records the given name.
     */
    public DarOnTheFly addNamedDeployableArtifact (String name, Class<? extends NamedDeployableArtifact> configurationItemType,
        String filename, Resource resource) {
    	addFile(filename, resource, makeAttributes(configurationItemType, name));
        return this;
    }
    
    public DarOnTheFly addWarOnTheFly(WarOnTheFly war) throws IOException {
        return addJeeArtifactOnTheFly(War.class,  war,  ".war");
    }
    
    public DarOnTheFly addEarOnTheFly(EarOnTheFly ear) throws IOException {
      return addJeeArtifactOnTheFly(Ear.class,  ear,  ".ear");
    }
    
    private DarOnTheFly addJeeArtifactOnTheFly (Class<? extends NamedDeployableArtifact> configurationItemType,
        JarOnTheFly artifact, String artifactExtension) throws IOException {
      // Example: a WAR builder named "web" becomes entry enterprisearchive/web.war with name
      // attribute "web".
      final String artifactFilename = artifact.getName() + artifactExtension;
      
      // The nested builder is written to its own temporary file now, so later changes to that
      // builder do not reach this archive.
      addNamedDeployableArtifact (/*name:*/artifact.getName(), configurationItemType,
          /*filename:*/JEE_ARTIFACT_DIRECTORY_NAME+'/'+artifactFilename,
          /*resource:*/new FileSystemResource(artifact.writeToTemporaryFile()));
      return this;
    }

    /**
     * Collected in the folder and only added when the archive is written; a repeated filename
     * replaces the earlier resource.
     */
    public DarOnTheFly addConfigurationFile(String filename, Resource resource) {
        //@formatter:off
        folders.get(CONFIGURATION_FILES_DIRECTORY_NAME).addEntry(
                filename,
                resource);
        //@formatter:on
        return this;
    }

    public DarOnTheFly addStaticContent(String filename, Resource resource) {
        //@formatter:off
        folders.get(STATIC_CONTENT_DIRECTORY_NAME).addEntry(
                filename,
                resource);
        //@formatter:on
        return this;
    }

    @Override
    public File writeToTemporaryFile()
            throws IOException {
        // Folder entries live outside the parent's file map until this point; a second call
        // re-adds the same keys, replacing them rather than duplicating.
        addFolders();
        // Same writing path as the parent, but with the zip extension instead of the jar one.
        return writeToTemporaryFile(name, DAR_EXTENSION);
    }

    private void addFolders() {
        for (FolderConfigurationItem folder : folders.values()) {
            // Empty folders get neither a manifest section nor any entries.
            if (!folder.isEmpty()) {
                folder.addToDar();
            }
        }
    }

    /**
     * An inner class, so it can reach the enclosing builder's addFile and manifest methods.
     */
    private class FolderConfigurationItem {
        private final Class<? extends Folder> type;
        private final String dirname;
        private final Map<String, Resource> entries = Maps.newHashMap();

        private FolderConfigurationItem(Class<? extends Folder> type, String dirname) {
            this.type = type;
            this.dirname = dirname;
        }
        
        private void addEntry(String filename, Resource resource) {
            entries.put(filename, resource);
        }

        private boolean isEmpty() {
            return entries.isEmpty();
        }

        /**
         * The manifest section is keyed by the bare directory name, while each file goes in as
         * dirname/filename with no section of its own.
         */
        private void addToDar() {
            //@formatter:off
            addManifestDirectoryAttributes(
                    dirname,
                    makeAttributes(type, null));
            //@formatter:on
            for (Map.Entry<String, Resource> entry : entries.entrySet()) {
                //@formatter:off
                addFile(
                        dirname + '/' + entry.getKey(),
                        entry.getValue());
                //@formatter:on
            }
        }
    }

    /**
     * SQL scripts are plain deployable artifacts under the sql directory, e.g. create.sql becomes
     * sql/create.sql.
     */
    public DarOnTheFly addSqlScript(String sqlScriptname, Resource sqlScript) {            
      return addDeployableArtifact(SqlScript.class, SQL_SCRIPT_DIRECTORY_NAME + '/' + sqlScriptname, sqlScript);
    }




}
