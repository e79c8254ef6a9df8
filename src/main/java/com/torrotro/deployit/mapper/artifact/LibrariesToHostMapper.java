/*
 * Turns library mapping changes into deployment steps for a host, in the same way as for
 * configuration files. An added mapping needs a non-blank target directory and yields one CopyStep
 * from the local host. Deleting an unshared mapping removes the directory, and deleting a shared
 * one removes each listed file.
 */
package com.torrotro.deployit.mapper.artifact;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.ResolutionException;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.ci.artifact.Libraries;
import com.torrotro.deployit.ci.artifact.mapping.LibrariesMapping;
import com.torrotro.deployit.mapper.StepGeneratingMapper;
import com.torrotro.deployit.steps.CopyStep;
import com.torrotro.deployit.steps.DeleteStep;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LibrariesToHostMapper extends StepGeneratingMapper<Libraries, LibrariesMapping, Host> {

    public LibrariesToHostMapper(Change<Deployment> change) {
        super(change, false);
    }

    @Override
    protected void generateAdditionStepsForAddedMapping(Libraries newSource, LibrariesMapping m, Host newTarget, List<Step> steps) {
        if (StringUtils.isBlank(m.getTargetDirectory())) {
            throw new ResolutionException("Target directory not specified for mapping " + m);
        }

        // Unlike the configuration-file copy, no key-value map is passed to CopyStep.
        steps.add(new CopyStep(Host.getLocalHost(), m.getSource().getLocation(), m.getTarget(), m.getTargetDirectory()));
    }

    @Override
    protected void generateDeletionStepsForDeletedMapping(Libraries oldSource, LibrariesMapping m, Host oldTarget, List<Step> steps) {
        if (!m.isShared()) {
            steps.add(new DeleteStep(m.getTarget(), m.getTargetDirectory()));
        }
        else {
            // Each name is joined to the target directory, so "lib/a.jar" under "/srv/lib" is
            // deleted as "/srv/lib/a.jar".
            for (File f : oldSource.getFiles()) {
                String fileToDelete = new File(m.getTargetDirectory(), f.getName()).getPath();
                steps.add(new DeleteStep(m.getTarget(), fileToDelete));
            }
        }
    }
}
