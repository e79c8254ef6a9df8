package com.torrotro.deployit.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.mapping.Mapping;

import java.io.Serializable;
import java.util.List;

/**
 * A mapper subclass to provide a "generic" way to generate modification steps out of modified mappings if desired.
 * 
 * This subclass does not generate addition and deletion steps for changed mappings and provides specialized method(s) to generate specifically modification steps for changed mappings.
 * 
 * For each mapping that was modified from old revision to new revision, generate a modification step.
 * 
 */
public abstract class ModificationSupportingStepGeneratingMapper<S extends Serializable, M extends Mapping<? super S, ? super T>, T extends Serializable> extends StepGeneratingMapper<S, M, T> {
	
    protected ModificationSupportingStepGeneratingMapper(Change<Deployment> change, boolean generateDefaultMappings) {
        super(change, generateDefaultMappings);
    }

    protected ModificationSupportingStepGeneratingMapper(Change<Deployment> change) {
        // Turns default mappings on, unlike Mapper(change), which turns them off.
        this(change, true);
    }

    /**
     * Final no-ops, so modified mappings give no steps from generateAdditionSteps or
     * generateDeletionSteps; added and deleted mappings still do.
     */
    @Override
	protected final void generateAdditionStepsForModifiedMapping(S newMappingSource, M newVersionOfModifiedMapping, T newMappingTarget, List<Step> steps) {
		// Do nothing. Look-up later: generateModificationStepsForModifiedMapping(...)
	}

	@Override
	protected final void generateDeletionStepsForModifiedMapping(S oldMappingSource, M oldVersionOfModifiedMapping, T oldMappingTarget, List<Step> steps) {
		// Do nothing. Look-up later: generateModificationStepsForModifiedMapping(...)
	}

	/**
	 * Callers must call this separately; steps are appended in modifiedMappings order.
	 */
	public final void generateModificationSteps(List<Step> steps) {
        for (Pair<M, M> m : modifiedMappings) {
            M oldM = m.getFirst();
            M newM = m.getSecond();
            generateModificationStepsForModifiedMapping((S) oldM.getSource(), oldM, (T) oldM.getTarget(), (S) newM.getSource(), newM, (T) newM.getTarget(), steps);
        }
    }

    /**
     * Does nothing by default, so modified mappings give no steps at all unless this is
     * overridden.
     */
    protected void generateModificationStepsForModifiedMapping(S oldMappingSource, M oldVersionOfModifiedMapping, T oldMappingTarget, S newMappingSource, M newVersionOfModifiedMapping, T newMappingTarget, List<Step> steps) {
    }
	
}
