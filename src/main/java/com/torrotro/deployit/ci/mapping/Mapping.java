package com.torrotro.deployit.ci.mapping;

import com.torrotro.deployit.BaseConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.reflect.ConfigurationItemReflectionUtils;

import java.io.Serializable;

/**
 * Base class for a mapping from a source to a target.
 */
public abstract class Mapping<S extends Serializable, T extends Serializable> extends BaseConfigurationItem {

    @ConfigurationItemProperty(required = true)
    private S source;

    @ConfigurationItemProperty(required = true)
    private T target;

    /**
     * Leaves the required source and target null until de-serialization fills them.
     */
    public Mapping() {
        // default constructor for de-serialization
    }

    public Mapping(S source, T target) {
        // The label is built from the arguments before the fields are set, so a null source or
        // target appears as "null"; later setSource or setTarget calls leave it unchanged.
        label = "Mapping from " + source + " to " + target;

        this.source = source;
        this.target = target;
    }

    public S getSource() {
        return source;
    }

    public void setSource(S source) {
        this.source = source;
    }

    public T getTarget() {
        return target;
    }

    public void setTarget(T target) {
        this.target = target;
    }

    public void postInit(Deployment deployment) {
        // this can be overridden by subclasses (to retrieve information from the deployment for example)
    }

    /**
     * mappings re-use source and target objects.
     * so in order to make sensible similarity checks we should
     * use  {@link ConfigurationItemReflectionUtils#isSimilar(Serializable, Serializable)}
     * on the properties here.
     */
    public boolean isSimilar(Mapping<S, T> that) {
        // Sources only need to be similar, because mappings re-use source objects, while targets
        // must be identical.
        final boolean sourcesAreSimilar = ConfigurationItemReflectionUtils.isSimilar(this.getSource(), that.getSource());
        final boolean targetsAreIdentical = ConfigurationItemReflectionUtils.isIdentical(this.getTarget(), that.getTarget());
        return sourcesAreSimilar && targetsAreIdentical;
    }

    public boolean isIdentical(Mapping<S, T> that) {
        final boolean sourcesAreIdentical = ConfigurationItemReflectionUtils.isIdentical(this.getSource(), that.getSource());
        // Also compares the mappings themselves, so their own properties count as well as source
        // and target.
        final boolean mappingsAreIdentical = ConfigurationItemReflectionUtils.isIdentical(this, that);
        final boolean targetsAreIdentical = ConfigurationItemReflectionUtils.isIdentical(this.getTarget(), that.getTarget());
        return sourcesAreIdentical && mappingsAreIdentical && targetsAreIdentical;
    }
}
