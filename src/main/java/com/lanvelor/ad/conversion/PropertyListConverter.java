/*
 * Converts between flat text such as key=value key="quoted value" and configuration objects or
 * maps, guided by property descriptors. Text is split by tokenize and paired into a lower-cased
 * attribute map by makeAttributes. Each descriptor then looks up its lower-cased name and converts
 * the string by property type, and list properties recurse into bracket groups such as [a=1
 * b=2],[a=3]. convertObjectToString goes the other way: it reads fields reflectively and quotes
 * values with encodeStringValue so that tokenize can read them back. Password strings pass through
 * StringCoder in both directions, and CI-typed properties are skipped.
 */
package com.lanvelor.ad.conversion;

import com.torrotro.deployit.mapper.Pair;
import com.torrotro.deployit.reflect.ConfigurationItemDescriptor;
import com.torrotro.deployit.reflect.ConfigurationItemDescriptorFactory;
import com.torrotro.deployit.reflect.ConfigurationItemPropertyDescriptor;
import com.torrotro.deployit.reflect.ConfigurationItemPropertyType;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@SuppressWarnings({"unchecked" })
public class PropertyListConverter {

	// States of the tokenize state machine. START skips spaces and '=' between tokens, and each
	// other state says what kind of token is being collected into the buffer.
	private static final int START = 0;
    private static final int READING_A_QUOTED_STRING = 1;
    private static final int READING_AN_ESCAPED_CHARACTER_IN_A_QUOTED_STRING = 2;
    private static final int READING_A_WORD = 3;
    private static final int READING_A_MEMBER_OPERATOR = 4;

    // A null string gives no attributes, so the map is left unchanged.
    public static void populateMap(Map<String, Object> mapToPopulate, String serializedDetails, ConfigurationItemPropertyDescriptor[] propertyDescriptors) throws ConversionException {
        Map<String, String> attributes = tokenizeAndCreateMapFromString(serializedDetails);
        populateMap(attributes, mapToPopulate, propertyDescriptors);
    }

    // Scalar types are stored as the raw string with no parsing, and list-of-objects becomes a
    // list of maps. Any other type leaves value null, so nothing is put. Attributes with no
    // matching descriptor are ignored.
    public static void populateMap(Map<String, String> attributes, Map<String, Object> mapToPopulate, ConfigurationItemPropertyDescriptor[] propertyDescriptors) throws ConversionException {
    	
        for (ConfigurationItemPropertyDescriptor pd : propertyDescriptors) {

            // The lookup uses the lower-cased name because makeAttributes stores lower-cased keys,
            // while the put below keeps the descriptor's own spelling of the name.
            String stringValue = attributes.get(pd.getName().toLowerCase());
            if (stringValue != null) {
                Object value = null;
                switch (pd.getType()) {
                case STRING:
                case INTEGER:
                case BOOLEAN:
                case ENUM:
                    value = stringValue;
                	break;
                case LIST_OF_OBJECTS:
                	value = stringToListOfMaps(pd, stringValue);
                	break;
                }
                
                // Types the switch does not handle, such as SET_OF_STRINGS, never appear in the
                // map.
                if(value != null) {
                    mapToPopulate.put(pd.getName(), value);
                }
            }
        }
    }

