/*
 * Turns configuration-file mapping changes into deployment steps for a host. An added mapping must
 * name a target directory and yields one CopyStep from the source location on the local host into
 * that directory, carrying the mapping's key-value pairs as a map. A deleted mapping that is not
 * shared removes the whole target directory. A shared one removes only the files the old source
 * lists, one step per file, leaving other files there in place.
 */
package com.torrotro.deployit.mapper.artifact;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.ResolutionException;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.ci.artifact.ConfigurationFiles;
import com.torrotro.deployit.ci.artifact.mapping.ConfigurationFilesMapping;
import com.torrotro.deployit.ci.mapping.KeyValuePair;
import com.torrotro.deployit.mapper.StepGeneratingMapper;
import com.torrotro.deployit.steps.CopyStep;
import com.torrotro.deployit.steps.DeleteStep;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ConfigurationFilesToHostMapper extends StepGeneratingMapper<ConfigurationFiles, ConfigurationFilesMapping, Host> {

    public ConfigurationFilesToHostMapper(Change<Deployment> change) {
        super(change, false);
    }

    @Override
    protected void generateAdditionStepsForAddedMapping(ConfigurationFiles newSource, ConfigurationFilesMapping m, Host newTarget, List<Step> steps) {
        // isBlank also rejects null and whitespace-only values, and throwing here means no step is
        // added to the list.
        if (StringUtils.isBlank(m.getTargetDirectory())) {
            throw new ResolutionException("Target directory not specified for mapping " + m);
        }

        Map<String, String> propertyMap = KeyValuePair.toMap(m.getKeyValuePairs());
        // Source location and target host are read from the mapping, not from the newSource and
        // newTarget arguments.
        steps.add(new CopyStep(Host.getLocalHost(), m.getSource().getLocation(), m.getTarget(), m.getTargetDirectory(), propertyMap));
    }

    @Override
    protected void generateDeletionStepsForDeletedMapping(ConfigurationFiles oldSource, ConfigurationFilesMapping m, Host oldTarget, List<Step> steps) {
        if (!m.isShared()) {
            steps.add(new DeleteStep(m.getTarget(), m.getTargetDirectory()));
        }
        else {
            for (File f : oldSource.getFiles()) {
                // Only the file name is kept, so with target directory "/opt/conf" and a source
                // file "cfg/app.properties" the step deletes "/opt/conf/app.properties".
                String fileToDelete = new File(m.getTargetDirectory(), f.getName()).getPath();
                steps.add(new DeleteStep(m.getTarget(), fileToDelete));
            }
        }
    }
}
