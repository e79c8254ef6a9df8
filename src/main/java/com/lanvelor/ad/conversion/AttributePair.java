package com.lanvelor.ad.conversion;

/**
 * A key and its value, as parsed from an attribute string.
 */
public class AttributePair {

    private final String key;

    private final String value;

    public AttributePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
