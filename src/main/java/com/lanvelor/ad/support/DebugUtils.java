/*
 * Formats steps or classes as numbered lists with one entry per line for debug output. The three
 * methods share one layout and differ only in the text printed for each entry.
 */
package com.lanvelor.ad.support;

import com.lanvelor.ad.repository.metadata.Step;

/**
 * Utility functions to print objects for debugging.
 */
public class DebugUtils {
    public static String stepTypesToString(Iterable<? extends Step> steps) {
        StringBuffer buf = new StringBuffer();
        buf.append("[\n");
        int i = 0;
        for (Step step : steps) {
            // Numbering starts at 1 because i is pre-incremented. Classes Foo and Bar give "[", "1
            // : Foo", "2 : Bar" and "]" on separate lines, and an empty input gives only "[" and
            // "]".
            buf.append(++i + " : ");
            buf.append(step.getClass().getSimpleName());
            buf.append("\n");
        }
        buf.append("]");
        return buf.toString();
    }

    public static String stepDescriptionsToString(Iterable<? extends Step> steps) {
        StringBuffer buf = new StringBuffer();
        buf.append("[\n");
        int i = 0;
        for (Step step : steps) {
            buf.append(++i + " : ");
            buf.append(step.getDescription());
            buf.append("\n");
        }
        buf.append("]");
        return buf.toString();
    }

    public static String classesToString(Class<?>[] classes) {
        StringBuffer buf = new StringBuffer();
        buf.append("[\n");
        int i = 0;
        for (Class<?> clazz : classes) {
            buf.append(++i + " : ");
            buf.append(clazz.getSimpleName());
            buf.append("\n");
        }
        buf.append("]");
        return buf.toString();
    }
}
