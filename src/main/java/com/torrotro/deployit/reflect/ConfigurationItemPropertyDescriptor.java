/*
 * Builds, by reflection, a serializable description of each field on a configuration item class
 * that carries the ConfigurationItemProperty annotation, and reads or writes that field on a given
 * item. The static factories walk the class hierarchy with superclass fields first, look up an
 * optional configured default for each field, and construct one descriptor per field. The
 * constructor runs names, type, validation and capabilities in that order, because the size
 * default depends on the type. A List field recursively yields nested descriptors for its element
 * class, and those nested descriptors may not hold lists themselves. The reflective Field and
 * Class objects are transient caches, rebuilt lazily from the stored names when they are missing,
 * such as after deserialization.
 */
package com.torrotro.deployit.reflect;

import com.torrotro.deployit.ConfigurationItemProperty;
import com.torrotro.deployit.ConfigurationItemProperty.Size;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Description of a property on a configuration item. Contains all information to enable the UI to show a field that is tailored to the needs of
 * a property. Changing any of the higher order information (like {@link #propertyClassname} or {@link #type} is an expert operation and should
 * be well tested.
 */


public class ConfigurationItemPropertyDescriptor implements Serializable, ConfigurationItemPropertyHolder {

    /**
     * The configuration item that owns this property.
     */
    private ConfigurationItemDescriptor owningConfigurationItemDescriptor;

    /**
     * If not {@code null}, the property descriptor of the list property that owns this property.
     */
    private ConfigurationItemPropertyDescriptor owningPropertyDescriptor;

    /**
     * The name of the field that represents this property.
     */
    private String name;

    /**
     * The type of the field
     */
    private ConfigurationItemPropertyType type;

    /**
     * If the type is {@code ConfigurationItemPropertyType.ENUM} this array will contain the possible values
     */
    private String[] enumValues;

    /**
     * If the type is a list or set type, contains the classname of the type of object in the collection. All
     * objects in the collection are of the <b>same</b> type.
     */
    private String collectionMemberClassname;    

    /**
     * The classname of the property field's type (without type parameters).
     */
    private String propertyClassname;

    /**
     * If the type equals LIST_OF_OBJECTS, this field contains instances of ConfigurationItemPropertyDescriptor.
     */
    private ConfigurationItemPropertyDescriptor[] listObjectPropertyDescriptors;
    
    /**
     * A user-friendly label of the property.
     */
    private String label;
    
    /**
     * The property description.
     */
    private String description;
    
    /**
     * Indication whether this property is required.
     */
    private boolean required;
    
    /**
     * Indicates whether this property holds sensitive data.
     */
    private boolean password;

    /**
     * Indicates whether this property may be edited.
     */
    private boolean editable;

    /**
     * Indicates whether this property is identifying like the name etc.
     */
    private boolean identifying;

    /**
     * Indicates whether the property is a discovery parameter.
     */
    private boolean discoveryParam;

    /**
     * If the property is a discovery parameter, then this flag indicates whether a value is required in at least one of
     * the discovery methods.
     */
    private boolean discoveryRequired;

    /**
     * A payload that describes the category this property belongs to.
     */
    private String category;
    
    
    /**
     * The configured default value for this property.
     */
    private String defaultValue;

    /**
     * The desired size of the field
     */
    private Size size;
    
    /**
     * Cached value of the field. Transient because it is derived from the other fields.
     */
    private transient Field propertyField;

    /**
     * Cached value of the Class object represented by {@link #propertyClassname} to avoid repeated calls to
     * {@code Class.forName()}.
     */
    private transient Class<?> propertyClass;

    /**
     * Cached value of the Class object represented by {@link #collectionMemberClassname}.
     */
    private transient Class<?> collectionMemberClass;    

    /**
     * Leaves every field at its default value; the setters fill the descriptor in, and
     * getPropertyField, getPropertyClass and getCollectionMemberClass rebuild the transient
     * reflective objects from the stored names on first use.
     */
    public ConfigurationItemPropertyDescriptor() {    	
    }    
    
    /**
     * The field must carry ConfigurationItemProperty, because each init method reads the
     * annotation without a null check. setPropertyField runs first because initNames and initType
     * read propertyField. initType must precede initCapabilities, which picks the default size
     * from the type. owningPropertyDescriptor is null for top-level properties and set for members
     * of a list element class.
     */
    public ConfigurationItemPropertyDescriptor(ConfigurationItemDescriptor owningCIDescriptor, ConfigurationItemPropertyDescriptor owningPropertyDescriptor, Field field, String defaultValue, boolean isTopLevelClass) {    	
    	this.owningConfigurationItemDescriptor = owningCIDescriptor;
    	this.owningPropertyDescriptor = owningPropertyDescriptor;
    	// Besides caching the field, this makes it accessible, so private fields can later be read
    	// and written through getPropertyValueFromConfigurationItem and
    	// setPropertyValueInConfigurationItem.
    	this.setPropertyField(field);
    	ConfigurationItemProperty propertyAnnotation = field.getAnnotation(ConfigurationItemProperty.class);
    	
    	initNames(propertyAnnotation);    	
    	// For a List field this recursively builds the nested descriptors and passes this
    	// half-built object as their owner; they only store the reference.
    	initType(propertyAnnotation, isTopLevelClass);
    	initValidation(propertyAnnotation, defaultValue);
    	initCapabilities(propertyAnnotation);    	
    }

    
		
    
    /**
     * Used for the element class of a list property. No defaults map is passed, so every nested
     * default is null, and isTopLevelClass is false, so initType rejects any List field inside the
     * element class.
     */
    public static ConfigurationItemPropertyDescriptor[] getConfigurationItemPropertyDescriptorsForListObject(
    		ConfigurationItemDescriptor owningCIDescriptor, ConfigurationItemPropertyDescriptor owningPropertyDescriptor, Class<?> listObjectClass) {
    	return getConfigurationItemPropertyDescriptors(owningCIDescriptor, owningPropertyDescriptor, listObjectClass, null, null, false);
    }

    /**
     * Builds the descriptors for a configuration item class; each default is looked up in
     * configuredDefaults under the prefix followed by the lowercased field name.
     */
    public static ConfigurationItemPropertyDescriptor[] getConfigurationItemPropertyDescriptorsForTopLevelClass(
            ConfigurationItemDescriptor owningCIDescriptor, Class<?> typeClass, Map<String, String> configuredDefaults,
            String defaultValueKeyPrefix) {
        return getConfigurationItemPropertyDescriptors(owningCIDescriptor, null, typeClass, configuredDefaults, defaultValueKeyPrefix, true);
    }

    /**
     * Shared body of both factories. The result keeps the order from getAllAnnotatedProperties, so
     * inherited properties come before the subclass's own. An empty array is returned when the
     * class has no annotated fields, and it is the caller's job to reject that case, as
     * initListType does.
     */
    private static ConfigurationItemPropertyDescriptor[] getConfigurationItemPropertyDescriptors(
            ConfigurationItemDescriptor owningCIDescriptor, ConfigurationItemPropertyDescriptor owningPropertyDescriptor, Class<?> typeClass,
            Map<String, String> configuredDefaults, String defaultValueKeyPrefix, boolean isTopLevelClass) {
        List<ConfigurationItemPropertyDescriptor> propertyDescriptorList = new ArrayList<ConfigurationItemPropertyDescriptor>();

        for (Field field : getAllAnnotatedProperties(typeClass)) {
            String propertyName = field.getName();
            String defaultValue;
            // If either the map or the prefix is null, no lookup happens and every property gets a
            // null default.
            if (configuredDefaults != null && defaultValueKeyPrefix != null) {
                // Only the field name is lowercased, not the prefix. For example, prefix "host."
                // and field "portNumber" give the key "host.portnumber", so map keys must use that
                // form to match.
                String defaultValueKey = defaultValueKeyPrefix + propertyName.toLowerCase();
                defaultValue = configuredDefaults.get(defaultValueKey);
            } else {
                defaultValue = null;
            }
            propertyDescriptorList.add(new ConfigurationItemPropertyDescriptor(owningCIDescriptor, owningPropertyDescriptor, field, defaultValue,
                    isTopLevelClass));
        }

        return propertyDescriptorList.toArray(new ConfigurationItemPropertyDescriptor[propertyDescriptorList.size()]);
    }

    /**
     * Fixes the annotation type to ConfigurationItemProperty for the generic hierarchy walk below.
     */
    private static List<Field> getAllAnnotatedProperties(Class<?> ciClass) {
        return getAllAnnotatedProperties(ciClass, ConfigurationItemProperty.class);
    }

        
    /**
     * The name is always the Java field name. A blank annotation label is derived from it:
     * "maxRetryCount" splits by camel case into "max", "Retry", "Count", is joined with spaces and
     * capitalized to "Max Retry Count". A blank description falls back to that label.
     */
    private void initNames(ConfigurationItemProperty fieldAnnotation) {
        this.name = this.propertyField.getName();
        this.label = fieldAnnotation.label();
        if (StringUtils.isBlank(label)) {
            this.label = StringUtils.capitalize(StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(this.name), " "));
        }
        this.description = fieldAnnotation.description();
        if (StringUtils.isBlank(this.description)) {
            this.description = this.label;
        }
    }
    
    /**
     * Checks run in order, and each compares the declared class exactly. Only primitive boolean
     * and int match the first two branches, so a Boolean or Integer field falls through to the
     * Serializable branch and becomes CI. The same happens to a field declared as ArrayList rather
     * than List. String and enums are checked before Serializable because both are Serializable.
     * Any other type that is not Serializable is rejected.
     */
    private void initType(ConfigurationItemProperty fieldAnnotation, boolean isTopLevelClass) {
        this.propertyClass = this.propertyField.getType();
        this.propertyClassname = this.propertyClass.getName();

        if (this.propertyClass.equals(boolean.class)) {
            initBooleanType();
        } else if (this.propertyClass.equals(int.class)) {
            initIntegerType();
        } else if (this.propertyClass.equals(String.class)) {
            initStringType();
        } else if (this.propertyClass.isEnum()) {
            initEnumType(this.propertyClass);
        } else if (this.propertyClass.equals(List.class)) {
            // Nested descriptors are built with isTopLevelClass false, so this limits list
            // properties to one level of nesting.
            if (!isTopLevelClass) {
                throw new IllegalArgumentException("Property " + this.propertyField.getDeclaringClass().getName() + "."
                        + this.propertyField.getName() + " is a list of objects in a list of objects");
            }
            initListType(this.propertyField);
        } else if (this.propertyClass.equals(Set.class)) {
            initSetType();
        } else if (Serializable.class.isAssignableFrom(this.propertyClass)) {
            initCIType();
        } else {
            throw new IllegalArgumentException("Property " + this.propertyField.getDeclaringClass().getName() + "."
                    + this.propertyField.getName() + " is of an unsupported type");
        }
    }

    /**
     * Reached only from initSetType, when the set's element class is neither a String nor
     * Serializable.
     */
    private void initUnsupportedCiType() {
       this.type = ConfigurationItemPropertyType.UNSUPPORTED;
    }

    private void initBooleanType() {
        this.type = ConfigurationItemPropertyType.BOOLEAN;
    }

    private void initIntegerType() {
        this.type = ConfigurationItemPropertyType.INTEGER;
    }

    private void initStringType() {
        this.type = ConfigurationItemPropertyType.STRING;
    }

    private void initEnumType(Class<?> fieldType) {
        this.type = ConfigurationItemPropertyType.ENUM;
        initEnumValues(fieldType);
        
    }

    /**
     * Stores each constant's toString() in declaration order; if the enum overrides toString,
     * those strings, not the constant names, are what the descriptor offers.
     */
    private void initEnumValues(Class<?> fieldType) {
        List<String> enumVals = new ArrayList<String>();
        for (Object each : fieldType.getEnumConstants()) {
            enumVals.add(each.toString());
        }
        this.enumValues = enumVals.toArray(new String[enumVals.size()]);
    }

    /**
     * The element class comes from the field's single generic argument. Its annotated fields
     * become child descriptors owned by this one, and getPropertyDescriptors later returns them.
     * An element class with no annotated fields is rejected, so a LIST_OF_OBJECTS descriptor
     * always has at least one child.
     */
    private void initListType(Field f) {
        this.type = ConfigurationItemPropertyType.LIST_OF_OBJECTS;
        this.collectionMemberClass = getListObjectClass(f);
        this.collectionMemberClassname = this.collectionMemberClass.getName();
        this.listObjectPropertyDescriptors = getConfigurationItemPropertyDescriptorsForListObject(this.owningConfigurationItemDescriptor, this,
                this.collectionMemberClass);
        if (this.listObjectPropertyDescriptors.length == 0) {
            throw new IllegalArgumentException("The list object " + this.collectionMemberClassname + " of "
                    + f.getDeclaringClass().getName()
                    + "." + f.getName() + " does not contain any @" + ConfigurationItemProperty.class.getSimpleName() + " annotations");
        }
    }
    
    /**
     * Only a parameterized declaration such as Set<String> is classified. For a raw Set, the
     * generic type is not a ParameterizedType, so type, collectionMemberClass and
     * collectionMemberClassname are all left as they were.
     */
    private void initSetType() {
        Type genericType = this.propertyField.getGenericType();
        if (genericType instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) genericType;

            // Set has one type argument, so the loop assigns it once. The cast requires a concrete
            // class: a wildcard or type variable argument, such as Set<? extends Foo>, throws
            // ClassCastException here.
            for (Type t : parameterizedType.getActualTypeArguments()) {
                this.collectionMemberClass = (Class<?>) t;
                this.collectionMemberClassname = this.collectionMemberClass.getName();
            }

            // String is tested before Serializable because String is Serializable and would
            // otherwise be classified as SET_OF_CIS.
            if (String.class.isAssignableFrom(this.collectionMemberClass)) { // is collection of Strings
                initSetOfStringsType();
            } else if (Serializable.class.isAssignableFrom(this.collectionMemberClass)) {
                initSetOfCIsType();
            } else {
                logger.error("The property (Set) " + propertyField.getName() + " is UNSUPPORTED");
                initUnsupportedCiType();
            }
        }
    }

    private void initSetOfStringsType() {
       this.type = ConfigurationItemPropertyType.SET_OF_STRINGS;
    }
    
    private void initSetOfCIsType() {
       this.type = ConfigurationItemPropertyType.SET_OF_CIS;
    }
    
    private void initCIType() {
       this.type = ConfigurationItemPropertyType.CI;
    }

    /**
     * The cast assumes the field is declared with a type argument; a raw List throws
     * ClassCastException here. The argument must be a concrete class, so List<T> or List<? extends
     * Foo> is rejected with IllegalArgumentException.
     */
    private Class<?> getListObjectClass(Field f) {
        ParameterizedType listType = (ParameterizedType) f.getGenericType();
        Type[] listTypeArguments = listType.getActualTypeArguments();
        if (listTypeArguments.length != 1) {
            throw new IllegalArgumentException(f.getDeclaringClass().getName() + "." + f.getName()
                    + "is of type java.util.List but does not have exactly 1 type parameter");
        }
        if (!(listTypeArguments[0] instanceof Class)) {
            throw new IllegalArgumentException(f.getDeclaringClass().getName() + "." + f.getName()
                    + "is of type java.util.List but the first type parameter is not a concrete class");
        }
        return (Class<?>) listTypeArguments[0];
    }

    /**
     * required comes from the annotation, while the default value comes from the configured
     * defaults map passed by the factory and is null when none was found.
     */
    private void initValidation(ConfigurationItemProperty fieldAnnotation, String defaultValue) {
        this.required = fieldAnnotation.required();        
        this.defaultValue = defaultValue;
    }

    private void initCapabilities(ConfigurationItemProperty fieldAnnotation) {
        this.password = fieldAnnotation.password();
        this.editable = fieldAnnotation.editable();
        this.identifying = fieldAnnotation.identifying();
        this.discoveryParam = fieldAnnotation.discoveryParam();
        this.discoveryRequired = fieldAnnotation.discoveryRequired();
        this.category = fieldAnnotation.category();
        this.size = fieldAnnotation.size();
        
        // An explicit size from the annotation is kept. DEFAULT resolves to SMALL for BOOLEAN and
        // INTEGER and to MEDIUM for every other type, which is why type must already be set when
        // this runs.
        if (this.size == Size.DEFAULT) {
            if (this.type == ConfigurationItemPropertyType.BOOLEAN || this.type == ConfigurationItemPropertyType.INTEGER) {
                this.size = Size.SMALL;
            } else {
                this.size = Size.MEDIUM;
            }
        }
    }


    /**
     * The item is first passed through ConfigurationItemReflectionUtils.getRealConfigurationItem,
     * and the field is read from whatever object that returns. Field.get boxes primitive values,
     * so boolean and int properties come back as Boolean and Integer. Both reflective exceptions
     * are rethrown unchecked, naming the property and the owning item type.
     */
    public Object getPropertyValueFromConfigurationItem(Object configurationItem) {
        configurationItem = ConfigurationItemReflectionUtils.getRealConfigurationItem(configurationItem);

        try {
            return getPropertyField().get(configurationItem);
        } catch (IllegalArgumentException exc) {
            throw new RuntimeException("Cannot read property " + getName() + " from configuration item of type "
                    + getOwningConfigurationItemDescriptor().getType(), exc);
        } catch (IllegalAccessException exc) {
            throw new RuntimeException("Cannot read property " + getName() + " from configuration item of type "
                    + getOwningConfigurationItemDescriptor().getType(), exc);
        }
    }

    /**
     * Field.set unboxes for primitive fields, so passing null or a value of the wrong type for a
     * boolean or int property raises IllegalArgumentException, which is wrapped as a
     * RuntimeException.
     */
    public void setPropertyValueInConfigurationItem(Object configurationItem, Object value) {
        configurationItem = ConfigurationItemReflectionUtils.getRealConfigurationItem(configurationItem);

        try {
            getPropertyField().set(configurationItem, value);
        } catch (IllegalArgumentException exc) {
            throw new RuntimeException("Cannot write property " + getName() + " from configuration item of type "
                    + getOwningConfigurationItemDescriptor().getType(), exc);
        } catch (IllegalAccessException exc) {
            throw new RuntimeException("Cannot write property " + getName() + " from configuration item of type "
                    + getOwningConfigurationItemDescriptor().getType(), exc);
        }
    }    
    
    public ConfigurationItemDescriptor getOwningConfigurationItemDescriptor() {
    	return this.owningConfigurationItemDescriptor;
    }

	public void setOwningConfigurationItemDescriptor(
			ConfigurationItemDescriptor configurationItemDescriptor) {
		this.owningConfigurationItemDescriptor = configurationItemDescriptor;
	}

	public ConfigurationItemPropertyDescriptor getOwningPropertyDescriptor() {
		return owningPropertyDescriptor;
	}

	public void setOwningPropertyDescriptor(ConfigurationItemPropertyDescriptor owningPropertyDescriptor) {
		this.owningPropertyDescriptor = owningPropertyDescriptor;
	}
	
    public String getName() {
    	return this.name;
    }	

	public void setName(String name) {
		this.name = name;
	}
	
    /**
     * Rebuilds the transient field from name when it is missing. A nested descriptor searches its
     * owning list property's element class, and a top-level one searches the owning item's type
     * class. Both searches walk up the superclass chain, because inherited properties are included
     * by getAllAnnotatedProperties.
     */
    public Field getPropertyField() {
        if (this.propertyField == null) {
            try {
                Field field;
                if (this.owningPropertyDescriptor != null) {
                    field = getDeclaredFieldInClassAndSuperClasses(this.owningPropertyDescriptor.getCollectionMemberClass(), this.name);
                } else {
                    field = getDeclaredFieldInClassAndSuperClasses(this.owningConfigurationItemDescriptor.getTypeClass(), this.name);
                }
                setPropertyField(field);
            } catch (NoSuchFieldException exc) {
                throw new RuntimeException("Cannot find field " + this.name + " in " + this.owningConfigurationItemDescriptor.getTypeClass(),
                        exc);
            }
        }
        return this.propertyField;
    }
    
    /**
     * setAccessible(true) lets reflection bypass private modifiers; without it the get and set
     * calls would throw IllegalAccessException for private fields.
     */
    private void setPropertyField(Field propertyField) {
    	this.propertyField = propertyField;
        this.propertyField.setAccessible(true);
    }
    
    public ConfigurationItemPropertyType getType() {
    	return this.type;
    }	

	public void setType(ConfigurationItemPropertyType type) {
		this.type = type;
	}
	
    public String getPropertyClassname() {
        return this.propertyClassname;
    }

    public void setPropertyClassname(String propertyClassname) {
        this.propertyClassname = propertyClassname;
    }

    /**
     * Resolves the cached class from propertyClassname on demand and returns null if no name is
     * stored. The names "boolean" and "int" are mapped directly because Class.forName cannot load
     * primitive types, and these are the only primitives initType accepts.
     */
    public Class<?> getPropertyClass() {
        if (this.propertyClass == null) {
            if (this.propertyClassname == null) {
                return null;
            }

            try {
                if (this.propertyClassname.equals(boolean.class.getName())) {
                    this.propertyClass = boolean.class;
                } else if (this.propertyClassname.equals(int.class.getName())) {
                    this.propertyClass = int.class;
                } else {
                    this.propertyClass = Class.forName(this.propertyClassname);
                }
            } catch (ClassNotFoundException exc) {
                throw new RuntimeException("Unable to get class for name " + this.propertyClassname, exc);
            }
        }
        return this.propertyClass;
    }
    
    public String[] getEnumValues() {
    	return enumValues;
    }

	public void setEnumValues(String[] enumValues) {
		this.enumValues = enumValues;
	}
	
    public String getCollectionMemberClassname() {
        return this.collectionMemberClassname;
    }

    public void setCollectionMemberClassname(String collectionMemberClassname) {
        this.collectionMemberClassname = collectionMemberClassname;
    }

    /**
     * Lazily resolves the element class for list and set properties; it returns null for other
     * types, whose collectionMemberClassname is never set. Class.forName suffices because generic
     * type arguments are never primitive.
     */
    public Class<?> getCollectionMemberClass() {
        if (this.collectionMemberClass == null) {
            if (this.collectionMemberClassname == null) {
                return null;
            }

            try {
                this.collectionMemberClass = Class.forName(this.collectionMemberClassname);
            } catch (ClassNotFoundException exc) {
                throw new RuntimeException("Unable to get class for name " + this.collectionMemberClassname, exc);
            }
        }
        return this.collectionMemberClass;
    }    

	public ConfigurationItemPropertyDescriptor[] getListObjectPropertyDescriptors() {
        return listObjectPropertyDescriptors;
    }

    /**
     * Only a LIST_OF_OBJECTS descriptor has children; for every other type this returns null.
     */
    public ConfigurationItemPropertyDescriptor[] getPropertyDescriptors() {
        return getListObjectPropertyDescriptors();
    }

    /**
     * Matches names case-insensitively and returns the first match. It returns null when there are
     * no children or no match, including for a null name, since equalsIgnoreCase(null) is false.
     */
    public ConfigurationItemPropertyDescriptor getPropertyDescriptor(String propertyName) {
        if (getPropertyDescriptors() == null) {
            return null;
        }
        for (ConfigurationItemPropertyDescriptor each : getPropertyDescriptors()) {
            if (each.getName().equalsIgnoreCase(propertyName)) {
                return each;
            }
        }
        return null;
    }

	public void setListObjectPropertyDescriptors(
			ConfigurationItemPropertyDescriptor[] listObjectPropertyDescriptors) {		
		this.listObjectPropertyDescriptors = listObjectPropertyDescriptors;
	}
	
    public String getLabel() {
    	return this.label;
    }	
	
	public void setLabel(String label) {
		this.label = label;
	}
	
    public String getDescription() {
    	return this.description;
    }    

    public void setDescription(String description) {
    	this.description = description;
    }	
    
    public boolean isRequired() {
    	return required;
    }
    
	public void setRequired(boolean required) {
		this.required = required;
	}
	
    public boolean isPassword() {
    	return this.password;
    }	
	 
	public void setPassword(boolean password) {
		this.password = password;
	}
	
    public boolean isEditable() {
    	return editable;
    }
    
	public void setEditable(boolean editable) {
		this.editable = editable;
	}
    
    public boolean isIdentifying() {
    	return identifying;
    }
    
	public void setIdentifying(boolean identifying) {
		this.identifying = identifying;
	}	

    public boolean isDiscoveryParam() {
        return discoveryParam;
    }

    public void setDiscoveryParam(boolean discoveryParam) {
        this.discoveryParam = discoveryParam;
    }

    public boolean isDiscoveryRequired() {
        return discoveryRequired;
    }

    public void setDiscoveryRequired(boolean discoveryRequired) {
        this.discoveryRequired = discoveryRequired;
    }

    public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
	
	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}
	
	public Size getSize() {
	    return size;
	}
	
	public void setSize(Size size) {
	    this.size = size;
	}
    
    @Override
    public String toString() {
        // Requires an owning configuration item descriptor; with none set, this throws
        // NullPointerException.
        return "ConfigurationItemPropertyDescriptor of " + getOwningConfigurationItemDescriptor().getType() + "." + getName();
    }    
    
    /**
     * Tries the class itself, then each superclass in turn, stopping before Object. For example, a
     * field declared in a grandparent is found after two NoSuchFieldException misses. If no class
     * has it, the exception names the last class tried below Object.
     */
    static Field getDeclaredFieldInClassAndSuperClasses(Class<? extends Object> theClass, String name) throws NoSuchFieldException {
        try {
            return theClass.getDeclaredField(name);
        } catch (NoSuchFieldException nsfe) {
            Class<? extends Object> superClass = theClass.getSuperclass();
            if (!Object.class.getName().equals(superClass.getName())) {
                return getDeclaredFieldInClassAndSuperClasses(superClass, name);
            } else {
                throw new NoSuchFieldException("Cannot find field " + name + " in " + theClass + " giving up.");
            }
        }
    }

    /**
     * Recursing into the superclass before reading this class's own fields gives, for C extends B
     * extends A, A's annotated fields, then B's, then C's. Fields without the given annotation are
     * skipped.
     */
    static List<Field> getAllAnnotatedProperties(Class<?> ciClass, Class<? extends Annotation> annotationType) {
        List<Field> annotatedProperties = new ArrayList<Field>();

        // Add properties from superclass first, so subclass properties appear after
        if (!Object.class.getName().equals(ciClass.getSuperclass().getName())) {
            annotatedProperties.addAll(getAllAnnotatedProperties(ciClass.getSuperclass(), annotationType));
        }

        // Add properties of ciClass, assuming these appear in the order specified (which seems to be the case)
        Field[] fields = ciClass.getDeclaredFields();
        for (Field field : fields) {
            if (field.getAnnotation(annotationType) != null) {
                annotatedProperties.add(field);
            }
        }
        return annotatedProperties;
    }
    

    /**
     * Used only when a set property's element type is unsupported. Being static, it is not part of
     * the serialized state.
     */
    private static Logger logger = Logger.getLogger(ConfigurationItemPropertyDescriptor.class);
}
