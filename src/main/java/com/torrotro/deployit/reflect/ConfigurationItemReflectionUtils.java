/*
 * Compares configuration items property by property through their descriptors, and builds modified
 * copies of them. isSimilar and isIdentical both unwrap ConfigurationItemProxy instances and
 * require both items to resolve to the same descriptor. They then walk its property descriptors,
 * checking either only the identifying properties or all of them. Each value pair goes through a
 * per-type rule, and list elements are compared recursively with their own descriptors.
 * overrideProperties creates a fresh instance from the descriptor, copies every property value,
 * applies string overrides converted by toPropertyValue, and finally carries over label,
 * description and permission scheme.
 */
package com.torrotro.deployit.reflect;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.ci.artifact.DeployableArtifact;
import com.torrotro.deployit.ci.security.PermissionScheme;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.util.ExtendedFileUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.BooleanUtils;

public class ConfigurationItemReflectionUtils {

    /**
     * Returns the real CI that is contained in a {@link ConfigurationItemProxy} if the supplied object is an instance
     * of that class. Otherwise the supplied object is simply returned.
     */
    public static <T> T getRealConfigurationItem(T possibleCiProxy) {
        if (possibleCiProxy instanceof ConfigurationItemProxy) {
            // The cast to T is unchecked, so the backing object's type is not verified here; it is
            // returned as whatever type the caller expects.
            return (T) ((ConfigurationItemProxy) possibleCiProxy).getBackingObject();
        } else {
            return possibleCiProxy;
        }
    }

    /**
     * Returns true if the supplied {@code ci2} has the same property values for the identifying fields as the supplied
     * {@code ci1}.
     */
    @SuppressWarnings("unchecked")
    public static boolean isSimilar(Serializable ci1, Serializable ci2) {
        return compareProperties(ci1, ci2, true);
    }

    /**
     * Returns true if the values for all properties of {@code ci2} have the same value as in {@code ci1}.
     */
    public static boolean isIdentical(Serializable ci1, Serializable ci2) {
        return compareProperties(ci1, ci2, false);
    }

    /**
     * Null on either side yields false rather than an exception, so isIdentical(null, null) is
     * false. Proxies are unwrapped before the descriptor lookup, so the backing CI's class decides
     * the type.
     */
    @SuppressWarnings("unchecked")
    private static boolean compareProperties(Serializable ci1, Serializable ci2, boolean compareIdentifyingPropertiesOnly) {
        if (ci1 == null || ci2 == null) {
            return false;
        }
        ci1 = getRealConfigurationItem(ci1);
        ci2 = getRealConfigurationItem(ci2);

        // An argument without a descriptor is treated as a caller error and throws, while two
        // valid CIs of different types merely compare unequal.
        ConfigurationItemDescriptor desc = ConfigurationItemDescriptorFactory.getDescriptor(ci1);
        if (desc == null) {
            throw new IllegalArgumentException("First argument is not a CI, it is of class " + ci1.getClass().getName());
        }
        ConfigurationItemDescriptor desc2 = ConfigurationItemDescriptorFactory.getDescriptor(ci2);
        if (desc2 == null) {
            throw new IllegalArgumentException("Second argument is not a CI, it is of class " + ci2.getClass().getName());
        }
        // This is a reference comparison: two CIs count as the same type only when the factory
        // returns the very same descriptor object for both.
        if (desc != desc2) {
            return false;
        }

        return compareProperties(desc.getPropertyDescriptors(), ci1, ci2, compareIdentifyingPropertiesOnly);
    }

