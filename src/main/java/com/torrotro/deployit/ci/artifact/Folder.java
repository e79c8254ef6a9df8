package com.torrotro.deployit.ci.artifact;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An artifact that is a directory of files. Its name, which is the name of the directory in the package unless
 * the package says otherwise, identifies it across versions.
 */
public abstract class Folder extends NamedDeployableArtifact {

    /**
     * @return the files in the folder's location, none if it is no directory
     */
    public List<File> getFiles() {
        File[] files = new File(getLocation()).listFiles();
        return files == null ? Collections.<File> emptyList() : Arrays.asList(files);
    }
}
