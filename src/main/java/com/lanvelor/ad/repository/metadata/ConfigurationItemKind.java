package com.lanvelor.ad.repository.metadata;

/**
 * Different kinds of configuration items.
 */
public enum ConfigurationItemKind {
    /**
     * Declaration order fixes ordinal() and the order of values().
     */
    BASIC, RELATION, CI;
}
