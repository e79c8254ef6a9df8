package com.lanvelor.ad.application.importer;

import com.lanvelor.ad.repository.metadata.ConfigurationItemHandle;
import com.torrotro.deployit.hostsession.HostFile;

import java.io.IOException;
import java.util.Collection;

/**
 * An interface to a service that validates and imports deployment packages.
 * Looks at a file system directory and imports it as an application package into the repository.
 */
public interface DeploymentPackageImportService {

    /**
     * Imports the passed in directory as application package into the repository.
     *
     * @param deploymentPackageDir the localized directory to look at.
     * @return the label of the imported package
     */
    String validateAndImport(HostFile deploymentPackageDir) throws DeploymentPackageImportErrors;

    /**
     * Failures surface as DeploymentPackageImportErrors, whereas the overloads taking a file name
     * declare IOException.
     */
    String validateAndImport(HostFile smartFile, ConfigurationItemHandle owner) throws DeploymentPackageImportErrors;

    /**
     * Imports the passed in URL as application package into the repository.
     * 
     * @param fileName the Url to download
     *
     * @return the label of the imported package
     *
     * @throws java.io.IOException when a problem arises downloading the package from the passed in URL.
     */
    String validateAndImport(String fileName) throws IOException;

    /**
     * Imports the passed in URL as application package into the repository. Download happens based on the User credentials associated
     * 
     * @param urlAsString the Url to download
     * @param username the username associated with URL
     * @param password the password associated with URL
     *
     * @return the label of the imported package
     *
     * @throws java.io.IOException when a problem arises downloading the package from the passed in URL.
     */
    String validateAndImport(String urlAsString, String username, String password) throws IOException;

    String validateAndImport(final String fileName, final String username, final String password, final ConfigurationItemHandle repoId) throws IOException;

    Collection<DeploymentPackageLocation> getDeploymentPackageList(String smartFileId);

}
