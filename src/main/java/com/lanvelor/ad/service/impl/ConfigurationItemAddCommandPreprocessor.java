/*
 * Expands the addition of a deployment into extra add commands, one for each default mapping
 * between the members of its source package and the members of its target environment. The
 * deployment's package and environment are read through the change plan's design view. Mapping
 * descriptors are collected from the descriptor repository. Each pair of package member and
 * environment member gets the first mapping descriptor whose source and target types match its own
 * type, superclasses or interfaces. Each match is created by reflection and wrapped as a new
 * ConfigurationItemAddCommand, and any other type gets an empty list.
 */
package com.lanvelor.ad.service.impl;

import com.lanvelor.ad.dao.ConfigurationItemHandleDao;
import com.lanvelor.ad.repository.ConfigurationItemTypeDescriptorRepository;
import com.lanvelor.ad.repository.metadata.ChangePlan;
import com.lanvelor.ad.repository.metadata.ConfigurationItemHandle;
import com.lanvelor.ad.repository.metadata.ConfigurationItemRevision;
import com.lanvelor.ad.repository.resolvers.RepositoryView;
import com.lanvelor.ad.support.LabelGenerator;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.DeploymentPackage;
import com.torrotro.deployit.ci.Environment;
import com.torrotro.deployit.ci.mapping.Mapping;
import com.torrotro.deployit.ci.security.PermissionScheme;
import com.torrotro.deployit.reflect.ConfigurationItemDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public class ConfigurationItemAddCommandPreprocessor {

    @Autowired
    private final ConfigurationItemTypeDescriptorRepository repository;

    @Autowired
    public ConfigurationItemHandleDao configurationItemHandleDao;

    public ConfigurationItemAddCommandPreprocessor(ConfigurationItemTypeDescriptorRepository repository, ConfigurationItemHandleDao configurationItemHandleDao) {
        this.repository = repository;
        this.configurationItemHandleDao = configurationItemHandleDao;
    }

    /**
     * The list holds only extra commands, never addCommand itself. The type must equal the
     * Deployment class name exactly.
     */
    public List<ConfigurationItemAddCommand> preprocessAddCommand(ChangePlan changePlan, ConfigurationItemAddCommand addCommand) {
        String type = addCommand.getType();

        if (type.equals(Deployment.class.getName())) {
            return createDefaultMappings(changePlan, addCommand);
        }

        // This empty list cannot be modified, so callers must not add to it.
        return Collections.emptyList();
    }

    private List<ConfigurationItemAddCommand> createDefaultMappings(ChangePlan changePlan, ConfigurationItemAddCommand addCommand) {
        Collection<ConfigurationItemDescriptor> mappingDescriptors = new ArrayList<>();
        List<ConfigurationItemAddCommand> commands = new ArrayList<>();
        RepositoryView view = RepositoryView.getDesignView(changePlan);

        ConfigurationItemRevision deploymentRevision = addCommand.getNewRevision();
        // This scheme may be null; if it is set, it is passed on to every mapping made below.
        PermissionScheme permissionScheme = deploymentRevision.getPermissionScheme();

        // A deployment that is given its mappings, as a replayed export is, gets no default ones beside them.
        if (!deploymentRevision.getRelatedCiHandles("mappings").isEmpty()) {
            return commands;
        }

        ConfigurationItemHandle packageHandle = deploymentRevision.getRelatedCiHandle("source");
        ConfigurationItemHandle targetHandle = deploymentRevision.getRelatedCiHandle("target");

        // The source must be typed exactly as DeploymentPackage and the target exactly as
        // Environment, going by type name; any other pair yields no mappings.
        if (!packageHandle.getType().equals(DeploymentPackage.class.getName()) ||
                !targetHandle.getType().equals(Environment.class.getName())) {
            return commands;
        }

        ConfigurationItemRevision packageRevision = view.getViewRevision(packageHandle);
        ConfigurationItemRevision targetRevision = view.getViewRevision(targetHandle);

        // Sets merge artifacts and resources, so a handle found in both lists, going by handle
        // equality, is paired only once.
        Set<ConfigurationItemHandle> packageMemberHandles = new HashSet<>();
        packageMemberHandles.addAll(packageRevision.getRelatedCiHandles("deployableArtifacts"));
        packageMemberHandles.addAll(packageRevision.getRelatedCiHandles("middlewareResources"));

        Set<ConfigurationItemHandle> envMemberHandles = new HashSet<>();
        envMemberHandles.addAll(targetRevision.getRelatedCiHandles("members"));

        if (packageMemberHandles.isEmpty() || envMemberHandles.isEmpty()) {
            return commands;
        }

        // The candidates are built once per call and include every descriptor that is Mapping
        // itself or lists Mapping among its superclasses.
        for (ConfigurationItemDescriptor eachTD : repository.getDescriptors()) {
            if (eachTD.getSuperClasses().contains(Mapping.class.getName()) || eachTD.getType().equals(Mapping.class.getName())) {
                mappingDescriptors.add(eachTD);
            }
        }

        // Every package member is paired with every environment member, giving at most one mapping
        // per pair. For example, 2 artifacts and 3 environment members give up to 6 commands.
        for (ConfigurationItemHandle packageMemberHandle : packageMemberHandles) {
            String packageMemberType = packageMemberHandle.getType();

            for (ConfigurationItemHandle envMemberHandle : envMemberHandles) {
                String envMemberType = envMemberHandle.getType();

                // A member whose type has no descriptor is skipped for this pair.
                ConfigurationItemDescriptor packageMemberDescriptor = repository.getDescriptor(packageMemberType);
                if (packageMemberDescriptor == null) {
                    continue;
                }

                ConfigurationItemDescriptor envMemberDescriptor = repository.getDescriptor(envMemberType);
                if (envMemberDescriptor == null) {
                    continue;
                }

                // The order of these lists sets the match priority: the concrete type comes first,
                // then superclasses, then interfaces without Serializable.
                List<String> pkgMemberClassesList = new ArrayList<>();
                pkgMemberClassesList.add(packageMemberType);
                pkgMemberClassesList.addAll(packageMemberDescriptor.getSuperClasses());
                pkgMemberClassesList.addAll(packageMemberDescriptor.getInterfacesWithoutSerializable());

                List<String> envMemberClassesList = new ArrayList<>();
                envMemberClassesList.add(envMemberType);
                envMemberClassesList.addAll(envMemberDescriptor.getSuperClasses());
                envMemberClassesList.addAll(envMemberDescriptor.getInterfacesWithoutSerializable());

                ConfigurationItemDescriptor mappingDescriptor = findAppropriateMappingDescriptor(pkgMemberClassesList, envMemberClassesList, mappingDescriptors);

                if (mappingDescriptor != null) {
                    commands.add(createMappingAddCommand(
                            view,
                            packageHandle,
                            packageMemberHandle,
                            envMemberHandle,
                            mappingDescriptor,
                            addCommand,
                            permissionScheme
                    ));
                }
            }
        }
        return commands;
    }

    /**
     * The package-side type changes slowest, so its most specific type wins first, then the
     * environment side's, then descriptor order. For a member typed A with superclass B and target
     * C, a descriptor for A to C beats one for B to C. The result is null when nothing matches.
     */
    private ConfigurationItemDescriptor findAppropriateMappingDescriptor(List<String> pkgMemberClassesList, List<String> envMemberClassesList, Collection<ConfigurationItemDescriptor> mappingDescriptors) {
        for (String pkgMemberClassType : pkgMemberClassesList) {
            for (String envMemberClassType : envMemberClassesList) {
                for (ConfigurationItemDescriptor mappingDescriptor : mappingDescriptors) {
                    if (mappingDescriptor.getMappingSourceType().equals(pkgMemberClassType) &&
                            mappingDescriptor.getMappingTargetType().equals(envMemberClassType)) {
                        return mappingDescriptor;
                    }
                }
            }
        }
        return null;
    }

    private ConfigurationItemAddCommand createMappingAddCommand(RepositoryView view, ConfigurationItemHandle packageHandle, ConfigurationItemHandle packageMemberHandle, ConfigurationItemHandle envMemberHandle, ConfigurationItemDescriptor mappingDescriptor, ConfigurationItemAddCommand addCommand, PermissionScheme permissionScheme) {
        Mapping<?, ?> mapping;
        try {
            // The mapping type must be loadable and have a public no-argument constructor; any
            // failure stops the whole preprocessing with a RuntimeException.
            mapping = (Mapping<?, ?>) Class.forName(mappingDescriptor.getType()).newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Unable to generate mapping", e);
        }

        ConfigurationItemRevision mappingRevision = new ConfigurationItemRevision(mapping);
        // The mapping links the package member, not the package, to the environment member.
        mappingRevision.addRelatedCiHandle("source", packageMemberHandle);
        mappingRevision.addRelatedCiHandle("target", envMemberHandle);

        // The deployment's scheme is found again as a handle by its label.
        if (permissionScheme != null)
            mappingRevision.setPermissionSchemeHandle(configurationItemHandleDao.findByLabel(permissionScheme.getLabel()));

        // The label reads "X to Y for Z", with X from LabelGenerator for the package member, Y the
        // environment member's label and Z the deployment's label. The description is left empty.
        return new ConfigurationItemAddCommand(
                LabelGenerator.makeApplicationAndVersionLessLabel(packageHandle, packageMemberHandle, view) +
                        " to " + envMemberHandle.getLabel()
                        + " for " + addCommand.getLabel(),
                "",
                mappingDescriptor.getType(), mappingRevision);
    }

}
