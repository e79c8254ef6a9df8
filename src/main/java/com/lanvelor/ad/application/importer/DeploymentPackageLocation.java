package com.lanvelor.ad.application.importer;

import java.io.File;
import java.io.Serializable;

/**
 * An importable deployment package: the directory of one version of an application.
 */
public class DeploymentPackageLocation implements Serializable {

    private String application;

    private String version;

    /**
     * For Hessian, which creates the object through this constructor and then sets its fields.
     */
    private DeploymentPackageLocation() {
    }

    public DeploymentPackageLocation(File deploymentPackageDir) {
        this.application = deploymentPackageDir.getParentFile().getName();
        this.version = deploymentPackageDir.getName();
    }

    public String getApplication() {
        return application;
    }

    public String getVersion() {
        return version;
    }
}
