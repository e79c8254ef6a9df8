package com.torrotro.deployit.hostsession;

import com.torrotro.deployit.exception.RuntimeIOException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

/**
 * What the local and the SSH host file do alike: writing a local file or a resource through put(InputStream, long).
 */
public abstract class BaseHostFile implements HostFile {

    public void put(File localFile) {
        put(new FileSystemResource(localFile));
    }

    public void put(Resource resource) {
        try {
            InputStream in = resource.getInputStream();
            try {
                put(in, -1);
            } finally {
                in.close();
            }
        } catch (IOException exc) {
            throw new RuntimeIOException("Cannot write " + this + " from " + resource, exc);
        }
    }
}