    // Splits text into bracket groups and parses each group against the list-object descriptors
    // into its own map. Example: "[a=1 b=x],[a=2]" first reads "[a=1 b=x]", which leaves ",[a=2]",
    // then "[a=2]", which leaves "". This gives two maps when a and b are described properties.
    // Text that does not start with '[' gives an empty list.
    public static List<Map<String, Object>> stringToListOfMaps(ConfigurationItemPropertyDescriptor descriptor, String value) throws ConversionException {
    	List<Map<String, Object>> theList = new ArrayList<Map<String, Object>>();
        String singleMember = null;
        
        /* a list of maps can become very complicated. It can, for example contain properties that are hash-maps themselves */
        while ((singleMember = readUntilClosingSquareBracket(value)) != null) {
            // Drops the group just read and one separating comma, so that the next group's '['
            // sits at index 0 for readUntilClosingSquareBracket.
            value = value.substring(singleMember.length(), value.length());
            value = value.trim();
            if (value.startsWith(",")) {
                value = value.substring(1, value.length());
                value = value.trim();
            }
            
            singleMember = stripOpenAndClosingBrackets(singleMember);
            String[] subTokens = tokenize(singleMember);
            // An empty group such as [] adds no member.
            if (subTokens.length > 0) {
            	Map<String, Object> member = null;
                try {
                	member = new HashMap<String, Object>();
                    Map<String, String> singleMemberAsAttributes = tokenizeAndCreateMapFromString(singleMember);
                    populateMap(singleMemberAsAttributes, member, descriptor.getListObjectPropertyDescriptors());
                } catch (ConversionException e) {
                    // A member that fails to parse is rethrown as an unchecked
                    // IllegalArgumentException.
                    throw new IllegalArgumentException("Cannot convert " + value + " into a list of objects");
                }
                theList.add(member);
            }
        }
        
        return theList;
    }

    // Like populateMap, but writes into the fields of an existing object and converts each value
    // to its field's type.
    public static void populateObject(Object objectToPopulate, String serializedDetails, ConfigurationItemPropertyDescriptor[] propertyDescriptors) throws ConversionException {
        Map<String, String> attributes = tokenizeAndCreateMapFromString(serializedDetails);
        populateObject(attributes, objectToPopulate, propertyDescriptors);
    }

    // Creates a fresh instance of the descriptor's type class and fills it from the serialized
    // text.
    public static Object convertStringToObject(String serializedDetails, ConfigurationItemDescriptor descriptor) throws ConversionException {
        Map<String, String> attributes = tokenizeAndCreateMapFromString(serializedDetails);
        Object objectToPopulate = newObjectInstanceFromDescriptor(descriptor);
        populateObject(attributes, objectToPopulate, descriptor.getPropertyDescriptors());
        return objectToPopulate;
    }

    // Takes an attribute map that is already parsed. Its keys must be lower case, or the
    // descriptors will not find them.
    public static Object convertAttributesToObject(Map<String, String> attributes, ConfigurationItemDescriptor descriptor) throws ConversionException {
        Object objectToPopulate = newObjectInstanceFromDescriptor(descriptor);
        populateObject(attributes, objectToPopulate, descriptor.getPropertyDescriptors());
        return objectToPopulate;
    }

