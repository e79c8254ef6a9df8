package com.torrotro.deployit.hostsession;

import java.io.InputStream;

/**
 * Get hold of a input stream of a transformed <code>HostFile</code> so that is can be used by for example REST endpoints. A <code>HostFileInputStreamTransformer</code> can be specified on a
 * <code>HostFile</code>.
 */
public interface HostFileInputStreamTransformer {

    /**
     * Performs the transformation and returns an input stream containing the transformed <code>HostFile</code>. This method does not close any originating streams.
     * 
     * @param hostFile
     *            to transform.
     * @return the transformed input stream.
     */
    InputStream transform(HostFile hostFile);
}
