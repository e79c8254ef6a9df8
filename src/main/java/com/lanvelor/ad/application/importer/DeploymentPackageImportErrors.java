package com.lanvelor.ad.application.importer;

/**
 * Thrown when a deployment package cannot be imported; the message says why.
 */
public class DeploymentPackageImportErrors extends RuntimeException {

    public DeploymentPackageImportErrors(String message) {
        super(message);
    }
}
