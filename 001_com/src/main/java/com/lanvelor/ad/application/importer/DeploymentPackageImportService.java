package com.lanvelor.ad.application.importer;

import com.torrotro.deployit.hostsession.HostFile;

import java.io.IOException;
import java.util.Collection;

/**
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
     * Imports the passed in URL as application package into the repository.
     * 
     * @param urlAsString the Url to download
     *
     * @return the label of the imported package
     *
     * @throws java.io.IOException when a problem arises downloading the package from the passed in URL.
     */
    String validateAndImport(String urlAsString) throws IOException;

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
    
    Collection<DeploymentPackageLocation> getDeploymentPackageList(String location);
    
    
}
