/*
 * Declares two language constants, JAVA and JYTHON, with no further behaviour.
 */
package com.lanvelor.ad.repository.metadata;

public enum Language {
    JAVA, JYTHON
}
