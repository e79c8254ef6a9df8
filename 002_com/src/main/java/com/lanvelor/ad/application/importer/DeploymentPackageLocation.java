package com.lanvelor.ad.application.importer;

import java.io.File;
import java.io.Serializable;

/**
 * An importable deployment package: the directory of one version of an application.
 */
@SuppressWarnings("serial")
public class DeploymentPackageLocation implements Serializable {

    private final String application;

    private final String version;

    private final String path;

    public DeploymentPackageLocation(File deploymentPackageDir) {
        this.application = deploymentPackageDir.getParentFile().getName();
        this.version = deploymentPackageDir.getName();
        this.path = deploymentPackageDir.getPath();
    }

    public String getApplication() {
        return application;
    }

    public String getVersion() {
        return version;
    }

    public String getPath() {
        return path;
    }
}
