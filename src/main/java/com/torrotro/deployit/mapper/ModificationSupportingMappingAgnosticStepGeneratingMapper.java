/*
 * Adapts the modification-supporting mapper for subclasses that need only sources and targets.
 * Each final override drops the mapping object and forwards to an abstract overload that takes
 * just the source and target. The single-argument constructor relies on the parent's, which
 * enables default mappings.
 */
package com.torrotro.deployit.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.mapping.Mapping;

import java.io.Serializable;
import java.util.List;

public abstract class ModificationSupportingMappingAgnosticStepGeneratingMapper<S extends Serializable, M extends Mapping<? super S, ? super T>, T extends Serializable> extends ModificationSupportingStepGeneratingMapper<S, M, T> {

    public ModificationSupportingMappingAgnosticStepGeneratingMapper(Change<Deployment> change, boolean generateDefaultMappings) {
        super(change, generateDefaultMappings);
    }

    public ModificationSupportingMappingAgnosticStepGeneratingMapper(Change<Deployment> change) {
        super(change);
    }
    
    /**
     * Only added mappings reach this method, through generateAdditionSteps. The parent makes the
     * addition and deletion hooks for modified mappings no-ops and routes those mappings through
     * generateModificationSteps instead.
     */
    @Override
    final protected void generateAdditionStepsForAddedMapping(S newMappingSource, M newMapping, T newMappingTarget, List<Step> steps) {
        generateAdditionStepsForAddedMapping(newMappingSource, newMappingTarget, steps);
    }

    protected abstract void generateAdditionStepsForAddedMapping(S source, T target, List<Step> steps);
    
    @Override
    final protected void generateModificationStepsForModifiedMapping(S oldSource, M oldVersionOfModifiedMapping, T oldTarget, S newSource, M newVersionOfModifiedMapping, T newTarget, List<Step> steps) {
        generateModificationStepsForModifiedMapping(oldSource, oldTarget, newSource, newTarget, steps);
    }

    /**
     * Called once per modified pair from generateModificationSteps, with the old and new source
     * and target taken from each version of the mapping.
     */
    protected abstract void generateModificationStepsForModifiedMapping(S oldSource, T oldTarget, S newSource, T newTarget, List<Step> steps);

    @Override
    final protected void generateDeletionStepsForDeletedMapping(S oldSource, M oldMapping, T oldTarget, List<Step> steps) {
        generateDeletionStepsForDeletedMapping(oldSource, oldTarget, steps);
    }

    protected abstract void generateDeletionStepsForDeletedMapping(S source, T target, List<Step> steps);
}
