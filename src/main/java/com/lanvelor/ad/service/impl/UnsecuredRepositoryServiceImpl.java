/*
 * Keeps configuration items as handles that carry revisions, and records every edit as a Change
 * inside the current user's change plan. Reads return the actual revision or, through the plan,
 * the design revision. Add, update, delete and undo each fetch the plan and check that it may take
 * edits. A preprocessor can yield further commands, and every command goes through a noValidate
 * helper that persists revisions, handles and changes. Update, delete and undo call
 * removeExistingChange to drop the handle's earlier change in the plan before recording a new one,
 * and deleting or undoing a CI first rewrites the revisions of CIs that point to it. Every
 * permission handed out is the full permission entry for "Anonymous".
 */
package com.lanvelor.ad.service.impl;

import com.google.common.base.Preconditions;
import com.lanvelor.ad.dao.ChangeDao;
import com.lanvelor.ad.dao.ConfigurationItemHandleDao;
import com.lanvelor.ad.dao.ConfigurationItemRevisionDao;
import com.lanvelor.ad.dao.NamedConfigurationItemRelationDao;
import com.lanvelor.ad.repository.ConfigurationItemTypeDescriptorRepository;
import com.lanvelor.ad.repository.metadata.Change;
import com.lanvelor.ad.repository.metadata.ChangePlan;
import com.lanvelor.ad.repository.metadata.ChangeType;
import com.lanvelor.ad.repository.metadata.ConfigurationItemHandle;
import com.lanvelor.ad.repository.metadata.ConfigurationItemRevision;
import com.lanvelor.ad.repository.metadata.NamedConfigurationItemRelation;
import com.lanvelor.ad.repository.resolvers.RepositoryView;
import com.lanvelor.ad.service.ChangePlanService;
import com.lanvelor.ad.service.RepositoryService;
import com.lanvelor.ad.support.Triple;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.mapping.Mapping;
import com.torrotro.deployit.ci.security.AccessControlEntry;
import com.torrotro.deployit.mapper.Pair;
import com.torrotro.deployit.reflect.ConfigurationItemDescriptor;
import com.torrotro.deployit.reflect.ConfigurationItemPropertyDescriptor;
import com.torrotro.deployit.reflect.ConfigurationItemPropertyType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public method runs in a Spring transaction. Under Spring's default rules, the
 * RuntimeExceptions and IllegalStateExceptions thrown below roll it back, together with anything
 * already persisted in the same call.
 */
@Transactional
public class UnsecuredRepositoryServiceImpl implements RepositoryService {

    /**
     * Reads use findCurrentChangePlan, which is checked for null below, while writes use
     * getOrCreateCurrentChangePlan, so only writes bring a plan into being.
     */
    @Autowired(required = true)
    public ChangePlanService changePlanService;

    @Autowired(required = true)
    public ConfigurationItemHandleDao configurationItemHandleDao;

    @Autowired(required = true)
    public ConfigurationItemRevisionDao configurationItemRevisionDao;

    @Autowired(required = true)
    public NamedConfigurationItemRelationDao namedConfigurationItemRelationDao;

    @Autowired(required = true)
    public ChangeDao changeDao;

    /**
     * Turns one update into the list of updates actually applied and fills a warning list for the
     * plan.
     */
    @Autowired(required = true)
    public ConfigurationItemUpdateCommandPreprocessor updatePreProcessor;
    
    /**
     * Derives extra add commands from an add; for a Deployment these become mappings that
     * postprocess links to it.
     */
    @Autowired(required = true)
    public ConfigurationItemAddCommandPreprocessor addPreProcessor;

    /**
     * Built with new rather than by Spring, so it receives no injected dependencies.
     */
    private ConfigurationItemDeleteCommandPreprocessor deletePreProcessor = new ConfigurationItemDeleteCommandPreprocessor();

    /**
     * Supplies the property descriptors that decide whether a relation to a deleted or undone CI
     * may be removed.
     */
    @Autowired
    private ConfigurationItemTypeDescriptorRepository descriptorRepository;