    /**
     * Returns false as soon as one selected property differs. If no property was selected at all,
     * for example isSimilar on a type with no identifying properties, the result is false rather
     * than true. List elements are also compared through here, with the flag set to false.
     */
    private static boolean compareProperties(ConfigurationItemPropertyDescriptor[] propertyDescriptors, Serializable ci1, Serializable ci2,
                                             boolean compareIdentifyingPropertiesOnly) {
        boolean noComparisionDone = true;
        for (ConfigurationItemPropertyDescriptor pd : propertyDescriptors) {
            if (!compareIdentifyingPropertiesOnly || pd.isIdentifying()) {
                noComparisionDone = false;
                Object val1 = pd.getPropertyValueFromConfigurationItem(ci1);
                Object val2 = pd.getPropertyValueFromConfigurationItem(ci2);

                if (!comparePropertyValues(pd, val1, val2)) {
                    return false;
                }
            }
        }

        if (noComparisionDone) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Two nulls are equal; one null against a value is not. For two non-null values the first
     * matching rule wins: the location field declared on DeployableArtifact compares file
     * contents, object lists compare element by element, CI references always count as equal, sets
     * of CIs compare as sets, and everything else uses equals.
     */
    private static boolean comparePropertyValues(ConfigurationItemPropertyDescriptor pd, Object val1, Object val2) {
        if (val1 == null) {
            if (val2 != null) {
                return false;
            }
        } else if (val2 == null) {
            return false;
        } else {
            // Matched by field name and exact declaring class, so a location field declared in a
            // subclass falls through to the later rules.
            if (pd.getPropertyField().getName().equals("location") && pd.getPropertyField().getDeclaringClass() == DeployableArtifact.class) {
                return compareDeployableArtifactContents(val1, val2);
            } else if (pd.getType() == ConfigurationItemPropertyType.LIST_OF_OBJECTS) {
                return compareListOfObjectsProperties(pd, val1, val2);
            } else if (pd.getType() == ConfigurationItemPropertyType.CI) {
                // Referenced CIs are not inspected, so two items pointing at different CIs still
                // compare equal on this property.
                return true;
            } else if (pd.getType() == ConfigurationItemPropertyType.SET_OF_CIS) {
                return compareSetOfCIS((Set<?>) val1, (Set<?>) val2);
            } else if (!val1.equals(val2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Order is ignored, so {a, b} matches {b, a}; element equality comes from the elements' own
     * equals and hashCode.
     */
    private static boolean compareSetOfCIS(Set<?> val1, Set<?> val2) {

        // The size check together with containment in both directions rejects, for example, a
        // two-element set compared with a three-element superset.
        if (val1.size() != val2.size()) {
            return false;
        }

        if (val1.containsAll(val2) && val2.containsAll(val1)) {
            return true;
        }
        return false;
    }

    /**
     * Both values are cast to List and each element to Serializable. Lists of different length
     * differ. Elements at the same index are compared over all their properties, using the list's
     * element descriptors.
     */
    private static boolean compareListOfObjectsProperties(ConfigurationItemPropertyDescriptor pd, Object val1, Object val2) {
        List<?> l1 = (List<?>) val1;
        List<?> l2 = (List<?>) val2;
        if (l1.size() != l2.size()) {
            return false;
        }
        for (int i = 0; i < l1.size(); i++) {
            Serializable li1 = (Serializable) l1.get(i);
            Serializable li2 = (Serializable) l2.get(i);
            if (!compareProperties(pd.getListObjectPropertyDescriptors(), li1, li2, false)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Both values must be Strings, which are read as local file paths; any other combination
     * yields false. An I/O failure while reading either file is rethrown unchecked as
     * RuntimeIOException.
     */
    private static boolean compareDeployableArtifactContents(Object val1, Object val2) {
        if (val1 != null && val1 instanceof String && val2 != null && val2 instanceof String) {
            File file1 = new File((String) val1);
            File file2 = new File((String) val2);
            try {
                return ExtendedFileUtils.contentEquals(file1, file2);
            } catch (IOException exc) {
                throw new RuntimeIOException("Cannot compare files " + file1 + " and " + file2, exc);
            }
        }
        return false;
    }

    /**
     * Clones a CI with the same properties as {@code ci}, but where the property values of any properties
     * presented in {@code propertyOverrides} are overridden with the values specified. Identifying properties cannot be
     * overridden.
     * @param ci a CI to clone
     * @param propertyOverrides a map containing overridden property names and values
     * @return clone of {@code ci} with overridden properties
     */
    public static Serializable overrideProperties(Serializable ci, Map<String, String> propertyOverrides) {

        // The proxy is unwrapped so the copy has the backing CI's type; checkNotNull throws
        // NullPointerException for a null ci.
        ci = getRealConfigurationItem(ci);
        ConfigurationItemDescriptor ciDescriptor = ConfigurationItemDescriptorFactory.getDescriptor(Preconditions.checkNotNull(ci));
        if (ciDescriptor == null) {
            throw new IllegalArgumentException("Unknown CI type " + ci.getClass());
        }
        // The fresh instance receives each property value read from the source, so before
        // overrides it matches the source on every descriptor property.
        Serializable copyOfCi = (Serializable) ciDescriptor.newInstance();

        for (ConfigurationItemPropertyDescriptor spd : ciDescriptor.getPropertyDescriptors()) {
            Object value = spd.getPropertyValueFromConfigurationItem(ci);
            spd.setPropertyValueInConfigurationItem(copyOfCi, value);
        }

        // Overrides run after the full copy so they replace copied values. A null map throws
        // NullPointerException. An unknown property name or an identifying property throws
        // IllegalArgumentException. For example, {"port": "8080"} on an INTEGER property sets
        // Integer 8080.
        for (Map.Entry<String, String> propertyOverride : Preconditions.checkNotNull(propertyOverrides).entrySet()) {
            ConfigurationItemPropertyDescriptor overriddenPropertyDescriptor = ciDescriptor.getPropertyDescriptor(propertyOverride.getKey());
            Preconditions.checkArgument(overriddenPropertyDescriptor != null);
            Preconditions.checkArgument(!overriddenPropertyDescriptor.isIdentifying(), "Unable to override an identifying property: " + overriddenPropertyDescriptor.getName());
            overriddenPropertyDescriptor.setPropertyValueInConfigurationItem(copyOfCi, toPropertyValue(overriddenPropertyDescriptor, propertyOverride.getValue()));
        }
        // Label, description and permission scheme are not among the property descriptors, so they
        // are copied separately here, each only when the source value is non-null.
        copyIntoLabelDescriptionAndPermissionScheme(ci, copyOfCi, ciDescriptor);
        return copyOfCi;
    }

    static void copyIntoLabelDescriptionAndPermissionScheme(Serializable sourceCi, Serializable copyOfCi, ConfigurationItemDescriptor ciDescriptor) {
        String sourceLabelValue = ciDescriptor.getLabelValueFromConfigurationItem(sourceCi);
        if (sourceLabelValue != null) {
            ciDescriptor.setLabelValueInConfigurationItem(copyOfCi, sourceLabelValue);
        }

        String dValue = ciDescriptor.getDescriptionValueFromConfigurationItem(sourceCi);
        if (dValue != null) {
            ciDescriptor.setDescriptionValueInConfigurationItem(copyOfCi, dValue);
        }

        PermissionScheme psValue = ciDescriptor.getPermissionSchemeValueFromConfigurationItem(sourceCi);
        if (psValue != null) {
            ciDescriptor.setPermissionSchemeValueInConfigurationItem(copyOfCi, psValue);
        }
    }

    /**
     * BOOLEAN accepts exactly "true" or "false", and BooleanUtils throws IllegalArgumentException
     * for any other text; STRING passes through unchanged; any type outside the four listed
     * throws.
     */
    public static Object toPropertyValue(ConfigurationItemPropertyDescriptor descriptor, String value) {
        switch (descriptor.getType()) {
            case BOOLEAN:
                return BooleanUtils.toBoolean(value, "true", "false");
            case STRING:
                return value;
            case INTEGER:
                return toInteger(value);
            case ENUM:
                return toEnumValue(descriptor.getPropertyClass(), value);
            default:
                throw new IllegalArgumentException(String.format(
                        "Unsupported type: %s for property %s.%s",
                        descriptor.getType(),
                        descriptor.getPropertyField().getDeclaringClass().getName(),
                        descriptor.getPropertyField().getName()));
        }
    }

    private static Integer toInteger(String value) {
        // A null value becomes 0; non-numeric text such as "8o80" throws NumberFormatException
        // from Integer.valueOf.
        return value == null ? 0 : Integer.valueOf(value);
    }

    /**
     * Null stays null; otherwise the text must be an exact constant name of the property's enum
     * class, or Enum.valueOf throws IllegalArgumentException.
     */
    @SuppressWarnings("unchecked")
    private static Enum<?> toEnumValue(Class<?> enumClass, String value) {
        return value == null ? null : Enum.valueOf((Class<? extends Enum>) enumClass, value);
    }
}
