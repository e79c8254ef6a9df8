/*
 * Scans the program's classpath and then each jar in a plug-in folder for classes annotated as
 * configuration items, and turns the Jython scripts under plugins/ in those jars into run books.
 * The constructor does all the work. Found types collect in one list and failure messages in
 * another, and both go to the descriptor repository at the end; that repository then becomes the
 * descriptor factory's helper. All plug-in jars share one class loader whose parent is the
 * program's loader, so plug-in classes can see program classes.
 */
package com.lanvelor.ad.plugin;

import com.lanvelor.ad.repository.ConfigurationItemTypeDescriptorRepository;
import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.RunBook;
import com.torrotro.deployit.reflect.ConfigurationItemDescriptorFactory;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * Loads the configuration item types of the program and of the plug-in jars in the plug-in folder into the
 * descriptor repository, and makes a run book of every Jython script under plugins/ in those jars. What
 * cannot be loaded is logged.
 */
public class PluginLoader {

    private static final String CI_PACKAGE = "com/torrotro/deployit/";

    private static final String RUN_BOOK_FOLDER = "plugins/";

    private final List<RunBook> runBooks = new ArrayList<RunBook>();

    private final List<String> loadingErrors = new ArrayList<String>();

    private final List<Class<?>> configurationItemTypes = new ArrayList<Class<?>>();

    public PluginLoader(ConfigurationItemTypeDescriptorRepository descriptorRepository, File pluginFolder) throws IOException {
        ClassLoader programClassLoader = getClass().getClassLoader();
        for (Resource each : new PathMatchingResourcePatternResolver(programClassLoader).getResources("classpath*:" + CI_PACKAGE + "**/*.class")) {
            String url = each.getURL().toString();
            // The resource URL is cut at the last occurrence of the package path, which leaves a
            // relative name such as com/torrotro/deployit/x/Y.class, the same form that jar entry
            // names have below.
            addIfConfigurationItem(url.substring(url.lastIndexOf(CI_PACKAGE)), programClassLoader);
        }

        List<File> jars = new ArrayList<File>();
        List<URL> jarUrls = new ArrayList<URL>();
        File[] files = pluginFolder.listFiles();
        // listFiles returns null when the folder is missing or is not a directory; then no jars
        // are scanned and the plug-in loader has an empty URL list.
        if (files != null) {
            for (File each : files) {
                if (each.getName().endsWith(".jar")) {
                    jars.add(each);
                    jarUrls.add(each.toURI().toURL());
                }
            }
        }
        // The loader gets every jar URL before any jar is scanned, so a class in one jar can
        // resolve types from another.
        ClassLoader pluginClassLoader = new URLClassLoader(jarUrls.toArray(new URL[jarUrls.size()]), programClassLoader);
        for (File jar : jars) {
            logger.info("Loading plug-in " + jar);
            JarFile jarFile = new JarFile(jar);
            try {
                for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements();) {
                    String name = entries.nextElement().getName();
                    if (name.endsWith(".class")) {
                        addIfConfigurationItem(name, pluginClassLoader);
                    } else if (name.startsWith(RUN_BOOK_FOLDER) && name.endsWith(".py")) {
                        try {
                            runBooks.add(new DelegatingJythonRunBook(pluginClassLoader, name));
                        } catch (Throwable exc) {
                            logError("Cannot load run book " + name + " of plug-in " + jar + ": " + exc, exc);
                        }
                    }
                }
            } finally {
                jarFile.close();
            }
        }

        descriptorRepository.loadConfigurationItems(configurationItemTypes, loadingErrors);
        ConfigurationItemDescriptorFactory.setHelper(descriptorRepository);
        logger.info("Loaded " + descriptorRepository.getDescriptors().size() + " configuration item types and " + runBooks.size() + " run books, "
                + loadingErrors.size() + " errors");
    }

    private void addIfConfigurationItem(String classFileName, ClassLoader classLoader) {
        // For example, com/torrotro/deployit/x/Y.class becomes com.torrotro.deployit.x.Y, which
        // assumes the name ends in .class.
        String className = classFileName.substring(0, classFileName.length() - ".class".length()).replace('/', '.');
        try {
            // Passing false loads the class without initializing it, so scanning a class does not
            // run its static initializers.
            Class<?> type = Class.forName(className, false, classLoader);
            if (type.isAnnotationPresent(ConfigurationItem.class)) {
                configurationItemTypes.add(type);
            }
        } catch (Throwable exc) {
            logError("Cannot load class " + className + ": " + exc, exc);
        }
    }

    private void logError(String message, Throwable exc) {
        logger.error(message, exc);
        loadingErrors.add(message);
    }

    public Collection<? extends RunBook> getRunBooks() {
        return runBooks;
    }

    private static final Logger logger = Logger.getLogger(PluginLoader.class);
}
