/*
 * A configuration item type for one version of an application, holding the version string, the
 * application and two member sets: deployable artifacts and middleware resources. getMembersOfType
 * merges both sets and filters them by runtime type, so callers can ask for one kind of member
 * without knowing which set holds it. The version and application are marked required, while
 * either set may be left null.
 */
package com.torrotro.deployit.ci;

import com.torrotro.deployit.BaseConfigurationItem;
import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;
import com.torrotro.deployit.ci.artifact.DeployableArtifact;

import java.util.HashSet;
import java.util.Set;

/**
 * A version of an application: its artifacts and middleware resources.
 */
@ConfigurationItem(description = "A version of an application, with its artifacts and resources")
public class DeploymentPackage extends BaseConfigurationItem {

    @ConfigurationItemProperty(required = true, description = "The version of the application")
    private String version;

    @ConfigurationItemProperty(required = true, description = "The application this package is a version of")
    private Application application;

    @ConfigurationItemProperty(description = "The artifacts of the package")
    private Set<DeployableArtifact> deployableArtifacts;

    @ConfigurationItemProperty(description = "The middleware resources of the package")
    private Set<MiddlewareResource> middlewareResources;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public Set<DeployableArtifact> getDeployableArtifacts() {
        return deployableArtifacts;
    }

    public void setDeployableArtifacts(Set<DeployableArtifact> deployableArtifacts) {
        this.deployableArtifacts = deployableArtifacts;
    }

    public Set<MiddlewareResource> getMiddlewareResources() {
        return middlewareResources;
    }

    public void setMiddlewareResources(Set<MiddlewareResource> middlewareResources) {
        this.middlewareResources = middlewareResources;
    }

    /**
     * @return the artifacts and resources that are of the given type
     */
    @SuppressWarnings("unchecked")
    public <T> Set<T> getMembersOfType(Class<T> type) {
        // Both sets are merged into one HashSet first, so a member present in both sets is kept
        // only once.
        Set<Object> members = new HashSet<Object>();
        // A null set is skipped, so a package with no artifacts or resources yields an empty set
        // instead of failing.
        if (getDeployableArtifacts() != null) {
            members.addAll(getDeployableArtifacts());
        }
        if (getMiddlewareResources() != null) {
            members.addAll(getMiddlewareResources());
        }
        Set<T> result = new HashSet<T>();
        for (Object member : members) {
            // isInstance also matches subclasses and is false for null. For example, asking for
            // Object.class returns every member, while a type that no member has returns an empty
            // set.
            if (type.isInstance(member)) {
                result.add((T) member);
            }
        }
        return result;
    }
}