    // Sets each described field whose lower-cased name has an attribute. Strings are used as they
    // are, or decoded through StringCoder for passwords. Integers and booleans are parsed, enums
    // are matched by name ignoring case, and lists and string sets are parsed from bracket text.
    // CI and set-of-CI properties are recognised but never set, and any other type throws.
    public static void populateObject(Map<String, String> attributes, Object objectToPopulate, ConfigurationItemPropertyDescriptor[] propertyDescriptors) throws ConversionException {
        try {
            for (ConfigurationItemPropertyDescriptor pd : propertyDescriptors) {

                Field propertyField = pd.getPropertyField();
                String stringValue = attributes.get(pd.getName().toLowerCase());
                if (stringValue != null) {

                    Object value;

                    if (ConfigurationItemPropertyType.STRING.equals(pd.getType())) {

                    	if(pd.isPassword())
                    		value = StringCoder.decode(stringValue); 
                    	else
                    		value = stringValue;

                    } else if (ConfigurationItemPropertyType.INTEGER.equals(pd.getType())) {

                        value = Integer.parseInt(stringValue);

                    } else if (ConfigurationItemPropertyType.BOOLEAN.equals(pd.getType())) {

                        // parseBoolean never throws: anything other than "true" in any case gives
                        // false, so "yes" becomes false.
                        value = Boolean.parseBoolean(stringValue);

                    } else if (ConfigurationItemPropertyType.ENUM.equals(pd.getType())) {
                        value = null;
                        // The match ignores case, so "red" selects a constant named RED. No match
                        // leaves value null, and the check below then throws.
                        Enum[] enumConstants = (Enum[]) pd.getPropertyClass().getEnumConstants();
                        for (Enum eachEnumConstant : enumConstants) {
                            if (stringValue.equalsIgnoreCase(eachEnumConstant.name())) {
                                value = eachEnumConstant;
                                break;
                            }
                        }
                        if (value == null) {
                            throw new ConversionException("Cannot convert value \"" + stringValue + "\" to enum of type " + pd.getPropertyClassname());
                        }
                    } else if ( ConfigurationItemPropertyType.LIST_OF_OBJECTS.equals(pd.getType()) ||
                    			ConfigurationItemPropertyType.SET_OF_STRINGS.equals(pd.getType()) ) {
                        Class propertyClass = pd.getPropertyClass();
                        // This holds when the declared type is List or a supertype of it such as
                        // Collection or Object. A field declared as ArrayList therefore falls
                        // through to the error.
                        if (propertyClass.isAssignableFrom(List.class)) {
                                value = stringToList(pd, stringValue);
                        } else if (propertyClass.isAssignableFrom(Set.class) && pd.getCollectionMemberClass().isAssignableFrom(String.class)) {
                            value = stringToSetOfStrings(stringValue);
                        	
                        } else {
                            throw new ConversionException("Collection " + pd.getPropertyClassname() + " is not supported");
                        }
                    } else if ( ConfigurationItemPropertyType.CI.equals(pd.getType()) ||
                    			ConfigurationItemPropertyType.SET_OF_CIS.equals(pd.getType()) ) {
                    	value = null;
                    } else
                        throw new ConversionException("Property type " + pd.getType() + " is not supported");

                    // CI types never reach Field.set, so those fields keep whatever the object
                    // already holds.
                    if (!ConfigurationItemPropertyType.CI.equals(pd.getType())
                    	&&
                        !ConfigurationItemPropertyType.SET_OF_CIS.equals(pd.getType()))
                        propertyField.set(objectToPopulate, value);
                }
            }

        } catch (IllegalAccessException e) {
            // Only IllegalAccessException from Field.set is wrapped here. Parse errors such as
            // NumberFormatException from Integer.parseInt pass through unchanged.
            throw new ConversionException("Error occurred while instantiating " + objectToPopulate.getClass().getName(), e);
        }
    }

    // Strips surrounding brackets, splits on commas and trims each item. "[a, b ,a]" gives {a, b}:
    // duplicates merge, and StringTokenizer skips empty pieces between adjacent commas.
    private static Set<String> stringToSetOfStrings(String stringValue) {
		Set<String> theSet = new HashSet<String>();
		String strippedString = stripOpenAndClosingBrackets(stringValue);
		StringTokenizer st = new StringTokenizer(strippedString, ",");
		while (st.hasMoreTokens()) {
            String item = st.nextToken();
            theSet.add(item.trim());
        }
        return theSet;
    }

