/*
 * Stand-in helper (no Firebase counterpart) for the Realtime Database and Firestore stand-ins: maps
 * plain values (maps, lists, strings, longs, doubles, booleans, dates) to the app's model classes
 * and back, following Firebase's documented bean rules:
 * - a property is a public getter (getX / isX), a public setter (setX) or a public field, named by
 *   its @PropertyName if it has one; members marked @Exclude, static and transient ones are left
 *   out;
 * - a known property is written through a setter (any visibility) or else a field (any
 *   visibility) of the same property name, up the class hierarchy; keys with no such setter or
 *   field are ignored;
 * - an object needs a no-argument constructor.
 * Each stand-in passes its own annotation classes (database.PropertyName; firestore.PropertyName
 * and Exclude), as each Firebase SDK honours only its own.
 * Numbers convert between the numeric types; a date is read from a Date or a millisecond number.
 */
package com.google.firebase.standin;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class BeanMapper {

    private final Class<? extends Annotation> mPropertyName;
    private final Class<? extends Annotation> mExclude;
    private final Map<Class<?>, Bean> mBeans = new ConcurrentHashMap<>();

    /**
     * @param propertyName annotation with a String value() that renames a property
     * @param exclude      annotation that leaves a member out, or null
     */
    public BeanMapper(Class<? extends Annotation> propertyName, Class<? extends Annotation> exclude) {
        mPropertyName = propertyName;
        mExclude = exclude;
    }

    /** Converts a plain value (as stored) to the given type; null stays null. */
    @SuppressWarnings("unchecked")
    public <T> T toObject(Object plain, Class<T> type) {
        return (T) convert(plain, type);
    }

    /**
     * Turns a value given to a write into plain values: maps, lists, strings, numbers, booleans and
     * dates are kept (their contents converted), an enum gives its name, any other object gives the
     * map of its readable properties.
     */
    public Object toPlain(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Date) {
            return value;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Map keys must be strings: " + entry.getKey());
                }
                map.put((String) entry.getKey(), toPlain(entry.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(toPlain(item));
            }
            return list;
        }
        // Arrays are turned into lists here, unlike Firebase, whose mapper refuses to serialize an
        // array and asks for a List instead.
        if (value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(toPlain(Array.get(value, i)));
            }
            return list;
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, AccessibleObject> entry : bean(value.getClass()).readers.entrySet()) {
            try {
                AccessibleObject reader = entry.getValue();
                Object item = reader instanceof Method ? ((Method) reader).invoke(value) : ((Field) reader).get(value);
                map.put(entry.getKey(), toPlain(item));
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Could not read " + entry.getKey() + " of " + value.getClass(), e);
            }
        }
        return map;
    }

    private Object convert(Object value, Type type) {
        if (value == null) {
            return null;
        }
        Class<?> raw;
        Type[] args = null;
        if (type instanceof ParameterizedType) {
            raw = (Class<?>) ((ParameterizedType) type).getRawType();
            args = ((ParameterizedType) type).getActualTypeArguments();
        } else if (type instanceof Class) {
            raw = (Class<?>) type;
        } else if (type instanceof WildcardType) {
            return convert(value, ((WildcardType) type).getUpperBounds()[0]);
        } else if (type instanceof TypeVariable) {
            return convert(value, ((TypeVariable<?>) type).getBounds()[0]);
        } else if (type instanceof GenericArrayType) {
            throw new IllegalArgumentException("Arrays are not supported, use lists: " + type);
        } else {
            raw = Object.class;
        }

        if (raw == Object.class) {
            return value;
        }
        if (raw == String.class) {
            if (value instanceof String) {
                return value;
            }
            throw mismatch(value, raw);
        }
        if (raw == Boolean.class || raw == boolean.class) {
            if (value instanceof Boolean) {
                return value;
            }
            throw mismatch(value, raw);
        }
        if (raw.isPrimitive() || Number.class.isAssignableFrom(raw)) {
            if (!(value instanceof Number)) {
                throw mismatch(value, raw);
            }
            Number number = (Number) value;
            // The narrowing casts below wrap silently: a stored 3000000000L read as int gives
            // 3000000000 − 4294967296 = −1294967296. Firebase instead throws when a value is
            // outside the 32-bit integer range.
            if (raw == Integer.class || raw == int.class) return number.intValue();
            if (raw == Long.class || raw == long.class) return number.longValue();
            if (raw == Double.class || raw == double.class) return number.doubleValue();
            if (raw == Float.class || raw == float.class) return number.floatValue();
            if (raw == Short.class || raw == short.class) return number.shortValue();
            if (raw == Byte.class || raw == byte.class) return number.byteValue();
            if (raw == Number.class) return number;
            throw mismatch(value, raw);
        }
        if (raw.isEnum()) {
            if (value instanceof String) {
                for (Object constant : raw.getEnumConstants()) {
                    if (((Enum<?>) constant).name().equals(value)) {
                        return constant;
                    }
                }
            }
            throw mismatch(value, raw);
        }
        if (raw == Date.class) {
            if (value instanceof Date) {
                return new Date(((Date) value).getTime());
            }
            if (value instanceof Number) {
                return new Date(((Number) value).longValue());
            }
            throw mismatch(value, raw);
        }
        if (raw.isAssignableFrom(ArrayList.class)) {
            if (!(value instanceof List)) {
                throw mismatch(value, raw);
            }
            Type itemType = args != null ? args[0] : Object.class;
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(convert(item, itemType));
            }
            return list;
        }
        if (raw.isAssignableFrom(HashMap.class)) {
            if (!(value instanceof Map)) {
                throw mismatch(value, raw);
            }
            Type valueType = args != null ? args[1] : Object.class;
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put((String) entry.getKey(), convert(entry.getValue(), valueType));
            }
            return map;
        }
        if (raw.isInterface() || Modifier.isAbstract(raw.getModifiers()) || raw.isArray()) {
            throw new IllegalArgumentException("Cannot map a value to " + raw.getName());
        }
        if (!(value instanceof Map)) {
            throw mismatch(value, raw);
        }
        return toBean((Map<?, ?>) value, raw);
    }

    private Object toBean(Map<?, ?> map, Class<?> type) {
        Bean bean = bean(type);
        if (bean.constructor == null) {
            throw new IllegalArgumentException(type.getName() + " has no constructor without arguments");
        }
        try {
            Object object = bean.constructor.newInstance();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Member writer = bean.writers.get(entry.getKey());
                if (writer == null) {
                    // A key with no setter or field is dropped without a word. Firebase logs a
                    // warning for each such key, and throws under @ThrowOnExtraProperties.
                    continue;
                }
                if (writer instanceof Method) {
                    Method setter = (Method) writer;
                    Object item = convert(entry.getValue(), setter.getGenericParameterTypes()[0]);
                    if (item != null || !setter.getParameterTypes()[0].isPrimitive()) {
                        setter.invoke(object, item);
                    }
                } else {
                    Field field = (Field) writer;
                    Object item = convert(entry.getValue(), field.getGenericType());
                    if (item != null || !field.getType().isPrimitive()) {
                        field.set(object, item);
                    }
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not map a value to " + type.getName(), e);
        }
    }

    private static IllegalArgumentException mismatch(Object value, Class<?> type) {
        return new IllegalArgumentException("Can't convert object of type " + value.getClass().getName()
                + " to type " + type.getName());
    }

    private Bean bean(Class<?> type) {
        Bean bean = mBeans.get(type);
        if (bean == null) {
            bean = new Bean(type);
            mBeans.put(type, bean);
        }
        return bean;
    }

    private boolean excluded(AccessibleObject member) {
        return mExclude != null && member.isAnnotationPresent(mExclude);
    }

    private String name(AccessibleObject member, String fallback) {
        Annotation annotation = member.getAnnotation(mPropertyName);
        if (annotation != null) {
            try {
                return (String) annotation.annotationType().getMethod("value").invoke(annotation);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return fallback;
    }

    private static String decapitalize(String name) {
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    private static String accessorSuffix(Method method) {
        String name = method.getName();
        if (method.getParameterTypes().length == 0 && method.getReturnType() != void.class) {
            if (name.startsWith("get") && name.length() > 3) {
                return name.substring(3);
            }
            if (name.startsWith("is") && name.length() > 2
                    && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
                return name.substring(2);
            }
        }
        return null;
    }

    private static boolean isSetter(Method method) {
        return method.getName().startsWith("set") && method.getName().length() > 3
                && method.getParameterTypes().length == 1;
    }

    private final class Bean {
        final Map<String, AccessibleObject> readers = new LinkedHashMap<>();
        final Map<String, Member> writers = new HashMap<>();
        final Constructor<?> constructor;

        Bean(Class<?> type) {
            Set<String> known = new HashSet<>();
            for (Method method : type.getMethods()) {
                if (Modifier.isStatic(method.getModifiers()) || method.getDeclaringClass() == Object.class
                        || method.isBridge() || method.isSynthetic() || excluded(method)) {
                    continue;
                }
                String suffix = accessorSuffix(method);
                if (suffix != null) {
                    String property = name(method, decapitalize(suffix));
                    known.add(property);
                    if (!readers.containsKey(property)) {
                        method.setAccessible(true);
                        readers.put(property, method);
                    }
                } else if (isSetter(method)) {
                    known.add(name(method, decapitalize(method.getName().substring(3))));
                }
            }
            for (Field field : type.getFields()) {
                if (!usable(field)) {
                    continue;
                }
                String property = name(field, field.getName());
                known.add(property);
                if (!readers.containsKey(property)) {
                    readers.put(property, field);
                }
            }
            for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
                for (Method method : current.getDeclaredMethods()) {
                    if (Modifier.isStatic(method.getModifiers()) || method.isBridge() || method.isSynthetic()
                            || !isSetter(method) || excluded(method)) {
                        continue;
                    }
                    String property = name(method, decapitalize(method.getName().substring(3)));
                    if (known.contains(property) && !writers.containsKey(property)) {
                        method.setAccessible(true);
                        writers.put(property, method);
                    }
                }
            }
            for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
                for (Field field : current.getDeclaredFields()) {
                    if (!usable(field)) {
                        continue;
                    }
                    String property = name(field, field.getName());
                    if (known.contains(property) && !writers.containsKey(property)) {
                        field.setAccessible(true);
                        writers.put(property, field);
                    }
                }
            }
            Constructor<?> noArgs = null;
            try {
                noArgs = type.getDeclaredConstructor();
                noArgs.setAccessible(true);
            } catch (NoSuchMethodException e) {
                // Mapping to this class fails with a clear message.
            }
            constructor = noArgs;
        }

        private boolean usable(Field field) {
            int modifiers = field.getModifiers();
            return !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()
                    && !excluded(field);
        }
    }
}
