package com.torrotro.deployit.reflect;

/**
 *  Enumeration defining the types of fields in the Configuration Item Descriptor.
 *
 */
public enum ConfigurationItemPropertyType {
    /**
     * UNSUPPORTED marks a Set whose member type is neither String nor Serializable.
     */
    BOOLEAN, INTEGER, STRING, ENUM, LIST_OF_OBJECTS, SET_OF_STRINGS, CI, SET_OF_CIS, UNSUPPORTED;
}
