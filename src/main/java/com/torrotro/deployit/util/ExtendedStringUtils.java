/*
 * String helpers for quoting a value that contains spaces or quotes, and for joining a collection
 * through a Transformer with a separator.
 */
package com.torrotro.deployit.util;

import java.util.Collection;

import org.apache.commons.collections.Transformer;
import org.apache.commons.collections.iterators.TransformIterator;
import org.apache.commons.lang.StringUtils;

public class ExtendedStringUtils {

    public static final String DEFAULT_JOIN_SEPARATOR = ",";

    public static String getQuotedString(String str) {
        if (StringUtils.isEmpty(str))
            return "";
        // For example my app becomes "my app" while app is returned unchanged; quotes inside the
        // value are left as they are.
        return StringUtils.containsAny(str, " '\"") ? "\"" + str + "\"" : str;
    }
    
    public static <T> String join(Collection<T> itemsToJoin, Transformer toStringGenerator) {
        return join(itemsToJoin, toStringGenerator, DEFAULT_JOIN_SEPARATOR);
    }

    public static <T> String join(Collection<T> itemsToJoin, Transformer toStringGenerator, String separator) {
        // Items are transformed lazily as StringUtils joins them; an empty collection gives an
        // empty string.
        return StringUtils.join(new TransformIterator(itemsToJoin.iterator(), toStringGenerator), separator);
    }

}
