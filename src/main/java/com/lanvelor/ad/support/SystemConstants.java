package com.lanvelor.ad.support;

/**
 * Contains system-related constants.
 */
public class SystemConstants {
    /**
     * Read once at class load. Falls back to "\n" when the property is unset.
     */
    static final String lineSeparator = System.getProperty("line.separator", "\n");

    /**
     * Get the operating system's line separator.
     * @return A line separator.
     */
    public static String getLineSeparator() {
        return lineSeparator;
    }
}
