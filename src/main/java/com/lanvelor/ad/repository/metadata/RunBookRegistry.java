/*
 * Collects the run books supplied by PluginLoader when Spring injects it and hands them out as a
 * read-only view of the same list.
 */
package com.lanvelor.ad.repository.metadata;

import com.lanvelor.ad.plugin.PluginLoader;
import com.torrotro.deployit.RunBook;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds all the runbooks supplied by the plugin loader.
 */
public class RunBookRegistry {

    private final Collection<RunBook> runBooks = new ArrayList<RunBook>();

    public Collection<RunBook> getRunBooks() {
        return Collections.unmodifiableCollection(runBooks);
    }

    @Autowired
    public void setPluginLoader(PluginLoader pluginLoader) {
        // Each call appends to the list and nothing is cleared, so a second injection would add
        // the run books again.
        runBooks.addAll(pluginLoader.getRunBooks());
    }
}