    /**
     * Only handles the DAO reports as having an actual revision are listed, each paired with its
     * own newly built "Anonymous" entry; plan changes play no part.
     */
    @Override
    public Collection<Pair<ConfigurationItemRevision, AccessControlEntry>> getActualRevisions() {
        List<ConfigurationItemHandle> actualHandles = configurationItemHandleDao.findHandlesWithActualRevision();
        List<Pair<ConfigurationItemRevision, AccessControlEntry>> actualRevisions = new ArrayList<Pair<ConfigurationItemRevision, AccessControlEntry>>();
        for (ConfigurationItemHandle actualHandle : actualHandles) {
            ConfigurationItemRevision actualRevision = actualHandle.getActualRevision();
            AccessControlEntry revisionPermissions = AccessControlEntry.getAllPermissions("Anonymous");
            actualRevisions.add(new Pair<ConfigurationItemRevision, AccessControlEntry>(actualRevision, revisionPermissions));
        }
        return actualRevisions;
    }

    /**
     * Returns null when the id matches no handle or the handle has no actual revision.
     */
    @Override
    public Pair<ConfigurationItemRevision, AccessControlEntry> findActualRevisionByHandleId(int handleId) {
        ConfigurationItemHandle handle = configurationItemHandleDao.findById(handleId);
        if (handle == null) {
            return null;
        }
        ConfigurationItemRevision actualRevision = handle.getActualRevision();
        if (actualRevision == null) {
            return null;
        }
        return new Pair<ConfigurationItemRevision, AccessControlEntry>(actualRevision, AccessControlEntry.getAllPermissions(
                "Anonymous"));
    }

    /**
     * Same lookup as by id but keyed by label; only the actual revision counts, not the plan's
     * pending change.
     */
    @Override
    public Pair<ConfigurationItemRevision, AccessControlEntry> findActualRevisionByLabel(String label) {
        ConfigurationItemHandle handle = configurationItemHandleDao.findByLabel(label);
        if (handle == null) {
            return null;
        }
        ConfigurationItemRevision actualRevision = handle.getActualRevision();
        if (actualRevision == null) {
            return null;
        }
        return new Pair<ConfigurationItemRevision, AccessControlEntry>(actualRevision, AccessControlEntry.getAllPermissions(
                "Anonymous"));
    }

    /**
     * Finds the revision the actual one replaced, as the old revision recorded by the change that
     * created the actual revision. Returns null at each missing step: unknown id, no actual
     * revision, no creating change, or a creating change that holds no old revision.
     */
    @Override
    public Pair<ConfigurationItemRevision, AccessControlEntry> findPreviousRevisionByHandleId(int handleId) {
        ConfigurationItemHandle handle = configurationItemHandleDao.findById(handleId);
        if (handle == null) {
            return null;
        }
        ConfigurationItemRevision actualRevision = handle.getActualRevision();
        if (actualRevision == null) {
            return null;
        }
        Change creatingChange = changeDao.findChangeThatCreatedRevision(actualRevision);
        if (creatingChange == null) {
            return null;
        }
        ConfigurationItemRevision previousRevision = creatingChange.getOldRevision();
        if (previousRevision == null) {
            return null;
        }
        return new Pair<ConfigurationItemRevision, AccessControlEntry>(previousRevision, AccessControlEntry.getAllPermissions(
                "Anonymous"));
    }

    /**
     * If the current plan has a change for the handle, that change's applicable revision is
     * returned together with the change. Otherwise the actual revision is returned with a null
     * change. Returns null when the label is unknown, or when there is no plan change and no
     * actual revision. The plan is only looked up, never created. removeRelations uses this to
     * pick the revision it rewrites.
     */
    public Triple<ConfigurationItemRevision, Change, AccessControlEntry> findDesignRevisionByLabel(String label) {
        ConfigurationItemHandle handle = configurationItemHandleDao.findByLabel(label);
        if (handle == null) {
            return null;
        }
        ChangePlan cp = changePlanService.findCurrentChangePlan();
        if (cp != null) {
            Change c = changeDao.findChangeForChangePlanAndHandle(cp, handle);
            if (c != null) {
                ConfigurationItemRevision revision = c.getApplicableRevision();
                return new Triple<ConfigurationItemRevision, Change, AccessControlEntry>(revision, c, AccessControlEntry
                        .getAllPermissions("Anonymous"));
            }
        }
        if (handle.getActualRevision() == null) {
            return null;
        }
        return new Triple<ConfigurationItemRevision, Change, AccessControlEntry>(handle.getActualRevision(), null,
                AccessControlEntry.getAllPermissions("Anonymous"));
    }

    @Override
    public ConfigurationItemRevision getConfigurationItemRevision(int revisionId) {
        return configurationItemRevisionDao.getById(revisionId);
    }