	// Finds the descriptor for the object through the factory. A non-Serializable object, or one
	// with no descriptor, throws unchecked.
	public static String convertObjectToString(Object detailsObject) {
        if (detailsObject instanceof Serializable) {
	        ConfigurationItemDescriptor descriptor = ConfigurationItemDescriptorFactory.getDescriptor((Serializable) detailsObject);
	        if (descriptor == null) {
	            throw new RuntimeException("No Descriptor found for ConfigurationItem :" + detailsObject.getClass().getName());
	        }
	        return convertObjectToString(detailsObject, descriptor.getPropertyDescriptors());
        } else {
            throw new RuntimeException(detailsObject.getClass() + " is not of type " + Serializable.class.getName());
        }
    }

    
    // Writes key=value followed by a space for each described field that is non-null, skipping CI
    // types. Keys are lower-cased so they match the lookups in populateObject. Example: a field
    // Host holding "a b" gives host="a b" followed by a space. List values become nested bracket
    // groups through listToString.
    private static String convertObjectToString(Object detailsObject, ConfigurationItemPropertyDescriptor[] propertyDescriptors) {
        StringBuilder sb = new StringBuilder();
        String key, value;

        for (ConfigurationItemPropertyDescriptor pd : propertyDescriptors) {
            if ( ConfigurationItemPropertyType.CI.equals(pd.getType())
                || ConfigurationItemPropertyType.SET_OF_CIS.equals(pd.getType()) )
                continue;

            Field propertyField = pd.getPropertyField();
            try {
                key = pd.getName().toLowerCase();
                Object objectValue;

                // Password strings are encoded before they are written, and populateObject decodes
                // them when the text is read back.
                if(pd.isPassword() && pd.getPropertyClass().isAssignableFrom(String.class)) {
                	Object unencodedValue = propertyField.get(detailsObject);
                	if (unencodedValue != null)
                		objectValue = StringCoder.encode(unencodedValue.toString());
                	else
                		objectValue = null;
                }
                else 
                	objectValue = propertyField.get(detailsObject);
                
                // Null fields are omitted entirely, so reading the text back leaves those fields
                // untouched.
                if (objectValue != null) {
	                if (objectValue instanceof List) {
	                    value = listToString((List) objectValue, pd);
	                } else {
	                    value = objectValue.toString();
	                }
	
	                sb.append(key).append("=").append(encodeStringValue(value)).append(" ");
                }
            } catch (IllegalArgumentException e) {
                throw new RuntimeException("Unable to obtain value for property " + pd.getType() + "." + pd.getName(), e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Unable to obtain value for property " + pd.getType() + "." + pd.getName(), e);

            }

        }

        return sb.toString();
    }

    // Quotes and Java-escapes a value that is blank or contains a space, backslash, quote or '=',
    // because tokenize would otherwise split it. a"b becomes "a\"b", an empty string becomes "",
    // and abc stays abc.
    public static String encodeStringValue(String strValue) {
        StringBuffer sb = new StringBuffer();
        if (StringUtils.isBlank(strValue) || StringUtils.containsAny(strValue, " \\\"=")) {
            sb.append("\"");
            sb.append(StringEscapeUtils.escapeJava(strValue));
            sb.append("\"");
        } else {
            sb.append(strValue);
        }
        return sb.toString();
    }

    // Wraps the checked IntrospectionException in an unchecked exception.
    private static BeanInfo getBeanInfo(Object detailsObject) {
    	BeanInfo beanInfo = null;
    	
		try {
			beanInfo = Introspector.getBeanInfo(detailsObject.getClass());
		} catch (IntrospectionException e) {
			throw new RuntimeException("Unable to introspect object " + detailsObject, e);
		}

		return beanInfo;    	
    }
    
	// Lists the lower-cased names of writable JavaBean properties, leaving out a fixed set of
	// bookkeeping names, and then appends label and description.
	public static List<String> getExposedProperties(Object detailsObject) {
		return getExposedProperties(getBeanInfo(detailsObject));
	}
	
	private static List<String> getExposedProperties(BeanInfo beanInfo) {
        List<String> properties = new ArrayList<String>();
        PropertyDescriptor[] javaBeanDescriptor = beanInfo.getPropertyDescriptors();
        
        for (int i = 0; i < javaBeanDescriptor.length; i++) {
            PropertyDescriptor beanDescriptor = javaBeanDescriptor[i];
            
            boolean isWriteAble = beanDescriptor.getWriteMethod() != null;
            String property = beanDescriptor.getName();

            if ( isWriteAble 
            		&& !property.equals("id")
            		&& !property.equals("class")
            		&& !property.equals("groupRevision")
            		&& !property.equals("handle")
            		&& !property.equals("revision")
            		&& !property.equals("typeDescriptor")
            		&& !property.equals("type") ) {

            	properties.add(beanDescriptor.getName().toLowerCase());
            }                    	
        }
        
        // These are appended unconditionally, so a bean with writable label or description
        // properties lists them twice.
        properties.add("label");
        properties.add("description");

        return properties;
    }
    
    // Renders each element as its own bracket group inside an outer pair. Two members give [[a=1
    // ][b=2 ]], and stringToList reads that back because stripOpenAndClosingBrackets removes all
    // leading brackets.
    private static String listToString(List<?> values, ConfigurationItemPropertyDescriptor propertyDescriptor) {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        for (Object each : values) {
            sb.append("[");
            sb.append(convertObjectToString(each, propertyDescriptor.getListObjectPropertyDescriptors()));
            sb.append("]");
        }
        sb.append("]");
        return sb.toString();
    }

    // Parses bracket groups into new instances of the descriptor's member class. If a group fails
    // to convert and contains no '=', the current group's words are returned as comma-split
    // strings, and members already built are discarded. Example: "[a, b]" tokenizes to ["a,",
    // "b"], makeAttributes rejects the key "a,", and the result is [a, b].
    public static List stringToList(ConfigurationItemPropertyDescriptor descriptor, String value) throws ConversionException {
        List theList = new ArrayList();
        String singleMember = null;
        while ((singleMember = readUntilClosingSquareBracket(value)) != null) {
            value = value.substring(singleMember.length(), value.length());
            value = value.trim();
            if (value.startsWith(",")) {
                value = value.substring(1, value.length());
                value = value.trim();
            }
            singleMember = stripOpenAndClosingBrackets(singleMember);
            String[] subTokens = tokenize(singleMember);
            if (subTokens.length > 0) {
                Class<?> collectionMemberClass = descriptor.getCollectionMemberClass();
                Object member = null;
                try {
                    // The member is instantiated before parsing, so the member class needs an
                    // accessible no-argument constructor even when the fallback is taken.
                    member = collectionMemberClass.newInstance();
                    Map<String, String> singleMemberAsAttributes = tokenizeAndCreateMapFromString(singleMember);
                    populateObject(singleMemberAsAttributes, member, descriptor.getListObjectPropertyDescriptors());
                } catch (ConversionException e) {
                    if (singleMember.indexOf('=') != -1) {
                        throw new ConversionException("Do not understand list property: \"" + singleMember + "\". Please note that spaces are not allowed in keys nor in values");
                    }
                    return makeCommaSeparatedList(subTokens);
                } catch (InstantiationException e) {
                    throw new ConversionException("Unable to instantiate " + descriptor.getCollectionMemberClassname(), e);
                } catch (IllegalAccessException e) {
                    throw new ConversionException("Unable to instantiate " + descriptor.getCollectionMemberClassname(), e);
                }
                theList.add(member);
            }
        }
        return theList;
    }

    // Splits each token further on commas and trims the pieces, so ["a,", "b"] gives [a, b]. Empty
    // pieces are dropped.
    private static List makeCommaSeparatedList(String[] subTokens) throws ConversionException {
        List theList = new ArrayList();
        for(String token : subTokens) {
            StringTokenizer st = new StringTokenizer(token, ",");
            while (st.hasMoreTokens()) {
                String item = st.nextToken();
                theList.add(item.trim());
            }
        }
        return theList;
    }

    // Returns the text from the leading '[' through the first ']', or null when the input is null,
    // does not start with '[' or has no ']'. "[[x=1][y=2]]" gives "[[x=1]": the read stops at the
    // first ']' whatever the nesting.
    private static String readUntilClosingSquareBracket(String inputString) {
        // The indexOf check guarantees a ']' exists, so the loop cannot run past the end.
        if (inputString != null && inputString.indexOf("[") == 0 && inputString.indexOf("]") != -1) {
            StringBuilder sb = new StringBuilder();
            int index = 0;
            char currentChar = inputString.charAt(index++);
            while (currentChar != ']') {
                sb.append(currentChar);
                currentChar = inputString.charAt(index++);
            }
            sb.append(']');
            return sb.toString();
        } else {
            return null;
        }
    }

    // Trims, then removes every leading '[', at most one leading comma and every trailing ']'. "
    // [[, a=1 ]] " becomes "a=1".
    private static String stripOpenAndClosingBrackets(String singleItem) {
        singleItem = singleItem.trim();
        while(singleItem.startsWith("[")) { singleItem = singleItem.substring(1); }
        singleItem = singleItem.trim();
        if (singleItem.startsWith(",")) {
            singleItem = singleItem.substring(1);
            singleItem = singleItem.trim();
        }
        while(singleItem.endsWith("]")) { singleItem = singleItem.substring(0, singleItem.length()-1); }
        singleItem = singleItem.trim();
        return singleItem;
    }
    
    // Attribute names are lower-cased by default.
    public static Map<String, String> makeAttributes(int skipFirst, String[] tokens) throws ConversionException {
    	return makeAttributes(skipFirst, tokens, true);
    }    

    // Pairs tokens from index skipFirst onward. A token containing '=' is split at its first '=',
    // its key is lower-cased regardless of the flag, and it is kept only if the value is
    // non-empty. Any other token is a key, and the next token is its value. Tokens [Host, x,
    // port=80] give {host=x, port=80}. A later duplicate key overwrites an earlier one.
    public static Map<String, String> makeAttributes(int skipFirst, String[] tokens, boolean convertAttributeNamesToLowerCase) throws ConversionException {
        Map<String, String> attributes = new HashMap<String, String>();
        for (int i = skipFirst; i < tokens.length; i++) {
            String key = tokens[i];
            if (key.indexOf('=') != -1) {
                AttributePair kvPair = parsePair(key);
                if (!kvPair.getValue().equals("")) 
                	attributes.put(kvPair.getKey().toLowerCase(), kvPair.getValue());
            } else {
                i++;
                // A trailing key with no value throws, for example tokens [a, 1, b].
                if (i >= tokens.length) {
                    throw new ConversionException("Attributes are not of form key_1=value_1 key_2=value_2 ... key_n=value_n: " + ArrayUtils.toString(tokens));
                }
                // This throw is what makes stringToList fall back to plain strings for input such
                // as "a, b".
                if (key.indexOf(",") != -1) {
                    throw new ConversionException("Attribute key can not contain a ','. However, found this: " + key);
                }
                String value = tokens[i];
                if (value.equals(",")) {
                    throw new ConversionException("Attributes are not of form key_1=value_1 key_2=value_2 ... key_n=value_n");
                }
                if (convertAttributeNamesToLowerCase) key = key.toLowerCase();
                attributes.put(key, value);
            }
        }
        return attributes;
    }
    
    // Unlike makeAttributes, this expects every token to contain '=' and keeps empty values. A
    // token without '=' makes parsePair throw StringIndexOutOfBoundsException.
    public Map<String, String> makeAttributesOld(int skipFirst, String[] tokens) {
        Map<String, String> attributes = new HashMap<String, String>();
        String keyValuePair;

        for (int i = skipFirst; i < tokens.length; i++) {
            keyValuePair = tokens[i];
            AttributePair kvPair = parsePair(keyValuePair);
            attributes.put(kvPair.getKey().toLowerCase(), kvPair.getValue());
        }

        return attributes;
    }

    // Splits on spaces and '=' outside quotes, so a="x y" b=2 gives [a, x y, b, 2]. Inside quotes
    // Java escapes are decoded, as encodeStringValue writes them. "+=" and "-=" become tokens of
    // their own and end a preceding word: k+=v gives [k, +=, v]. A quote inside an unquoted word
    // throws, as does a line ending inside quotes.
    public static String[] tokenize(String line) throws ConversionException {
        List<String> tokens = new ArrayList<String>();
        int state = START;
        char[] chars = line.toCharArray();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < chars.length; i++) {
            switch (state) {
            case START:
                // Spaces and '=' act only as separators between tokens, so "a = b" and "a=b" both
                // give [a, b].
                if (chars[i] == ' ' || chars[i] == '=') {
                	state = START;
                } else if (chars[i] == '"') {
                	state = READING_A_QUOTED_STRING;
                } else if (isReadingMemberOperator(chars, i)) {
                	state = READING_A_MEMBER_OPERATOR;
                    sb.append(chars[i]);
                } else {
                    state = READING_A_WORD;
                    sb.append(chars[i]);
                }
                break;
            case READING_A_QUOTED_STRING:
                if (chars[i] == '"') {
                    state = START;
                    // Escapes are kept as backslash pairs while reading and decoded here once the
                    // whole string is known. A quoted "" yields an empty token.
                    tokens.add(StringEscapeUtils.unescapeJava(sb.toString()));
                    sb = new StringBuilder();
                } else if (chars[i] == '\\') {
                    state = READING_AN_ESCAPED_CHARACTER_IN_A_QUOTED_STRING;
                } else {
                    sb.append(chars[i]);
                }
                break;
            case READING_AN_ESCAPED_CHARACTER_IN_A_QUOTED_STRING:
                // The escaped character is kept together with its backslash, so an escaped quote
                // does not close the string.
                sb.append('\\').append(chars[i]);
                state = READING_A_QUOTED_STRING;
                break;
            case READING_A_WORD:
                boolean facingAMemberOperator = arrivedAtMemberOperation(chars, i);
                // A word ends at a space, at '=', or just before "+=" or "-=". In that last case
                // the current character starts the operator token.
                if (chars[i] == ' ' || chars[i] == '=' || facingAMemberOperator ) {
                    if (facingAMemberOperator) {
                        state = READING_A_MEMBER_OPERATOR;
                        tokens.add(sb.toString());
                        sb = new StringBuilder();
                        sb.append(chars[i]);
                    } else {
                        state = START;
                        tokens.add(sb.toString());
                        sb = new StringBuilder();
                    }
                } else if (chars[i] == '"') {
                    throw new ConversionException("Word can not contain a '='. Line in error: " + line);
                } else {
                    sb.append(chars[i]);
                }
                break;
            case READING_A_MEMBER_OPERATOR:
                // Completes "+=" or "-=" as one token and returns to START, so the value after it
                // starts a fresh token.
                if (chars[i] == '=') {
                    sb.append(chars[i]);
                    state = START;
                    tokens.add(sb.toString());
                    sb = new StringBuilder();
                } else {
                    throw new ConversionException("Words starting with a '+', or '-' should be followed by a '=' to form a addMember of removeMember command. Line in error: " + line);
                }
                break;
            default:
                break;
            }
        }
        // Flushes a word still being read at the end of the input.
        if (sb.length() > 0) {
        	if ( state == READING_A_QUOTED_STRING
        		|| state == READING_AN_ESCAPED_CHARACTER_IN_A_QUOTED_STRING )
                throw new ConversionException("Line ended before the closing quote of " + sb.toString() + ". Line in error: " + line);
            else {
                tokens.add(sb.toString());
                sb = new StringBuilder();
            }
        }
        return tokens.toArray(new String[0]);
    }

