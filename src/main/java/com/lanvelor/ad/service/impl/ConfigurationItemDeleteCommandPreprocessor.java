/*
 * Expands the deletion of a deployment into delete commands for the mappings it lists. Each
 * mapping handle is looked up in the change plan's design view, and one command is built from the
 * handle's label, description and type together with the revision that was found. Any type other
 * than Deployment gets an empty list.
 */
package com.lanvelor.ad.service.impl;

import com.lanvelor.ad.repository.metadata.ChangePlan;
import com.lanvelor.ad.repository.metadata.ConfigurationItemHandle;
import com.lanvelor.ad.repository.metadata.ConfigurationItemRevision;
import com.lanvelor.ad.repository.resolvers.RepositoryView;
import com.torrotro.deployit.ci.Deployment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ConfigurationItemDeleteCommandPreprocessor {

    public List<ConfigurationItemDeleteCommand> preprocessDeleteCommand(ChangePlan changePlan, ConfigurationItemDeleteCommand deleteCommand) {
        String type = deleteCommand.getType();

        if (type.equals(Deployment.class.getName())) {
            return deleteMappingsOfDeployment(changePlan, deleteCommand);
        }

        return Collections.emptyList();
    }

    private List<ConfigurationItemDeleteCommand> deleteMappingsOfDeployment(ChangePlan changePlan, ConfigurationItemDeleteCommand deleteCommand) {
        RepositoryView view = RepositoryView.getDesignView(changePlan);
        List<ConfigurationItemDeleteCommand> deleteCommands = new ArrayList<>();

        ConfigurationItemRevision deploymentRevision = deleteCommand.getOldRevision();
        // Each mapping handle is taken from the old revision being deleted.
        Set<ConfigurationItemHandle> mappingHandles = deploymentRevision.getRelatedCiHandles("mappings");

        for (ConfigurationItemHandle mappingHandle : mappingHandles) {
            ConfigurationItemRevision mappingRevision = view.getViewRevision(mappingHandle);
            // A mapping with no revision in the design view is left out, so the result can be
            // shorter than the list of handles.
            if (mappingRevision != null) {
                deleteCommands.add(new ConfigurationItemDeleteCommand(mappingHandle.getLabel(), mappingHandle.getDescription(), mappingHandle.getType(), mappingRevision));
            }
        }

        return deleteCommands;
    }
}