    /**
     * Reads the details through the actual view, unlike postprocess, which reads them through the
     * plan's design view.
     */
    @Override
    public Serializable getConfigurationItemDetailsObject(int revisionId) {
        return configurationItemRevisionDao.getById(revisionId).getDetailsObject(RepositoryView.getActualView());
    }

    /**
     * Steps in order: the plan must accept edits, the main label is checked, the preprocessor
     * derives extra commands from the not yet persisted main command, the main CI and then each
     * extra one are persisted, and postprocess links them. Only the main label passes
     * validateLabel; extra commands go straight to noValidateAddConfigurationItem.
     */
    @Override
    public ConfigurationItemHandle addConfigurationItem(String label, String description, String type, ConfigurationItemRevision newRevision) {
        if (logger.isDebugEnabled()) {
            logger.debug("Adding CI \"" + label + "\"");
        }
        ChangePlan cp = changePlanService.getOrCreateCurrentChangePlan();
        // Throws only when the plan can neither be resolved nor is discovering, so a discovering
        // plan takes additions even when it cannot be resolved.
        if (!cp.canBeResolved() && !cp.isDiscovering()) {
            throw new RuntimeException("Can't add CI: " + label + " as you are executing a changeplan.");
        }
        validateLabel(label, null, cp);
        ConfigurationItemAddCommand addCommand = new ConfigurationItemAddCommand(label, description, type, newRevision);
        List<ConfigurationItemAddCommand> additionalCommands = addPreProcessor.preprocessAddCommand(cp, addCommand);
        ConfigurationItemHandle addedHandle = noValidateAddConfigurationItem(addCommand, cp);
        for (ConfigurationItemAddCommand additionalCommand : additionalCommands) {
        	noValidateAddConfigurationItem(additionalCommand, cp);
        }
        postprocess(cp, addCommand, additionalCommands);
        return addedHandle;
	}

	/**
	 * Acts only when the main command's type is the Deployment class name. Each extra command's
	 * revision is then taken as a mapping: its handle is added to the deployment revision's
	 * "mappings" relations, and if its details are a Mapping, postInit receives the deployment.
	 * Runs after every command has been persisted and added to its own handle by
	 * noValidateAddConfigurationItem. Being protected, a subclass can change this linking.
	 */
	protected void postprocess(ChangePlan cp, ConfigurationItemAddCommand addCommand, List<ConfigurationItemAddCommand> additionalCommands) {
		final RepositoryView view = RepositoryView.getDesignView(cp);
		if (addCommand.getType().equals(Deployment.class.getName())) {
        	ConfigurationItemRevision deploymentRevision = addCommand.getNewRevision();
        	for (ConfigurationItemAddCommand additionalCommand : additionalCommands) {
        		ConfigurationItemRevision mappingRevision = additionalCommand.getNewRevision();
        		Deployment deployment = (Deployment) addCommand.getNewRevision().getDetailsObject(view);
                ConfigurationItemHandle mappingHandle = mappingRevision.getHandle();
                deploymentRevision.addRelatedCiHandle("mappings", mappingHandle);
                setMappingSpecificDetails(view, mappingRevision, deployment);
        	}
        }
	}

	/**
	 * Details that are not a Mapping are left as they are. A Mapping gets the deployment through
	 * postInit and is written back with setDetailsObject, so the revision holds the initialised
	 * object.
	 */
	private void setMappingSpecificDetails(final RepositoryView view,
			ConfigurationItemRevision mappingRevision, Deployment deployment) {
		Serializable detailsObject =  mappingRevision.getDetailsObject(view);
		if (detailsObject instanceof Mapping<?,?>) {
            @SuppressWarnings("unchecked")
			Mapping<Serializable, Serializable> mapping = (Mapping<Serializable, Serializable>) mappingRevision.getDetailsObject(view);
            mapping.postInit(deployment);
            mappingRevision.setDetailsObject(mapping);
        }
	}

    /**
     * Applies an add with no label check: it persists the revision, wraps it in a new handle of
     * the command's type with its label and description, records an addition change and adds that
     * change to the plan. The caller must validate the label first.
     */
    private ConfigurationItemHandle noValidateAddConfigurationItem(ConfigurationItemAddCommand addCommand, ChangePlan cp) {
        configurationItemRevisionDao.persist(addCommand.getNewRevision());
        ConfigurationItemHandle newHandle = new ConfigurationItemHandle(addCommand.getType());
        newHandle.setLabel(addCommand.getLabel());
        newHandle.setDescription(addCommand.getDescription());
        newHandle.addRevision(addCommand.getNewRevision());
        Change c = Change.newAddition(addCommand.getNewRevision());
        configurationItemHandleDao.persist(newHandle);
        changeDao.persist(c);
        cp.addChange(c);
        if (logger.isDebugEnabled()) {
            logger.debug("Added CI \"" + addCommand.getLabel() + "\"");
        }
        return newHandle;
    }