    private static boolean isReadingMemberOperator(char[] chars, int currentIndex) {
        // The bounds check keeps the one-character lookahead inside the array, so a '+' at the
        // very end counts as a word.
        if (currentIndex <= chars.length - 2) {
            char nextChar = chars[currentIndex + 1];
            return (chars[currentIndex] == '+' || chars[currentIndex] == '-') && nextChar == '=';
        }
        return false;
    }

    private static boolean arrivedAtMemberOperation(char[] chars, int i) {
        // Same test as isReadingMemberOperator, applied while inside a word.
        return (chars[i] == '-' || chars[i] == '+') && i + 1 < chars.length && chars[i + 1] == '=';
    }

    // Splits at the first '=': "a=b=c" gives key a and value b=c, and "a=" gives an empty value,
    // which makeAttributes drops. The input must contain '='.
    private static AttributePair parsePair(String keyValuePair) {
        keyValuePair.trim();
        String key, value;

        key = keyValuePair.substring(0, keyValuePair.indexOf("="));
        value = keyValuePair.substring(keyValuePair.indexOf("=") + 1, keyValuePair.length());
        return new AttributePair(key, value);
    }
    
    // Invokes the getter of the first JavaBean property whose name matches ignoring case. Null is
    // returned both when no readable property matches and when the value itself is null. Any
    // failure of the getter is rethrown unchecked.
    public static Object getValue(Object anObject, String fieldName) {
    	BeanInfo beanInfo = getBeanInfo(anObject);

    	for (PropertyDescriptor descriptor: beanInfo.getPropertyDescriptors()) {
    		String name = descriptor.getName();
    		if (name.equalsIgnoreCase(fieldName)) {
    			Method readMethod = descriptor.getReadMethod();
    			try {
    				// A write-only match is skipped, and the search continues instead of failing.
    				if (readMethod == null) continue;
    				return readMethod.invoke(anObject, (Object[])null);
    			}
    			catch (Throwable exc) {
    				throw new RuntimeException("Could not get value for " + anObject.getClass() + "." + fieldName, exc);
    			}
    		}
    	}
    	
    	return null;
    }
    
