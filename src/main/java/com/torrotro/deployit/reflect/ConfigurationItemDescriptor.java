/*
 * Describes one configuration-item type for runtime reflection: class name, simple name,
 * interfaces, superclasses, mapping source and target types, annotation metadata, property
 * descriptors and the optional label, description and permission-scheme fields. The reflecting
 * constructor fills these in a fixed order, with type information first so that later error
 * messages can name the type. The no-argument constructor and the setters allow filling by name
 * instead. The Class and Field members are transient, so after Java deserialization getTypeClass
 * reloads the class by name, while the three Field members stay null and their accessors then read
 * null and skip writes.
 */
package com.torrotro.deployit.reflect;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemDescription;
import com.torrotro.deployit.ConfigurationItemLabel;
import com.torrotro.deployit.ConfigurationItemPermissionScheme;
import com.torrotro.deployit.Discoverable;
import com.torrotro.deployit.ci.mapping.Mapping;
import com.torrotro.deployit.ci.security.PermissionScheme;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ClassUtils;

/**
 * The Descriptor is used by the reflection package to determine at runtime
 * what the structure type of a ConfigurationItems is.
 */
public class ConfigurationItemDescriptor implements Serializable, Comparable<ConfigurationItemDescriptor>, ConfigurationItemPropertyHolder {

    /**
     * Fully qualified class name, and the key from which typeClass is loaded again when it is
     * null.
     */
    private String type;

    /**
     * Transient, so it is null after deserialization until getTypeClass runs.
     */
    private transient Class<?> typeClass;

    private String simpleName;

    /**
     * Filled from ClassUtils.getAllInterfaces, which also includes the interfaces of superclasses.
     */
    private Set<String> interfaces = new HashSet<String>();

    /**
     * Superclass names in the order ClassUtils returns them, with Object left out.
     */
    private List<String> superClasses = new ArrayList<String>();

    /**
     * Set only for Mapping types: the name of the first type argument of Mapping, or Serializable
     * when that argument comes back null.
     */
    private String mappingSourceType;

    private String mappingTargetType;

    private String description;

    /**
     * Starts as an empty array, not null, so getPropertyDescriptor on a descriptor built by the
     * no-argument constructor returns null instead of throwing.
     */
    private ConfigurationItemPropertyDescriptor[] propertyDescriptors = new ConfigurationItemPropertyDescriptor[0];

    private String labelPropertyName;

    private transient Field labelPropertyField;

    private String descriptionPropertyName;

    private transient Field descriptionPropertyField;

    private String permissionSchemePropertyName;

    private transient Field permissionSchemePropertyField;

    /**
     * Taken from configuredDefaults under the key "<lowercased simple name>.description"; stays
     * null when that key is absent.
     */
    private String defaultDescription;

    private String defaultPermissionSchemeLabel;

    private String category;

    private boolean discoverable = false;

    /**
     * Leaves every field at its initial value; all data must then come from the setters.
     */
    public ConfigurationItemDescriptor() {
        // Do nothing
    }

    public ConfigurationItemDescriptor(Class<?> typeClass, Map<String, String> configuredDefaults) {
        // Must run first, because it sets type, which the exceptions thrown by the later steps put
        // in their messages.
        initTypeInfo(typeClass);

        final ConfigurationItem ciAnnotation = typeClass.getAnnotation(ConfigurationItem.class);

        initDescription(ciAnnotation);

        // For a class named Host the prefix is "host.", so default keys look like
        // "host.description" and "host.permissionscheme".
        String defaultValueKeyPrefix = typeClass.getSimpleName().toLowerCase() + ".";

        initProperties(typeClass, configuredDefaults, defaultValueKeyPrefix);

        initBuiltinProperties(typeClass);

        initDefaults(configuredDefaults, defaultValueKeyPrefix);

        initMetaProperties(ciAnnotation);

        // The discoverable flag from the annotation is only accepted when the class really
        // implements Discoverable; this check runs after all other fields are set.
        if (ciAnnotation.discoverable() && !Discoverable.class.isAssignableFrom(typeClass)) {
            throw new IllegalArgumentException("CI type "+type+" has set CI meta property 'discoverable' to true, but does not implement the Discoverable interface");
        }
    }