    /**
     * As with add, the plan must be resolvable or discovering. The preprocessor may turn one
     * update into several and collects warnings. The plan's earlier warnings are cleared first, so
     * after this call it holds only the warnings of this update. Commands are applied in list
     * order, and whether each replaced an addition is not used here.
     */
    @Override
    public void updateConfigurationItem(ConfigurationItemHandle existingHandle, String label, String description,
            ConfigurationItemRevision newRevision) {
    	ChangePlan cp = changePlanService.getOrCreateCurrentChangePlan();
        if (!cp.canBeResolved() && !cp.isDiscovering()) {
            throw new RuntimeException("Can't update CI: " + label + " as you are executing a changeplan.");
        }
        
        validateLabel(label, existingHandle, cp);

        ConfigurationItemUpdateCommand updateCommand = new ConfigurationItemUpdateCommand(existingHandle, label, description, newRevision);
        List<String> warnings = new ArrayList<String>();
		List<ConfigurationItemUpdateCommand> commands = updatePreProcessor.preprocessUpdateCommand(cp, updateCommand, warnings);
		cp.removeWarnings(); 
		for (String warning : warnings) {
			cp.addWarning(warning); 
		}
		for (ConfigurationItemUpdateCommand each : commands) {
			noValidateUpdateConfigurationItem(each, cp);
		}
    }

    /**
     * Updates the specified configuration item within the given changeplan and returns whether the configuration item had been added in the
     * changeplan.
     * 
     * @param update
     * @param cp
     * @return whether the replaced change in the changeplan was an addition
     */
    private boolean noValidateUpdateConfigurationItem(ConfigurationItemUpdateCommand update, ChangePlan cp) {
    	ConfigurationItemHandle existingHandle = update.getExistingHandle();
    	String label = update.getLabel();
    	String description = update.getDescription();
    	ConfigurationItemRevision newRevision = update.getNewRevision();
        if (logger.isDebugEnabled()) {
            logger.debug("Updating CI \"" + label + "\"");
        }
        configurationItemRevisionDao.persist(newRevision);
        existingHandle.setLabel(label);
        existingHandle.setDescription(description);
        existingHandle.addRevision(newRevision);

        // Drops the handle's earlier change in this plan, destroying its new revision when it was
        // an addition or modification, while keeping artifact files. For example, a CI with actual
        // revision A updated twice gets a modification to B, then B is destroyed and replaced by a
        // modification to C. A CI added in this plan stays an addition after every update.
        boolean updatedAddition = removeExistingChange(existingHandle, cp, false);

        Change c;
        if (updatedAddition) {
            c = Change.newAddition(newRevision);
        } else {
            c = Change.newModification(newRevision);
        }

        configurationItemHandleDao.persist(existingHandle);
        changeDao.persist(c);
        cp.addChange(c);
        if (logger.isDebugEnabled()) {
            logger.debug("Updated CI \"" + label + "\"");
        }
        return updatedAddition;
    }

    /**
     * Only a resolvable plan accepts deletes; unlike add and update, a discovering plan gets no
     * exception. The design revision becomes the command's old revision, and its handle is what
     * gets deleted. The main CI is deleted first, so the preprocessor receives a plan that already
     * holds that deletion, and each extra delete it returns is applied the same way.
     */
    @Override
    public void deleteConfigurationItem(ConfigurationItemHandle existingHandle) {
        if (logger.isDebugEnabled()) {
            logger.debug("Deleting CI \"" + existingHandle.getLabel() + "\"");
        }
        ChangePlan cp = changePlanService.getOrCreateCurrentChangePlan();
        if (!cp.canBeResolved()) {
            throw new RuntimeException("Can't delete CI: " + existingHandle.getLabel() + " as you are executing a changeplan.");
        }

        final RepositoryView view = RepositoryView.getDesignView(cp);
        final ConfigurationItemRevision designRevision = view.getViewRevision(existingHandle);
		ConfigurationItemDeleteCommand deleteCommand = new ConfigurationItemDeleteCommand(existingHandle.getLabel(), existingHandle.getDescription(), existingHandle.getType(), designRevision);
        noValidateDeleteConfigurationItem(deleteCommand, cp);
        List<ConfigurationItemDeleteCommand> additionalDeleteCommands = deletePreProcessor.preprocessDeleteCommand(cp, deleteCommand);
        for (ConfigurationItemDeleteCommand additionalDeleteCommand : additionalDeleteCommands) {
        	noValidateDeleteConfigurationItem(additionalDeleteCommand, cp);
        }
        
    }

