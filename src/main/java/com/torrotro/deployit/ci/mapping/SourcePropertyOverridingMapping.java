/*
 * Extends the source-to-target mapping with a list of key/value overrides for the source's
 * properties. The list starts empty, can be replaced whole or grown one pair at a time, and is
 * handed out directly rather than copied.
 */
package com.torrotro.deployit.ci.mapping;

import com.torrotro.deployit.ConfigurationItemProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class SourcePropertyOverridingMapping<S extends Serializable, T extends Serializable> extends Mapping<S, T> {

    @ConfigurationItemProperty(description = "Overrides for properties of the mapping's source. The key is the property name (consult the documentation or run 'describe' in the CLI), the value is the value to set. Only string, integer and enumerable properties can be overridden. Example: Key: redeliveryLimits, Value: 2")
    private List<KeyValuePair>  sourcePropertyOverrides = new ArrayList<KeyValuePair>();

    public SourcePropertyOverridingMapping() {
        super();
    }

    public SourcePropertyOverridingMapping(S source, T target) {
        super(source, target);
    }

    /**
     * Returns the stored list itself, so callers that edit it change this mapping's overrides; it
     * is null after setSourcePropertyOverrides(null).
     */
    public List<KeyValuePair> getSourcePropertyOverrides() {
        return sourcePropertyOverrides;
    }

    /**
     * Stores the given reference unchanged, including null, so later edits to the caller's list
     * show up here.
     */
    public void setSourcePropertyOverrides(List<KeyValuePair> sourcePropertyOverrides) {
        this.sourcePropertyOverrides = sourcePropertyOverrides;
    }

    public void addSourcePropertyOverride(KeyValuePair sourcePropertyOverride) {
        // Recreates the list when an earlier set left it null, so adding after
        // setSourcePropertyOverrides(null) still works.
        if (this.sourcePropertyOverrides == null) {
            this.sourcePropertyOverrides = new ArrayList<KeyValuePair>();
        }
        // Appends without looking for an existing pair with the same key, so two overrides of one
        // property can both end up in the list.
        this.sourcePropertyOverrides.add(sourcePropertyOverride);
    }
}
