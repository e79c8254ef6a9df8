/*
 * Builds a configuration item object from a map of property names to values, using descriptor
 * metadata to pick a conversion per property type. toJavaObject instantiates the target class,
 * converts each entry that has a property descriptor, and writes it straight into the field by
 * reflection; it recurses for lists of nested objects, using the property descriptor as the holder
 * for the members. Entries with no matching descriptor, and values that fail to set, are skipped
 * with debug logging, while unconvertible types abort with IllegalArgumentException.
 */
package com.lanvelor.ad.service.dto;

import com.torrotro.deployit.reflect.ConfigurationItemDescriptor;
import com.torrotro.deployit.reflect.ConfigurationItemPropertyDescriptor;
import com.torrotro.deployit.reflect.ConfigurationItemPropertyHolder;
import com.torrotro.deployit.reflect.ConfigurationItemPropertyType;
import com.torrotro.deployit.reflect.ConfigurationItemReflectionUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.util.ReflectionUtils;

public class ConfigurationItemDetailsMapDeserializer {

    /**
     * The descriptor serves both as the source of the class to instantiate and as the holder that
     * resolves property names.
     */
    public static Object toConfigurationItemDetails(ConfigurationItemDescriptor ciDescriptor, Map<String, Object> ciProperties) {
        return toJavaObject(ciDescriptor.getTypeClass(), ciDescriptor, ciProperties);
    }