    /**
     * Delete the specified CI in the given changeplan.
     * 
     * @param deleteCommand
     * @param cp
     */
    private void noValidateDeleteConfigurationItem(ConfigurationItemDeleteCommand deleteCommand, ChangePlan cp) {
		// Referrers are dealt with first, and a failed check there throws before this CI's change
		// is touched. If the handle's change in this plan was an addition, the CI never existed
		// outside the plan: its revision and artifact files go, its relations and handle are
		// removed, and no deletion is recorded. Otherwise any pending modification revision is
		// destroyed and a deletion of the actual revision is added.
		ConfigurationItemHandle existingHandle = deleteCommand.getOldRevision().getHandle();
    	handleRelationsInDeletions(existingHandle, cp);
        boolean deletedAddition = removeExistingChange(existingHandle, cp, true);
        if (deletedAddition) {
            namedConfigurationItemRelationDao.findAndRemoveRelationsForHandle(existingHandle);
            configurationItemHandleDao.remove(existingHandle);
            if (logger.isDebugEnabled()) {
                logger.debug("Undid CI \"" + existingHandle.getLabel() + "\" that was added in this changeplan");
            }
        } else {
            Change c = Change.newDeletion(existingHandle.getActualRevision());
            changeDao.persist(c);
            cp.addChange(c);
            if (logger.isDebugEnabled()) {
                logger.debug("Deleted CI \"" + existingHandle.getLabel() + "\"");
            }
        }
    }

    /**
     * For each relation pointing to the handle whose owning revision is in use in the plan, the
     * method either skips it (when the referring CI is also being deleted), throws (when the
     * property is required and is either not a set of CIs or a set with at most one member), or
     * queues it. Every relation is checked before any is removed, so one failure leaves all
     * referrers unchanged. For example, a required set holding {A, B} lets A be deleted, while one
     * holding only {A} throws.
     */
    private void handleRelationsInDeletions(ConfigurationItemHandle existingHandle, ChangePlan cp) {
        List<NamedConfigurationItemRelation> relations = namedConfigurationItemRelationDao.findRelationsPointingToMe(existingHandle);
        if (relations != null && relations.size() > 0) {

            List<NamedConfigurationItemRelation> relationsThatCanBeRemoved = new ArrayList<NamedConfigurationItemRelation>();

            // iterate all relations referring to this handle's revision;
            for (NamedConfigurationItemRelation relation : relations) {

                ConfigurationItemHandle referringCiHandle = relation.getOwningRevision().getHandle();
                String propertyOfReferringCi = relation.getPropertyName();

                ConfigurationItemDescriptor descriptor = descriptorRepository.getDescriptor(referringCiHandle.getType());
                ConfigurationItemPropertyDescriptor propertyDescriptor = descriptor.getPropertyDescriptor(propertyOfReferringCi);

                // Only relations of revisions in use (applied) in this
                // change plan are updated
                if (revisionIsInUse(relation.getOwningRevision(), cp)) {

                    if (logger.isDebugEnabled()) {
                        logger.debug("Updating relation " + propertyOfReferringCi + " in CI \"" + referringCiHandle.getLabel()
                                + "\" (if allowed) due to deletion of CI \"" + existingHandle.getLabel() + "\"");
                    }

                    // check if the owning side is being deleted in this
                    // changeplan as well; in that case, no update of the owning
                    // revision will have to take place
                    Change changeOfOwningSide = cp.findChangeByHandle(referringCiHandle);
                    boolean referringCiIsDeletedToo = changeOfOwningSide != null && changeOfOwningSide.getType() == ChangeType.DELETION;

                    // If the referring CI is deleted too, we don't want to
                    // break anything
                    if (referringCiIsDeletedToo) {
                        continue;
                    }

                    // the property pointing to me is required; check if
                    // deletion of this CI is valid
                    if (propertyDescriptor.isRequired()) {
                        if (propertyDescriptor.getType() != ConfigurationItemPropertyType.SET_OF_CIS) {
                            throw new RuntimeException("Can't delete CI: " + existingHandle.getLabel()
                                    + " as it is used as a required property: " + propertyOfReferringCi + " of the CI: "
                                    + referringCiHandle.getLabel());
                        } else {
                            Set<ConfigurationItemHandle> allChildrenHandles = relation.getOwningRevision().getRelatedCiHandles(
                                    propertyOfReferringCi);
                            if (allChildrenHandles.size() <= 1) {
                                throw new RuntimeException("Can't delete CI: " + existingHandle.getLabel()
                                        + " as it is the last member in a required set property: " + propertyOfReferringCi + " of the CI: "
                                        + referringCiHandle.getLabel());
                            }
                        }
                    }

                    // all is fine; remove the relation
                    relationsThatCanBeRemoved.add(relation);
                }
            }

            removeRelations(cp, relationsThatCanBeRemoved);
        }
    }

