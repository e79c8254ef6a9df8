// Stand-in for com.qrmedia.commons.lang.ClassUtils, a library that no Maven registry serves: only the two
// methods this program calls, written from their callers.
package com.qrmedia.commons.lang;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ClassUtils {

    private ClassUtils() {
    }

    /**
     * @return true if any of the given classes is the class or a superclass or interface of it
     */
    public static boolean isAnyAssignableFrom(Collection<Class<?>> superclasses, Class<?> clazz) {
        for (Class<?> superclass : superclasses) {
            if (superclass.isAssignableFrom(clazz)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The classes bound to the type parameters of the generic superclass, in declaration order, as the
     * class hierarchy of the given class binds them; an entry is null where a parameter stays unbound.
     */
    public static List<Class<?>> getActualTypeArguments(Class<?> typedClass, Class<?> typedSuperclass) {
        Map<TypeVariable<?>, Type> bindings = new HashMap<TypeVariable<?>, Type>();
        Class<?> current = typedClass;
        while (current != null && current != typedSuperclass) {
            Type superType = current.getGenericSuperclass();
            if (superType instanceof ParameterizedType) {
                ParameterizedType parameterized = (ParameterizedType) superType;
                TypeVariable<?>[] parameters = ((Class<?>) parameterized.getRawType()).getTypeParameters();
                Type[] arguments = parameterized.getActualTypeArguments();
                for (int i = 0; i < parameters.length; i++) {
                    Type argument = arguments[i];
                    bindings.put(parameters[i], bindings.containsKey(argument) ? bindings.get(argument) : argument);
                }
            }
            current = current.getSuperclass();
        }
        if (current == null) {
            throw new IllegalArgumentException(typedClass + " does not extend " + typedSuperclass);
        }
        List<Class<?>> result = new ArrayList<Class<?>>();
        for (TypeVariable<?> parameter : typedSuperclass.getTypeParameters()) {
            result.add(toClass(bindings.get(parameter)));
        }
        return result;
    }

    private static Class<?> toClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        return null;
    }
}