    /**
     * Returns a pair containing the list of the simple class names that conveyed the value and the value. The list is
     * ordered by classes convoying fields. The last element in the list is the declared class of the persisted property.
     * @param anObject The object from from where to get the value
     * @param fieldName The field name
     * @return A Pair<List[String], Object> containing a list of class names and a property value.
     */
    public static Pair<List<String>, Object> getValueWithSimpleName(Object anObject, String fieldName) {
    	BeanInfo beanInfo = getBeanInfo(anObject);

    	for (PropertyDescriptor descriptor: beanInfo.getPropertyDescriptors()) {
    		String name = descriptor.getName();
    		if (name.equalsIgnoreCase(fieldName)) {
    			Method readMethod = descriptor.getReadMethod();
    			try {
    				if (null == readMethod) continue;
    				Class<?> currentClazz = anObject.getClass();
    				// The getter may be declared in a superclass of the runtime class, and
    				// makeClassNames walks between the two.
    				Class<?> clazz = readMethod.getDeclaringClass();
    				Object value = readMethod.invoke(anObject, (Object[])null);
    				List<String> classNames = makeClassNames(currentClazz, clazz);
    				
    				return new Pair<List<String>, Object>(classNames, value);
    			}
    			catch (Throwable exc) {
    				throw new RuntimeException("Could not get value for " + anObject.getClass() + "." + fieldName, exc);
    			}
    		}
    	}
    	
    	return null;
    }

