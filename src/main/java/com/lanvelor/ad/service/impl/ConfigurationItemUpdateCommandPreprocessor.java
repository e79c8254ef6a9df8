/*
 * Expands one configuration item update command into the list of commands to apply in its place,
 * with the original command always first. The new revision's type string picks the path. A
 * deployment update also re-points mappings whose source is no longer in the new package, and
 * records a warning for each package member that no mapping covers. An environment update is
 * rejected if the environment lists itself among its members. Any other type passes through alone.
 * All reads go through a design view of the given change plan, and warnings are appended to the
 * caller's list.
 */
package com.lanvelor.ad.service.impl;

import com.lanvelor.ad.repository.ConfigurationItemTypeDescriptorRepository;
import com.lanvelor.ad.repository.metadata.ChangePlan;
import com.lanvelor.ad.repository.metadata.ConfigurationItemHandle;
import com.lanvelor.ad.repository.metadata.ConfigurationItemRevision;
import com.lanvelor.ad.repository.resolvers.RepositoryView;
import com.lanvelor.ad.service.ConfigurationItemMetaData;
import com.lanvelor.ad.service.dto.DTOFactory;
import com.torrotro.deployit.ResolutionException;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.Environment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public class ConfigurationItemUpdateCommandPreprocessor {

    /**
     * Used only for its similarity test between two detail objects, which decides where a stale
     * mapping is re-pointed and whether a package member counts as mapped.
     */
    @Autowired
    public ConfigurationItemTypeDescriptorRepository repository;

    /**
     * Builds the metadata and revision objects for the mapping update commands created during
     * deployment preprocessing.
     */
    @Autowired
    public DTOFactory dtoFactory;

    /**
     * The type is compared by exact string equality with the two class names, so any other type
     * name, even of a related class, takes the pass-through path.
     */
    public List<ConfigurationItemUpdateCommand> preprocessUpdateCommand(ChangePlan changePlan, ConfigurationItemUpdateCommand updateCommand, List<String> warnings) {
        String type = updateCommand.getNewRevision().getType();
        if (type.equals(Deployment.class.getName())) {
            return updateMappings(changePlan, updateCommand, warnings);
        }  else if (type.equals(Environment.class.getName())) {
            return checkEnvironmentIsAddedToItself(changePlan, updateCommand);
        }
        return Collections.singletonList(updateCommand);
    }

    /**
     * Members are compared with the environment by label, not by handle, so a member carrying the
     * same label counts as the environment itself and aborts the whole update with a
     * ResolutionException.
     */
    private List<ConfigurationItemUpdateCommand> checkEnvironmentIsAddedToItself(ChangePlan changePlan, ConfigurationItemUpdateCommand updateCommand) {
        List<ConfigurationItemUpdateCommand> commands = new ArrayList<ConfigurationItemUpdateCommand>();
        commands.add(updateCommand);
        ConfigurationItemRevision newEnvironmentRevision = updateCommand.getNewRevision();
        Set<ConfigurationItemHandle> members = newEnvironmentRevision.getRelatedCiHandles("members");
        for (ConfigurationItemHandle member : members) {
            if (member.getLabel().equals(updateCommand.getLabel())) {
                throw new ResolutionException("Cannot add an environment " + updateCommand.getLabel() + " to itself");
            }
        }
        return commands;
    }

    /**
     * Runs two passes over the mappings. The first re-points each mapping whose source is outside
     * the new package to the first package member found similar to the old source. Because members
     * sit in a HashSet, which similar member wins is not fixed when several match. A mapping with
     * no similar member is left unchanged. The second pass only produces warnings and adds no
     * commands.
     */
    private List<ConfigurationItemUpdateCommand> updateMappings(ChangePlan changePlan, ConfigurationItemUpdateCommand updateDeploymentCommand, List<String> warnings) {

        List<ConfigurationItemUpdateCommand> commands = new ArrayList<ConfigurationItemUpdateCommand>();
        commands.add(updateDeploymentCommand);

        // For every mapping whose source is not in the new package, re-point it
        // to a similar member of the new package.
        RepositoryView view = RepositoryView.getDesignView(changePlan);
        ConfigurationItemRevision newDeploymentRevision = updateDeploymentCommand.getNewRevision();
        // The deployment's "source" relation is the package being deployed; its members are read
        // from the design view, so uncommitted changes in the plan are seen.
        ConfigurationItemHandle newPackageHandle = newDeploymentRevision.getRelatedCiHandle("source");
        ConfigurationItemRevision newPackageRevision = view.getViewRevision(newPackageHandle);

        // Deployable artifacts and middleware resources are pooled into one set, so a handle
        // listed under both relations is checked once.
        Set<ConfigurationItemHandle> newPackageMemberHandles = new HashSet<ConfigurationItemHandle>();
        newPackageMemberHandles.addAll(newPackageRevision.getRelatedCiHandles("deployableArtifacts"));
        newPackageMemberHandles.addAll(newPackageRevision.getRelatedCiHandles("middlewareResources"));

        Set<ConfigurationItemHandle> mappingHandles = newDeploymentRevision.getRelatedCiHandles("mappings");

        for (ConfigurationItemHandle mappingHandle : mappingHandles) {
            ConfigurationItemRevision mappingRevision = view.getViewRevision(mappingHandle);
            ConfigurationItemHandle mappingSourceHandle = mappingRevision.getRelatedCiHandle("source");
            // A mapping whose source already belongs to the new package needs no change and is
            // skipped.
            if (!newPackageMemberHandles.contains(mappingSourceHandle)) {
                Serializable mappingSource = view.getViewDetails(mappingSourceHandle);
                for (ConfigurationItemHandle eachPackageMemberHandle : newPackageMemberHandles) {
                    Serializable eachPackageMember = view.getViewDetails(eachPackageMemberHandle);
                    // The candidate member is passed first and the old mapping source second; the
                    // first match ends the search for this mapping.
                    if (repository.isSimilar(eachPackageMember, mappingSource)) {
                        commands.add(createMappingUpdateCommand(view, mappingRevision, eachPackageMemberHandle));
                        // Break out of the per-mapping re-map.
                        break;
                    }
                }
            }
        }

        // The second pass checks the deployment's mappings as they stand, not the re-pointed
        // commands. A member is still treated as covered when its details are similar to some
        // mapping's old source, which is exactly the case the first pass re-points.
        newPackageLoop:
        for (ConfigurationItemHandle deployableArtifactHandle : newPackageMemberHandles) {
            for (ConfigurationItemHandle mappingHandle : mappingHandles) {
                ConfigurationItemRevision mappingRevision = view.getViewRevision(mappingHandle);
                ConfigurationItemHandle mappingSourceHandle = mappingRevision.getRelatedCiHandle("source");
                // A member that is directly the source of a mapping is covered, so the labelled
                // continue moves on to the next member without warning.
                if (mappingSourceHandle.equals(deployableArtifactHandle)) {
                    continue newPackageLoop;
                }
                Serializable mappingSource = view.getViewDetails(mappingSourceHandle);
                Serializable eachPackageMember = view.getViewDetails(deployableArtifactHandle);
                if (repository.isSimilar(eachPackageMember, mappingSource)) {
                    continue newPackageLoop;
                }
            }
            // Reached only when no mapping points to this member or to a similar item, for example
            // a new artifact with no counterpart in the mapped sources.
            warnings.add("Warning: deployable artifact " + deployableArtifactHandle.getLabel() + " of type " + deployableArtifactHandle.getType() + "  is not mapped to any target");
        }

        return commands;
    }

    /**
     * Builds an update for an existing mapping that keeps its handle, label, description and
     * detail object from the view, and changes only the "source" relation.
     */
    private ConfigurationItemUpdateCommand createMappingUpdateCommand(RepositoryView view, ConfigurationItemRevision mappingRevision, ConfigurationItemHandle newMappingSourceHandle) {
        ConfigurationItemHandle mappingHandle = mappingRevision.getHandle();
        String mappingLabel = mappingHandle.getLabel();
        String mappingDescription = mappingHandle.getDescription();
        ConfigurationItemMetaData mappingMetadata = dtoFactory.createActualConfigurationItemMetaData(mappingRevision, null, null);
        // Replaces whatever source ids the mapping had with a single id, the new package member.
        mappingMetadata.getCiRelationsHandleIds().put("source", Collections.singletonList(newMappingSourceHandle.getId()));
        ConfigurationItemRevision newMappingRevision = dtoFactory.createConfigurationItemRevision(mappingMetadata, mappingRevision.getDetailsObject(view));

        return new ConfigurationItemUpdateCommand(mappingHandle, mappingLabel, mappingDescription, newMappingRevision);
    }

}
