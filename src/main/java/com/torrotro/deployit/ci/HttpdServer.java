/*
 * Describes an HTTP server configuration item, with a nested check that virtual host strings have
 * the form hostname:portnumber.
 */
package com.torrotro.deployit.ci;

import com.torrotro.deployit.BaseConfigurationItem;
import com.torrotro.deployit.ConfigurationItem;

/**
 * An HTTP server that serves static content.
 */
@ConfigurationItem(description = "An HTTP server")
public class HttpdServer extends BaseConfigurationItem {

    /**
     * A virtual host definition of the form &lt;hostname&gt;:&lt;portnumber&gt;.
     */
    public static class HostAndPort {

        public HostAndPort(String hostAndPort) {
            // A null definition yields no parts, so it fails the check below.
            String[] parts = hostAndPort == null ? new String[0] : hostAndPort.split(":");
            if (parts.length != 2 || parts[0].length() == 0 || !parts[1].matches("\\d{1,5}")) {
                throw new IllegalArgumentException("Invalid virtual host definition " + hostAndPort + ", expected <hostname>:<portnumber>");
            }
        }
    }
}
