/*
 * Replaces ${name} placeholders in text with values looked up case-insensitively in a variable
 * map. The map is either given directly or built from objects by reading their bean properties
 * into keys of the form classname.property, one key for each class from the object's own class up
 * to the class declaring the getter. Strict resolution throws on a placeholder whose value is
 * missing or blank, while lenient resolution leaves it in the text as written.
 */
package com.torrotro.deployit.util;

import com.torrotro.deployit.ResolutionException;
import com.torrotro.deployit.mapper.Pair;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TemplateResolver  {

    /**
     * Keys are stored lower-cased so lookups ignore case.
     */
    private Map<String, String> variables = new HashMap<String, String>();

    public TemplateResolver(Collection<Object> context) {
        this(contextToVariables(context));
    }

    public TemplateResolver(Map<String, String> variables) {
        for (Map.Entry<String, String> each : variables.entrySet()) {
            // Null keys are skipped; keys differing only in case collapse into one entry, and
            // which value survives depends on the source map's iteration order.
            if (each.getKey() != null) {
                this.variables.put(each.getKey().toLowerCase(), each.getValue());
            }
        }

    }

    /**
     * In case of unresolvable variables, the variable will not be resolved but replaced by itself.
     */
    public String resolveLenient(String template) {
        return resolveInternal(template, false);
    }

    public String resolveStrict(String template) {
        return resolveInternal(template, true);
    }
    /**
     * Consumes the template left to right: text before a placeholder is copied, the placeholder is
     * swapped for its value or kept, and the remainder is processed again until nothing is left.
     */
    private String resolveInternal(String template, boolean unresolvableVariablesAreErrors) {
        if (template == null) return null;

        StringBuilder value = new StringBuilder();
        String t = template;
        while (t.length() > 0) {
            int startIndex = t.indexOf(TEMPLATE_PREFIX);
            if (startIndex != -1) {
                // Searching from the prefix ensures a closing brace that comes before the prefix
                // is not matched.
                int endIndex = t.indexOf(TEMPLATE_POSTFIX, startIndex);
                if (endIndex != -1) {
                    String propertyToLookFor = t.substring(startIndex + TEMPLATE_PREFIX.length(), endIndex);
                    String propertyValue = variables.get(propertyToLookFor.toLowerCase());

                    // Empty and whitespace-only values count as missing, the same as absent keys.
                    if (StringUtils.isBlank(propertyValue)) {
                        if (unresolvableVariablesAreErrors) {
                            throw new ResolutionException("Cannot resolve template \"" + template + "\"  because " +
                                    "template variable " + propertyToLookFor + " has no value");
                        } else {
                            // The +1 steps past TEMPLATE_POSTFIX, so these offsets assume it is
                            // one character long.
                            String beforeAndIncludingPlaceholder = t.substring(0, endIndex + 1);
                            String afterPlaceholder = t.substring(endIndex + 1);
                            value.append(beforeAndIncludingPlaceholder);
                            t = afterPlaceholder;
                        }
                    } else {
                        String beforePlaceholder = t.substring(0, startIndex);
                        String afterPlaceholder = t.substring(endIndex + 1);

                        value.append(beforePlaceholder);
                        value.append(propertyValue);
                        t = afterPlaceholder;
                    }
                    continue;
                }
            }
            // Reached when no prefix remains or a prefix has no closing brace after it, so the
            // rest is copied literally and the loop ends.
            value.append(t);
            t = "";
        }
        return value.toString();

    }

    /**
     * Maps "classname.property" (lower case) to the string value of each readable property of the context objects,
     * for the declaring class and every subclass down to the object's own class.
     */
    public static Map<String, String> contextToVariables(Collection<? extends Object> context) {
        Map<String, String> properties = new HashMap<String, String>();

        for (Object each : context) {
            if (each != null) {
                List<String> readableFields = getExposedProperties(each);
                for (String fieldName : readableFields) {

                    Pair<List<String>, Object> res = getValueWithSimpleName(each, fieldName);
                    // Null when no readable property matches, such as label or description on a
                    // class without those getters.
                    if (res != null) {
                        Object fieldValue = res.getSecond();

                        // Null property values produce no key, so their placeholders stay
                        // unresolved.
                        if(fieldValue != null) {
                            List<String> classnames = res.getFirst();
                            // Example: for a WebServer extending Server whose getPort is declared
                            // in Server and returns 8080, both webserver.port and server.port map
                            // to 8080. A later context object producing the same key overwrites
                            // the earlier value.
                            for (String classname : classnames) {
                                properties.put(classname.toLowerCase() + PROPERTY_SEPERATOR + fieldName.toLowerCase(), fieldValue.toString());
                            }
                        }
                    }
                }

            }
        }
        return properties;
    }
    
    private static BeanInfo getBeanInfo(Object detailsObject) {
        BeanInfo beanInfo = null;
        try {
            beanInfo = Introspector.getBeanInfo(detailsObject.getClass());
        } catch (IntrospectionException e) {
            throw new RuntimeException("Unable to introspect object " + detailsObject, e);
        }
        return beanInfo;
    }

    public static List<String> getExposedProperties(Object detailsObject) {
        return getExposedProperties(getBeanInfo(detailsObject));
    }

    private static List<String> getExposedProperties(BeanInfo beanInfo) {
        List<String> properties = new ArrayList<String>();
        PropertyDescriptor[] javaBeanDescriptor = beanInfo.getPropertyDescriptors();
        for (int i = 0; i < javaBeanDescriptor.length; i++) {
            PropertyDescriptor beanDescriptor = javaBeanDescriptor[i];
            // Only properties with a setter are listed; whether they can be read is checked later
            // in getValueWithSimpleName.
            boolean isWriteAble = beanDescriptor.getWriteMethod() != null;
            String property = beanDescriptor.getName();
            if (isWriteAble && !property.equals("id") && !property.equals("class")
                    && !property.equals("groupRevision")
                    && !property.equals("handle")
                    && !property.equals("revision")
                    && !property.equals("typeDescriptor")
                    && !property.equals("type")
                    )
                properties.add(beanDescriptor.getName().toLowerCase());
        }
        // label and description are added for every object, whether or not it has those
        // properties.
        properties.add("label");
        properties.add("description");
        return properties;
    }

    public static Pair<List<String>, Object> getValueWithSimpleName(Object anObject, String fieldName) {
        BeanInfo beanInfo = getBeanInfo(anObject);

        for (PropertyDescriptor descriptor : beanInfo.getPropertyDescriptors()) {
            String name = descriptor.getName();
            if (name.equalsIgnoreCase(fieldName)) {
                Method readMethod = descriptor.getReadMethod();
                try {
                    // Skips a write-only property and keeps searching the remaining descriptors.
                    if (readMethod == null) // is not readable;
                        continue;
                    Class<?> currentClazz = anObject.getClass();
                    Class<?> clazz = readMethod.getDeclaringClass();
                    Object value = readMethod.invoke(anObject, (Object[]) null);
                    // The declaring class may be a superclass, so a name is produced for each
                    // class from the object's class up to it.
                    List<String> classNames = makeClassNames(currentClazz, clazz);
                    return new Pair<List<String>, Object>(classNames, value);
                } catch (Throwable exc) {
                    throw new RuntimeException("Could not get value for " + anObject.getClass() + "." + fieldName, exc);
                }
            }
        }
        return null;
    }

    private static List<String> makeClassNames(Class<?> currentClazz, Class<?> clazz) {
        List<String> classNames = new ArrayList<String>();
        // Walks from the object's class up the superclass chain, adding each simple name until the
        // declaring class is reached; that class is added after the loop.
        while (currentClazz != clazz) {
            classNames.add(currentClazz.getSimpleName());
            currentClazz = currentClazz.getSuperclass();
        }
        classNames.add(currentClazz.getSimpleName());
        return classNames;
    }


    /**
     * Placeholder markers, and the separator used in keys built by contextToVariables.
     */
    public static final String TEMPLATE_PREFIX = "${";
    public static final String TEMPLATE_POSTFIX = "}";
    public static final String PROPERTY_SEPERATOR = ".";

}
