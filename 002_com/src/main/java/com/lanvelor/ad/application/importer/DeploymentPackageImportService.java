package com.lanvelor.ad.application.importer;

import com.lanvelor.ad.repository.metadata.ConfigurationItemHandle;
import com.torrotro.deployit.hostsession.HostFile;

import java.io.IOException;
import java.util.Collection;

/**
 * An interface to a service that validates and imports deployment packages.
 */
public interface DeploymentPackageImportService {

    /**
     * Failures surface as DeploymentPackageImportErrors, whereas the overloads taking a file name
     * declare IOException.
     */
    String validateAndImport(HostFile smartFile, ConfigurationItemHandle owner) throws DeploymentPackageImportErrors;


    String validateAndImport(String fileName) throws IOException;


    String validateAndImport(final String fileName, final String username, final String password, final ConfigurationItemHandle repoId) throws IOException;

    Collection<DeploymentPackageLocation> getDeploymentPackageList(String smartFileId);

}
