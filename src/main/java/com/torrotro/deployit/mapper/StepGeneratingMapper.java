/*
 * Turns the added, modified and deleted mappings computed by Mapper into steps through subclass
 * hooks, appending them to a list the caller supplies. Additions cover added mappings and then the
 * new version of each modified pair. Deletions cover the old version of each modified pair and
 * then deleted mappings. Unless overridden, the modified-mapping hooks delegate to the hooks for
 * added and deleted mappings.
 */
package com.torrotro.deployit.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.mapping.Mapping;

import java.io.Serializable;
import java.util.List;

/**
 * A mapper subclass that provides easier way to generate steps.
 *
 * Addition and deletion steps are generated separately; a modified mapping is treated as a deletion of its old
 * version followed by an addition of its new version.
 */
public abstract class StepGeneratingMapper<S extends Serializable, M extends Mapping<? super S, ? super T>, T extends Serializable> extends Mapper<S, M, T> {

    public StepGeneratingMapper(Change<Deployment> change, boolean generateDefaultMappings) {
        super(change, generateDefaultMappings);
    }

    public StepGeneratingMapper(Change<Deployment> change) {
        super(change);
    }

    /**
     * Steps for plain additions come before those for modified mappings in the list; the casts to
     * S and T are unchecked.
     */
    public final void generateAdditionSteps(List<Step> steps) {
        for (M m : addedMappings) {
            generateAdditionStepsForAddedMapping((S) m.getSource(), m, (T) m.getTarget(), steps);
        }
        for (Pair<M, M> m : modifiedMappings) {
            M newM = m.getSecond();
            generateAdditionStepsForModifiedMapping((S) newM.getSource(), newM, (T) newM.getTarget(), steps);
        }
    }

    /**
     * The order is the reverse of generateAdditionSteps: modified first, then deleted. Neither
     * method calls the other, so the caller decides whether deletion steps come before addition
     * steps.
     */
    public final void generateDeletionSteps(List<Step> steps) {
        for (Pair<M, M> m : modifiedMappings) {
            M oldM = m.getFirst();
            generateDeletionStepsForModifiedMapping((S) oldM.getSource(), oldM, (T) oldM.getTarget(), steps);
        }
        for (M m : deletedMappings) {
            generateDeletionStepsForDeletedMapping((S) m.getSource(), m, (T) m.getTarget(), steps);
        }
    }

    protected abstract void generateAdditionStepsForAddedMapping(S newMappingSource, M newMapping, T newMappingTarget, List<Step> steps);

    /**
     * Override this to treat new versions of modified mappings differently from fresh additions;
     * ModificationSupportingStepGeneratingMapper turns it into a no-op.
     */
    protected void generateAdditionStepsForModifiedMapping(S newMappingSource, M newVersionOfModifiedMapping, T newMappingTarget, List<Step> steps) {
        generateAdditionStepsForAddedMapping(newMappingSource, newVersionOfModifiedMapping, newMappingTarget, steps);
    }

    protected void generateDeletionStepsForModifiedMapping(S oldMappingSource, M oldVersionOfModifiedMapping, T oldMappingTarget, List<Step> steps) {
        generateDeletionStepsForDeletedMapping(oldMappingSource, oldVersionOfModifiedMapping, oldMappingTarget, steps);
    }
    
    protected abstract void generateDeletionStepsForDeletedMapping(S oldMappingSource, M oldMapping, T oldMappingTarget, List<Step> steps);
}