	@SuppressWarnings("unchecked")
	private static List<String> makeClassNames(Class<?> currentClazz, Class<?> clazz) {
		List<String> classNames = new ArrayList<String>();
		while (currentClazz != clazz) {
			classNames.add(currentClazz.getSimpleName());
			currentClazz = currentClazz.getSuperclass();
		}
		classNames.add(currentClazz.getSimpleName());
		
		return classNames;
	}

	// A null string is treated as empty and gives an empty attribute map rather than an error.
	private static Map<String, String> tokenizeAndCreateMapFromString(String serializedDetails) throws ConversionException {
		String[] tokens;
        if (serializedDetails != null) {
            tokens = tokenize(serializedDetails);
        } else {
            tokens = new String[0];
        }

		return makeAttributes(0, tokens);
	}
	
    // Needs an accessible no-argument constructor. Reflection failures become a
    // ConversionException that keeps its cause.
    private static Object newObjectInstanceFromDescriptor(ConfigurationItemDescriptor descriptor) throws ConversionException { 
		try {
			return descriptor.getTypeClass().newInstance();
		} catch (InstantiationException e) {
			throw new ConversionException("Error occurred while instantiating " + descriptor.getTypeClass().getName(), e);
		} catch (IllegalAccessException e) {
			throw new ConversionException("Error occurred while instantiating " + descriptor.getTypeClass().getName(), e);
		}
	}

    @SuppressWarnings({"FieldCanBeLocal"})
	private static Logger logger = Logger.getLogger(PropertyListConverter.class);
}
