/*
 * A serializable key and value pair, with a helper that folds a list of pairs into a map.
 */
package com.torrotro.deployit.ci.mapping;

import com.torrotro.deployit.ConfigurationItemProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeyValuePair implements Serializable {

    @ConfigurationItemProperty
    private String key;

    @ConfigurationItemProperty
    private String value;

    /**
     * A repeated key keeps its last value; a null list gives an empty map.
     */
    public static Map<String, String> toMap(List<KeyValuePair> pairs) {
        // Each call builds a fresh HashMap and only reads the list. Example: the pairs (port, 80)
        // and then (port, 8080) give {port=8080}, and a null key is kept as the map's null key.
        Map<String, String> map = new HashMap<String, String>();
        if (pairs != null) {
            for (KeyValuePair pair : pairs) {
                map.put(pair.getKey(), pair.getValue());
            }
        }
        return map;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
