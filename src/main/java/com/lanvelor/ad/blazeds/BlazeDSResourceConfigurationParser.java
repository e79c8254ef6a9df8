/*
 * Reads the BlazeDS services configuration from classpath resources instead of from files. parse
 * sets the configuration and installs its own resource resolver, loads the root document, prepares
 * the expression query and then parses the top-level settings. Included files are loaded through
 * that same resolver.
 */
package com.lanvelor.ad.blazeds;

import flex.messaging.config.ConfigurationFileResolver;
import flex.messaging.config.ServicesConfiguration;
import flex.messaging.config.XPathServerConfigurationParser;

import java.io.InputStream;

import org.w3c.dom.Document;

/**
 * Modification to BlazeDS configuration parsing so that
 * the configuration files can be found in application classpath.
 */
public class BlazeDSResourceConfigurationParser extends XPathServerConfigurationParser {

    /**
     * Default constructor.
     */
    public BlazeDSResourceConfigurationParser() {
        super();
    }

    /**
     * The resolver passed in is ignored, so every lookup, including included files, goes to the
     * classpath.
     */
    public void parse(String path, ConfigurationFileResolver fileResolver, ServicesConfiguration config) {
        this.config = config;
        // Must be set before parseTopLevelConfig, which reads included files through this field.
        this.fileResolver = new ResourceFileResolver();
        Document doc = loadDocument(path, this.fileResolver.getConfigurationFile(path));
        initializeExpressionQuery();
        parseTopLevelConfig(doc);
    }

    public class ResourceFileResolver implements ConfigurationFileResolver {

        public InputStream getConfigurationFile(String path) {
            // Paths are resource names for the class loader, so a missing resource fails right
            // away with a RuntimeException instead of returning null.
            InputStream inputStream = getClass().getClassLoader().getResourceAsStream(path);
            if (inputStream == null) {
                throw new RuntimeException("Unable to load " + path + " as a resource.");
            }
            return inputStream;
        }

        public InputStream getIncludedFile(String path) {
            InputStream inputStream = getClass().getClassLoader().getResourceAsStream(path);
            if (inputStream == null) {
                throw new RuntimeException("Unable to load " + path + " as a resource.");
            }
            return inputStream;
        }

        /**
         * Resources are loaded by absolute name, so there is no stack of included files to unwind.
         */
        public void popIncludedFile() {}
    }
}
