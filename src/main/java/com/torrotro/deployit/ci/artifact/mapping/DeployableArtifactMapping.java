package com.torrotro.deployit.ci.artifact.mapping;

import com.torrotro.deployit.ci.mapping.Mapping;

import java.io.Serializable;

/**
 * Base class of the mappings of an artifact to middleware.
 */
public abstract class DeployableArtifactMapping<S extends Serializable, T extends Serializable> extends Mapping<S, T> {

    public DeployableArtifactMapping() {
        // default constructor for de-serialization
    }

    public DeployableArtifactMapping(S source, T target) {
        super(source, target);
    }
}