    private void initBuiltinProperties(Class<?> typeClass) {
        initLabelProperty(typeClass);

        initDescriptionProperty(typeClass);

        initPermissionSchemeProperty(typeClass);

    }

    /**
     * No annotated field leaves the label field null, exactly one is adopted after its type check,
     * and two or more throw.
     */
    private void initLabelProperty(Class<?> typeClass) {
        List<Field> allLabelProperties = ConfigurationItemPropertyDescriptor.getAllAnnotatedProperties(typeClass, ConfigurationItemLabel.class);

        if (allLabelProperties.size() == 1) {
            setLabelPropertyField(allLabelProperties.get(0));
        } else if (allLabelProperties.size() > 1) {
            throw new IllegalArgumentException("CI type " + type + " defines more than one property with the @" + ConfigurationItemLabel.class.getSimpleName() + " annotation");
        }
    }

    private void initDescriptionProperty(Class<?> typeClass) {
        List<Field> allDescriptionProperties = ConfigurationItemPropertyDescriptor.getAllAnnotatedProperties(typeClass, ConfigurationItemDescription.class);

        if (allDescriptionProperties.size() == 1) {
            setDescriptionPropertyField(allDescriptionProperties.get(0));
        } else if (allDescriptionProperties.size() > 1) {
            throw new IllegalArgumentException("CI type "+type+" defines more than one property with the @"+ ConfigurationItemDescription.class.getSimpleName()+" annotation");
        }
    }
    
    private void initPermissionSchemeProperty(Class<? extends Object> typeClass) {
        List<Field> allPermissionSchemeProperties = ConfigurationItemPropertyDescriptor.getAllAnnotatedProperties(typeClass, ConfigurationItemPermissionScheme.class);

        if (allPermissionSchemeProperties.size() == 1) {
            setPermissionSchemePropertyField(allPermissionSchemeProperties.get(0));
        } else if (allPermissionSchemeProperties.size() > 1) {
            throw new IllegalArgumentException("CI type "+type+" defines more than one property with the @"+ ConfigurationItemPermissionScheme.class.getSimpleName()+" annotation");
        }
    }

    @SuppressWarnings("unchecked")
    private void initTypeInfo(Class<?> typeClass) {
        this.typeClass = typeClass;
        this.type = typeClass.getName();
        this.simpleName = typeClass.getSimpleName();

        // The raw cast is needed because this ClassUtils returns an untyped List.
        for (Class each : (List<Class>) ClassUtils.getAllInterfaces(typeClass)) {
            interfaces.add(each.getName());
        }

        List<Class> allSuperclasses = ClassUtils.getAllSuperclasses(typeClass);
        for (Class each : allSuperclasses) {
            if (each != Object.class) {
                superClasses.add(each.getName());
            }
        }

        if (Mapping.class.isAssignableFrom(typeClass)) {
           // Index 0 of the resolved type arguments becomes the source type and index 1 the target
           // type; a class implementing Mapping<SqlScript, Database> gets source SqlScript and
           // target Database.
           List<Class<?>> actualTypeArguments = com.qrmedia.commons.lang.ClassUtils.getActualTypeArguments(typeClass, Mapping.class);

            if (actualTypeArguments.get(0) != null) {
                mappingSourceType = actualTypeArguments.get(0).getName();
            } else {
                mappingSourceType = Serializable.class.getName();
            }

            if (actualTypeArguments.get(1) != null) {
                mappingTargetType = actualTypeArguments.get(1).getName();
            } else {
                mappingTargetType = Serializable.class.getName();
            }
        }
    }