    // TODO This method worries me because it is essentially a copy of the
    // previous one.
    private void handleRelationsInUndos(ConfigurationItemHandle existingHandle, ChangePlan cp, boolean clearingTheChangePlan) {
        // Applies the same checks as for deletions, with two differences. A referring CI that is
        // being deleted in the plan is not skipped. When clearingTheChangePlan is true, every
        // in-use relation is passed over without checks and without being queued, so no referrer
        // is rewritten.
        List<NamedConfigurationItemRelation> relations = namedConfigurationItemRelationDao.findRelationsPointingToMe(existingHandle);
        if (relations != null && relations.size() > 0) {

            List<NamedConfigurationItemRelation> relationsThatCanBeRemoved = new ArrayList<NamedConfigurationItemRelation>();

            // iterate all relations referring to this handle's revision;
            for (NamedConfigurationItemRelation relation : relations) {

                ConfigurationItemHandle referringCiHandle = relation.getOwningRevision().getHandle();
                String propertyOfReferringCi = relation.getPropertyName();

                ConfigurationItemDescriptor descriptor = descriptorRepository.getDescriptor(referringCiHandle.getType());
                ConfigurationItemPropertyDescriptor propertyDescriptor = descriptor.getPropertyDescriptor(propertyOfReferringCi);

                // Only relations of revisions in use (applied) in this
                // change plan are updated
                if (revisionIsInUse(relation.getOwningRevision(), cp)) {

                    if (logger.isDebugEnabled()) {
                        logger.debug("Updating relation " + propertyOfReferringCi + " in CI \"" + referringCiHandle.getLabel()
                                + "\" (if allowed) due to undo of CI \"" + existingHandle.getLabel() + "\"");
                    }

                    if (clearingTheChangePlan) {
                        continue;
                    }

                    // the property pointing to me is required; check if
                    // undoing this CI is valid
                    if (propertyDescriptor.isRequired()) {
                        if (propertyDescriptor.getType() != ConfigurationItemPropertyType.SET_OF_CIS) {
                            throw new RuntimeException("Can't undo CI: " + existingHandle.getLabel()
                                    + " as it is used as a required property: " + propertyOfReferringCi + " of the CI: "
                                    + referringCiHandle.getLabel());
                        } else {
                            Set<ConfigurationItemHandle> allChildrenHandles = relation.getOwningRevision().getRelatedCiHandles(
                                    propertyOfReferringCi);
                            if (allChildrenHandles.size() <= 1) {
                                throw new RuntimeException("Can't undo CI: " + existingHandle.getLabel()
                                        + " as it is the last member in a required set property: " + propertyOfReferringCi + " of the CI: "
                                        + referringCiHandle.getLabel());
                            }
                        }
                    }

                    // all is fine; remove the relation
                    relationsThatCanBeRemoved.add(relation);
                }
            }

            removeRelations(cp, relationsThatCanBeRemoved);
        }
    }

