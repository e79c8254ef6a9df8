package com.torrotro.deployit.ci.artifact;

import com.torrotro.deployit.ConfigurationItem;

/**
 * Static content served by an HTTP server.
 */
@ConfigurationItem(description = "Static content served by an HTTP server")
public class StaticContent extends Folder {
}