    private void initDescription(ConfigurationItem ciAnnotation) {
        this.description = ciAnnotation.description();
    }

    private void initProperties(Class<? extends Object> typeClass, Map<String, String> configuredDefaults, String defaultValueKeyPrefix) {
        propertyDescriptors = ConfigurationItemPropertyDescriptor.getConfigurationItemPropertyDescriptorsForTopLevelClass(this, typeClass, configuredDefaults, defaultValueKeyPrefix);
    }

    private void initDefaults(Map<String, String> configuredDefaults, String defaultValueKeyPrefix) {
        // Map.get returns null for a missing key, so defaults that are not configured stay null.
        defaultDescription = configuredDefaults.get(defaultValueKeyPrefix + "description");

        defaultPermissionSchemeLabel = configuredDefaults.get(defaultValueKeyPrefix + "permissionscheme");
    }

    private void initMetaProperties(ConfigurationItem ciAnnotation) {
        category = ciAnnotation.category();

        discoverable = ciAnnotation.discoverable();
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Loads the class by name only when the transient field is empty, and wraps
     * ClassNotFoundException in an unchecked RuntimeException.
     */
    public Class<? extends Object> getTypeClass() {
        if (typeClass==null) {
            try {
                typeClass = Class.forName(type);
            } catch (ClassNotFoundException exc) {
                throw new RuntimeException("Cannot load class "+type, exc);
            }
        }
        return typeClass;
    }

    public String getSimpleName() {
        return this.simpleName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    /**
     * The type needs an accessible no-argument constructor; any failure becomes an AssertionError
     * that carries only the message, not the cause.
     */
    public Object newInstance() {
        try {
            return getTypeClass().newInstance();
        } catch (Exception exception) {
            throw new AssertionError("Unable to instantiate type "+type+": " + exception.getMessage());
        }
    }

    public ConfigurationItemPropertyDescriptor[] getPropertyDescriptors() {
        return this.propertyDescriptors;
    }

    /**
     * Linear search that ignores case, so "Name" and "name" both match the same property; the
     * first match wins, and null means no match.
     */
    public ConfigurationItemPropertyDescriptor getPropertyDescriptor(String propertyName) {
        for(ConfigurationItemPropertyDescriptor each: this.propertyDescriptors) {
            if (each.getName().equalsIgnoreCase(propertyName)) {
                return each;
            }
        }
        return null;
    }

    public void setPropertyDescriptors(ConfigurationItemPropertyDescriptor[] propertyDescriptors) {
        this.propertyDescriptors = propertyDescriptors;
    }

    public String getLabelPropertyName() {
        return labelPropertyName;
    }

    public Field getLabelPropertyField() {
        return labelPropertyField;
    }

    public void setLabelPropertyName(String labelPropertyName) {
        this.labelPropertyName = labelPropertyName;
    }

    private void setLabelPropertyField(Field labelPropertyField) {
        // Only a field whose declared type is exactly String is accepted as a label.
        if (!labelPropertyField.getType().equals(String.class)) {
            throw new IllegalArgumentException("Property "+labelPropertyField.getName()+" of class "+labelPropertyField.getDeclaringClass().getName()+" is annotated with the @" + ConfigurationItemLabel.class.getSimpleName() + " annotation but is not a String");
        }
        // Made accessible here so that private label fields can be read and written later.
        labelPropertyField.setAccessible(true);
        this.labelPropertyField = labelPropertyField;
        this.labelPropertyName = labelPropertyField.getName();
    }


    /**
     * Reads from the object that getRealConfigurationItem returns, not from the argument itself,
     * and returns null when the type has no label field.
     */
    public String getLabelValueFromConfigurationItem(Object configurationItem) {
        configurationItem = ConfigurationItemReflectionUtils.getRealConfigurationItem(configurationItem);
        return (String) getFieldValueOrReturnNull(labelPropertyField, configurationItem);
    }

    /**
     * Does nothing when the type has no label field, because setFieldValue skips a null field.
     */
    public void setLabelValueInConfigurationItem(Object configurationItem, String labelValue) {
        configurationItem = ConfigurationItemReflectionUtils.getRealConfigurationItem(configurationItem);
        setFieldValue(labelPropertyField, configurationItem, labelValue);
    }

    public String getDescriptionPropertyName() {
        return descriptionPropertyName;
    }

    public Field getDescriptionPropertyField() {
        return descriptionPropertyField;
    }

    public void setDescriptionPropertyName(String descriptionPropertyName) {
        this.descriptionPropertyName = descriptionPropertyName;
    }

    /**
     * Same type check and accessibility step as for the label field.
     */
    private void setDescriptionPropertyField(Field descriptionPropertyField) {
        if (!descriptionPropertyField.getType().equals(String.class)) {
            throw new IllegalArgumentException("Property "+descriptionPropertyField.getName()+" of class "+descriptionPropertyField.getDeclaringClass().getName()+" is annotated with the @" + ConfigurationItemDescription.class.getSimpleName() + " annotation but is not a String");
        }
        descriptionPropertyField.setAccessible(true);
        this.descriptionPropertyField = descriptionPropertyField;
        this.descriptionPropertyName = descriptionPropertyField.getName();
    }

    /**
     * Returns null when no description field was found.
     */
    public String getDescriptionValueFromConfigurationItem(Object configurationItem) {
        configurationItem = ConfigurationItemReflectionUtils.getRealConfigurationItem(configurationItem);
        return (String) getFieldValueOrReturnNull(descriptionPropertyField, configurationItem);
    }

    public void setDescriptionValueInConfigurationItem(Object configurationItem, String descriptionValue) {
        configurationItem = ConfigurationItemReflectionUtils.getRealConfigurationItem(configurationItem);
        setFieldValue(descriptionPropertyField, configurationItem, descriptionValue);
    }

    public String getDefaultDescription() {
        return defaultDescription;
    }

    public void setDefaultDescription(String defaultDescription) {
        this.defaultDescription = defaultDescription;
    }
  
    public String getPermissionSchemePropertyName() {
        return permissionSchemePropertyName;
    }

    public Field getPermissionSchemePropertyField() {
        return permissionSchemePropertyField;
    }

    public void setPermissionSchemePropertyName(String permissionSchemePropertyName) {
        this.permissionSchemePropertyName = permissionSchemePropertyName;
    }

    private void setPermissionSchemePropertyField(Field permissionSchemePropertyField) {
        // The field's declared type must be exactly PermissionScheme; a subclass type is rejected.
        if (!permissionSchemePropertyField.getType().equals(PermissionScheme.class)) {
            throw new IllegalArgumentException("Property "+permissionSchemePropertyField.getName()+" of class "+permissionSchemePropertyField.getDeclaringClass().getName()+" is annotated with the @" + ConfigurationItemPermissionScheme.class.getSimpleName() + " annotation but is not a String");
        }
        permissionSchemePropertyField.setAccessible(true);
        this.permissionSchemePropertyField = permissionSchemePropertyField;
        this.permissionSchemePropertyName = permissionSchemePropertyField.getName();
    }

    /**
     * Returns null when the type has no permission-scheme field.
     */
    public PermissionScheme getPermissionSchemeValueFromConfigurationItem(Object configurationItem) {
        configurationItem = ConfigurationItemReflectionUtils.getRealConfigurationItem(configurationItem);
        return (PermissionScheme) getFieldValueOrReturnNull(permissionSchemePropertyField, configurationItem);
    }

    public void setPermissionSchemeValueInConfigurationItem(Object configurationItem, PermissionScheme permissionSchemeValue) {
        configurationItem = ConfigurationItemReflectionUtils.getRealConfigurationItem(configurationItem);
        setFieldValue(permissionSchemePropertyField, configurationItem, permissionSchemeValue);
    }

    public String getDefaultPermissionSchemeLabel() {
        return defaultPermissionSchemeLabel;
    }

    public void setDefaultPermissionSchemeLabel(String defaultPermissionSchemeLabel) {
        this.defaultPermissionSchemeLabel = defaultPermissionSchemeLabel;
    }

    /**
     * A null field gives null, and reflective failures are rethrown as RuntimeException naming the
     * field and the object's class.
     */
    private Object getFieldValueOrReturnNull(Field propertyField, Object theObject) {
        if (propertyField!=null) {
            propertyField.setAccessible(true);
            try {
                return propertyField.get(theObject);
            } catch (IllegalArgumentException e) {
                throw new RuntimeException("Unable to access field "+propertyField.getName()+" for CI "+theObject.getClass().getName(), e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Unable to access field "+propertyField.getName()+" for CI "+theObject.getClass().getName(), e);
            }
        } else {
            return null;
        }
    }
  
    /**
     * A null field means no write at all; a value of the wrong type surfaces as a wrapped
     * IllegalArgumentException.
     */
    private void setFieldValue(Field propertyField, Object theObject, Object theValue) {
        if (propertyField!=null) {
            propertyField.setAccessible(true);
            try {
                propertyField.set(theObject, theValue);
            } catch (IllegalArgumentException e) {
                throw new RuntimeException("Unable to access field "+propertyField.getName()+" for CI "+theObject.getClass().getName(), e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Unable to access field "+propertyField.getName()+" for CI "+theObject.getClass().getName(), e);
            }
        }
    }



    /**
     * Returns the stored set itself, so changes made by callers change this descriptor.
     */
    public Set<String> getInterfaces() {
        return interfaces;
    }
    
    /**
     * Works on a new set, so the stored interfaces keep Serializable.
     */
    public Set<String> getInterfacesWithoutSerializable() {
        Set<String> interfacesWithoutSerializable = new HashSet<String>();
        interfacesWithoutSerializable.addAll(interfaces);
        interfacesWithoutSerializable.remove(Serializable.class.getName());
        return interfacesWithoutSerializable;
    }

    public void setInterfaces(Set<String> interfaces) {
        this.interfaces = interfaces;
    }

    public List<String> getSuperClasses() {
        return superClasses;
    }

    public void setSuperClasses(List<String> superClasses) {
        this.superClasses = superClasses;
    }

    /**
     * Returns the type of configuration item that is the <strong>source</strong>
     * for this configuration item, if this type implements the Mapping interface;
     * otherwise <code>null</code>.
     *
     * @return applicable source type name, or <code>null</code>
     */
    public String getMappingSourceType() {
        return mappingSourceType;
    }

    public void setMappingSourceType(String applicableSourceType) {
        this.mappingSourceType = applicableSourceType;
    }

    /**
     * Returns the type of configuration item that is the <strong>target</strong>
     * for this configuration item, if this type implements the Mapping interface;
     * otherwise <code>null</code>.
     *
     * @return applicable target type name, or <code>null</code>
     */
    public String getMappingTargetType() {
        return mappingTargetType;
    }

    public void setMappingTargetType(String applicableTargetType) {
        this.mappingTargetType = applicableTargetType;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }


    public String getCategory() {
        return this.category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public boolean isDiscoverable() {
        return discoverable;
    }

    public void setDiscoverable(boolean discoverable) {
        this.discoverable = discoverable;
    }

    /**
     * Orders by simple name alone, so types with the same simple name in different packages
     * compare equal; both descriptors need a non-null simple name.
     */
    public int compareTo(ConfigurationItemDescriptor descriptor) {
        return this.simpleName.compareTo(descriptor.simpleName);
    }

    @Override
    public String toString() {
        return "ConfigurationItemTypeDescriptor of " + getType();
    }
}