    /**
     * For each queued relation, the referrer's design revision is copied into a new revision whose
     * details are read through the actual view and which keeps the same permission scheme handle.
     * The copy keeps every relation except the removed property-and-target pair, each re-created
     * with the copy as owner. It is applied through noValidateUpdateConfigurationItem, which
     * replaces the referrer's earlier change in the plan. For example, servers→A, servers→B and
     * db→C lose servers→A and keep the other two. A referrer with no design revision is skipped.
     */
    private void removeRelations(ChangePlan cp, List<NamedConfigurationItemRelation> relationsThatCanBeRemoved) {
        for (NamedConfigurationItemRelation relation : relationsThatCanBeRemoved) {
            ConfigurationItemHandle parentHandle = relation.getOwningRevision().getHandle();

            Triple<ConfigurationItemRevision, Change, AccessControlEntry> r = findDesignRevisionByLabel(parentHandle
                    .getLabel());
            if (r != null) {
                ConfigurationItemRevision oldRevision = r.getFirst();
                ConfigurationItemRevision updatedRevision = new ConfigurationItemRevision(oldRevision
                        .getDetailsObject(RepositoryView.getActualView()), oldRevision.getPermissionSchemeHandle());
                // The relations as the plan has them now, so one removed earlier in this call stays removed.
                Set<NamedConfigurationItemRelation> relationsOfReferrer = oldRevision.getNamedConfigurationItemRelations();

                Set<NamedConfigurationItemRelation> newRelationSet = new HashSet<NamedConfigurationItemRelation>();
                for (NamedConfigurationItemRelation relationOfReferrer : relationsOfReferrer) {
                    // Compared by property and target, as an earlier rewrite may have copied this relation.
                    if (relationOfReferrer.getPropertyName().equals(relation.getPropertyName())
                            && relationOfReferrer.getTargetHandle() == relation.getTargetHandle()) {
                        // skip the relation we remove
                        continue;
                    }
                    newRelationSet.add(new NamedConfigurationItemRelation(updatedRevision,
                            relationOfReferrer.getPropertyName(), relationOfReferrer.getTargetHandle()));
                }
                updatedRevision.setNamedConfigurationItemRelations(newRelationSet);

                ConfigurationItemUpdateCommand updateCommand = new ConfigurationItemUpdateCommand(parentHandle, parentHandle
                        .getLabel(), parentHandle.getDescription(), updatedRevision);
                noValidateUpdateConfigurationItem(updateCommand, cp);
            }
        }
    }

    /**
     * Decides whether a revision is the one the plan shows for its handle. With a plan change,
     * that is the deletion's old revision or the other change's new revision; without one, it is
     * the actual revision. Comparison is by id. For example, actual revision 7 modified in the
     * plan to 9 makes 9 in use and 7 not, so relations owned by 7 are left alone.
     */
    private boolean revisionIsInUse(ConfigurationItemRevision revision, ChangePlan cp) {
        ConfigurationItemHandle handle = revision.getHandle();
        Change c = cp.findChangeByHandle(handle);
        if (c != null) {
            if (c.getType() == ChangeType.DELETION) {
                return c.getOldRevision().getId() == revision.getId();
            } else {
                return c.getNewRevision().getId() == revision.getId();
            }
        } else {
            return (handle.getActualRevision() != null && handle.getActualRevision().getId() == revision.getId());
        }
    }