    public static Object toJavaObject(Class<?> typeClass, ConfigurationItemPropertyHolder propertyHolder, Map<String, Object> properties) {
        Logger logger = Logger.getLogger(ConfigurationItemDetailsMapDeserializer.class);
        // Fails with RuntimeException before any property is read if the class cannot be
        // instantiated.
        Object ci = newInstance(typeClass);

        for (Map.Entry<String, Object> ciDetailsEntry : properties.entrySet()) {
            String propName = ciDetailsEntry.getKey();
            Object propValueFromMap = ciDetailsEntry.getValue();

            ConfigurationItemPropertyDescriptor pd = propertyHolder.getPropertyDescriptor(propName);
            if (pd != null) {

                Class<?> propertyType = pd.getPropertyClass();
                Field propertyField = pd.getPropertyField();

                // Stays null for the CI and SET_OF_CIS branches, so those fields are still
                // written, with null.
                Object propValueToSet = null;
                if (pd.getType() == ConfigurationItemPropertyType.BOOLEAN) {

                    // Null or text goes through toPropertyValue, an existing Boolean is kept as
                    // is, and anything else, such as an Integer 1, raises
                    // IllegalArgumentException.
                    if (propValueFromMap == null || propValueFromMap instanceof String) {
                        propValueToSet = ConfigurationItemReflectionUtils.toPropertyValue(pd, (String) propValueFromMap);
                    } else if (propValueFromMap instanceof Boolean) {
                        propValueToSet = propValueFromMap;
                    } else {
                        throw new IllegalArgumentException("Cannot convert value of type " + propValueFromMap.getClass().getName() + " to a value of type " + pd.getName() + " for property " + typeClass.getName() + "." + propName);
                    }

                } else if (pd.getType() == ConfigurationItemPropertyType.STRING) {

                    // The value is cast to String without a type check, so a non-string value
                    // fails here with ClassCastException rather than the IllegalArgumentException
                    // of the other branches.
                    propValueToSet = ConfigurationItemReflectionUtils.toPropertyValue(pd, (String) propValueFromMap);

                } else if (pd.getType() == ConfigurationItemPropertyType.INTEGER) {

                    if (propValueFromMap == null || propValueFromMap instanceof String) {
                        propValueToSet = ConfigurationItemReflectionUtils.toPropertyValue(pd, (String) propValueFromMap);
                    } else if (propValueFromMap instanceof Integer) {
                        propValueToSet = propValueFromMap;
                    } else {
                        throw new IllegalArgumentException("Cannot convert value of type " + propValueFromMap.getClass().getName() + " to a value of type " + pd.getName() + " for property " + typeClass.getName() + "." + propName);
                    }

                } else if (pd.getType() == ConfigurationItemPropertyType.ENUM) {

                    // The raw property class is cast only to test with isInstance whether the
                    // value is already a constant of this enum.
                    @SuppressWarnings("unchecked")
                    Class<Enum> enumPropertyType = (Class<Enum>) propertyType;
                    if (propValueFromMap == null || propValueFromMap instanceof String) {
                        propValueToSet = ConfigurationItemReflectionUtils.toPropertyValue(pd, (String) propValueFromMap);
                    } else if (enumPropertyType.isInstance(propValueFromMap)) {
                        propValueToSet = propValueFromMap;
                    } else {
                        throw new IllegalArgumentException("Cannot convert value of type " + propValueFromMap.getClass().getName() + " to a value of type " + pd.getName() + " for property " + typeClass.getName() + "." + propName);
                    }

                } else if (pd.getType() == ConfigurationItemPropertyType.LIST_OF_OBJECTS) {

                    // A null list is written as null; otherwise the result is always a new
                    // ArrayList.
                    if (propValueFromMap == null) {
                        propValueToSet = null;
                    } else if (!(propValueFromMap instanceof Collection)) {
                        throw new IllegalArgumentException("Cannot convert value of type " + propValueFromMap.getClass().getName() + " to a value of type " + pd.getName() + " for property " + typeClass.getName() + "." + propName);
                    } else {
                        List<Object> propListToSet = new ArrayList<Object>();
                        for (Object eachListValue : (Collection<?>) propValueFromMap) {
                            // Members that are not maps are dropped: a collection holding one map
                            // and one string yields a list of one nested object.
                            if (eachListValue instanceof Map) {
                                propListToSet.add(toJavaObject(pd.getCollectionMemberClass(), pd, (Map) eachListValue));
                            }
                        }
                        propValueToSet = propListToSet;
                    }

                } else if (pd.getType() == ConfigurationItemPropertyType.SET_OF_STRINGS) {

                    if (propValueFromMap == null) {
                        propValueToSet = null;
                    } else if (!(propValueFromMap instanceof Collection)) {
                        throw new IllegalArgumentException("Cannot convert value of type " + propValueFromMap.getClass().getName() + " to a value of type " + pd.getName() + " for property " + typeClass.getName() + "." + propName);
                    } else {
                        // Members are copied unchecked into a HashSet, so duplicates collapse:
                        // ["a", "a", "b"] becomes a set of two.
                        Set<Object> propSetToSet = new HashSet<Object>();
                        for (Object eachListValue : (Collection<?>) propValueFromMap) {
                            propSetToSet.add(eachListValue);
                        }
                        propValueToSet = propSetToSet;
                    }

                } else if ((pd.getType() == ConfigurationItemPropertyType.CI) || (pd.getType() == ConfigurationItemPropertyType.SET_OF_CIS)) {

                    logger.debug("Property " + typeClass.getName() + "." + propName + " is of " + pd.getType() + " type");

                } else {

                    // Any other property type stops the whole conversion, discarding the partly
                    // filled object.
                    throw new IllegalArgumentException("Property " + typeClass.getName() + "." + propName + " is of the unspported type " + pd.getType());

                }

                try {
                    // Lets private fields be written directly, so setters on the class are not
                    // called.
                    propertyField.setAccessible(true);
                    ReflectionUtils.setField(propertyField, ci, propValueToSet);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Set property " + propName + " to have value " + propValueToSet);
                    }
                } catch (Exception exc) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Skipping property " + propName, exc);
                    }
                }
            } else if (logger.isDebugEnabled()) {
                logger.debug("No property " + propName + " found in " + typeClass);
            }
        }

        return ci;
    }

    /**
     * Uses Class.newInstance, so the class needs an accessible no-argument constructor; any
     * failure, including one thrown by that constructor, is wrapped in a RuntimeException.
     */
    private static Object newInstance(Class<?> targetClass) {
        try {
            return targetClass.newInstance();
        } catch (Exception exc) {
            throw new RuntimeException("Cannot deserialize Map to specific CI class", exc);
        }
    }
}