    /**
     * Does nothing when no plan exists, since the plan is looked up, not created. Referrers are
     * handled before the change is dropped, and the dropped change decides the rest. An addition
     * removes the handle, its relations, and its revision with artifact files. A modification
     * destroys the pending revision. A deletion simply goes, so the handle falls back to its
     * actual revision.
     */
    @Override
    public void undoConfigurationItem(ConfigurationItemHandle existingHandle, boolean clearingTheChangePlan) {

        if (logger.isDebugEnabled()) {
            logger.debug("Undoing CI \"" + existingHandle.getLabel() + "\"");
        }
        ChangePlan changePlan = changePlanService.findCurrentChangePlan();
        if (changePlan == null) {
            return;
        }
        if (!changePlan.canBeResolved()) {
            throw new RuntimeException("Can't undo CI: " + existingHandle.getLabel() + " as you are executing a changeplan.");
        }
        handleRelationsInUndos(existingHandle, changePlan, clearingTheChangePlan);

        boolean undidAddition = removeExistingChange(existingHandle, changePlan, true);
        if (undidAddition) {
            namedConfigurationItemRelationDao.findAndRemoveRelationsForHandle(existingHandle);
            configurationItemHandleDao.remove(existingHandle);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Undid CI \"" + existingHandle.getLabel() + "\"");
        }
    }

    /**
     * Returns the full "Anonymous" entry whoever calls, just as getPermissionsForCurrentUser does
     * for any revision.
     */
    @Override
    public AccessControlEntry getGlobalPermissionsForCurrentUser() {
        return AccessControlEntry.getAllPermissions("Anonymous");
    }

    @Override
	public AccessControlEntry getPermissionsForCurrentUser(ConfigurationItemRevision revision) {
		return AccessControlEntry.getAllPermissions("Anonymous");
	}
    
    /**
     * Drops the handle's change from both the plan and the store. For an addition or modification,
     * the new revision is destroyed too; its artifact files are removed only for an addition and
     * only when removeArtifactFiles is true. A deletion's old revision stays. Returns true only
     * for an addition, and false when the plan has no change for the handle; the type is read from
     * the removed in-memory change.
     */
    private boolean removeExistingChange(ConfigurationItemHandle existingHandle, ChangePlan changePlan, boolean removeArtifactFiles) {
        Change change = changeDao.findChangeForChangePlanAndHandle(changePlan, existingHandle);
        if (change != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Removing existing change with id " + change.getId());
            }
            if (change.getType() == ChangeType.ADDITION || change.getType() == ChangeType.MODIFICATION) {
                ConfigurationItemRevision revisionToDestroy = change.getNewRevision();
                if (removeArtifactFiles && change.getType() == ChangeType.ADDITION) {
                    revisionToDestroy.removeArtifactFiles();
                }
                configurationItemRevisionDao.remove(revisionToDestroy);
            }
            changePlan.removeChange(change);
            changeDao.remove(change);
            return change.getType() == ChangeType.ADDITION;
        } else {
            return false;
        }
    }

    /**
     * Looks the handle up with getById rather than findById. Each change is paired with its new
     * revision and the start of execution of its plan. A change with no new revision makes Guava's
     * checkNotNull throw a NullPointerException with the given message, which ends the whole call.
     */
    @Override
    public List<Pair<ConfigurationItemRevision, Date>> getAllRevisionsWithCreationDateForHandleId(int handleId) {
        ConfigurationItemHandle handle = configurationItemHandleDao.getById(handleId);
        List<Change> allChangesForHandle = changeDao.findAllChangesForHandle(handle);
        List<Pair<ConfigurationItemRevision, Date>> allRevisionsWithCreationDate = new ArrayList<Pair<ConfigurationItemRevision, Date>>();
        for (Change c : allChangesForHandle) {
            ConfigurationItemRevision revision = Preconditions.checkNotNull(c.getNewRevision(), "Deletion change was not expected.");
            allRevisionsWithCreationDate.add(new Pair<ConfigurationItemRevision, Date>(revision, c.getChangePlan().getStartOfExecution()));

        }
        return allRevisionsWithCreationDate;
    }

    /**
     * Checks whether a label already exists or not.
     * 
     * If there is a handle with this label, make sure it is the expected handle; otherwise an IllegalStateException is thrown, telling whether
     * the label is taken by an actual CI, by another user's changeplan or by the current changeplan.
     * 
     * @param label
     * @param existingHandle
     * @param cp
     */
    private void validateLabel(String label, ConfigurationItemHandle existingHandle, ChangePlan cp) {
        if (logger.isDebugEnabled()) {
            logger.debug("Validating whether label \"" + label + "\" already exists");
        }
        // The match is by reference, so an update keeps its own label while an add, passing null,
        // fails on any match. For a label whose handle has no actual revision, the first change
        // found in a plan with a different id names that plan's user. If every change is in this
        // plan, or the handle has none, the own-changeplan message is used.
        ConfigurationItemHandle ciHandleWithSameLabel = configurationItemHandleDao.findByLabel(label);
        if (ciHandleWithSameLabel != null && ciHandleWithSameLabel != existingHandle) {
            if (ciHandleWithSameLabel.getActualRevision() != null) {
                throw new IllegalStateException("A CI with label " + label + " already exists");
            } else {
                Set<Change> changes = ciHandleWithSameLabel.getChanges();

                for (Change c : changes) {
                    if (c.getChangePlan().getId() != cp.getId()) {
                        throw new IllegalStateException("A CI with label " + label + " already exists in the changeplan of "
                                + c.getChangePlan().getUsername());
                    }
                }
                throw new IllegalStateException("A CI with label " + label + " already exists in your own changeplan");
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Validated whether label \"" + label + "\" already exists");
        }
    }

    /**
     * If findById returns null for the id, reading the label throws a NullPointerException.
     */
    @Override
    public String getHandleLabelForHandleId(int handleId) {
        ConfigurationItemHandle handle = configurationItemHandleDao.findById(handleId);
        return handle.getLabel();
    }

    /**
     * Shared by all instances. Each debug call above is wrapped in isDebugEnabled, so its message
     * string is built only when debug logging is on.
     */
    private static Logger logger = Logger.getLogger(UnsecuredRepositoryServiceImpl.class);
}
