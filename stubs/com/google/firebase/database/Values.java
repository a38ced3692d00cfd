// Part of the in-memory Realtime Database stand-in: how values are stored, ordered and read back.
// A stored node is a String, Boolean, Long, Double or a TreeMap of child key -> node (in key
// order); empty maps and nulls are never stored. Model objects are written through their public
// getters and read back through a no-arg constructor and setters.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

final class Values {
    private static final Pattern INT_KEY = Pattern.compile("-?(0|[1-9][0-9]{0,9})");

    /** Keys that read as 32-bit integers first, numerically; then the others, as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer ia = intKey(a), ib = intKey(b);
        if (ia != null && ib != null) return ia.compareTo(ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    };

    private Values() {
    }

    private static Integer intKey(String key) {
        if (!INT_KEY.matcher(key).matches() || key.equals("-0")) return null;
        long value = Long.parseLong(key);
        return value == (int) value ? (int) value : null;
    }

    /** Splits a path on '/', dropping empty parts; a part may not hold . # $ [ ]. */
    static List<String> parsePath(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) parts.add(checkKey(part, path));
        }
        return parts;
    }

    private static String checkKey(String key, String path) {
        for (char c : ".#$[]/".toCharArray()) {
            if (key.indexOf(c) >= 0) throw new DatabaseException("Invalid Firebase Database path: " + path);
        }
        return key;
    }

    /** Ordering of values for orderByChild: null, false, true, numbers, strings, then objects. */
    static int compareValues(Object a, Object b) {
        int byRank = Integer.compare(rank(a), rank(b));
        if (byRank != 0) return byRank;
        if (a instanceof Long && b instanceof Long) return ((Long) a).compareTo((Long) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    /** The node found at a path below a node, or null. */
    static Object at(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** Turns a value given to a write into a stored node (null when there is nothing to store). */
    static Object toNode(Object value, long now) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            if (map.size() == 1 && "timestamp".equals(map.get(".sv"))) return now;
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (!(e.getKey() instanceof String)) throw new DatabaseException("Map keys must be strings: " + e.getKey());
                String key = checkKey((String) e.getKey(), (String) e.getKey());
                Object child = toNode(e.getValue(), now);
                if (child != null) node.put(key, child);
            }
        } else {
            String type = value.getClass().getName();
            if (type.startsWith("java.") || type.startsWith("javax.") || type.startsWith("android.")) {
                throw new DatabaseException("Can't store a value of type " + type);
            }
            for (Method getter : value.getClass().getMethods()) {
                String name = property(getter, true);
                if (name == null) continue;
                Object child;
                try {
                    child = toNode(getter.invoke(value), now);
                } catch (ReflectiveOperationException e) {
                    throw new DatabaseException("Can't read " + getter, e);
                }
                if (child != null) node.put(name, child);
            }
        }
        return node.isEmpty() ? null : node;
    }

    /** The property a public getter (getX / isX, no arguments) or setter (setX, one argument) names. */
    private static String property(Method m, boolean getter) {
        if (Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class) return null;
        String name = m.getName();
        String rest;
        if (getter && m.getParameterCount() == 0 && name.startsWith("get")) {
            rest = name.substring(3);
        } else if (getter && m.getParameterCount() == 0 && name.startsWith("is")
                && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
            rest = name.substring(2);
        } else if (!getter && m.getParameterCount() == 1 && name.startsWith("set")) {
            rest = name.substring(3);
        } else {
            return null;
        }
        if (rest.isEmpty()) return null;
        return Character.toLowerCase(rest.charAt(0)) + rest.substring(1);
    }

    /** A deep copy of a stored node, so that later writes can't change it. */
    static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) copy.put((String) e.getKey(), copy(e.getValue()));
        return copy;
    }

    /** A fresh mutable copy for getValue(): leaves as they are, maps as LinkedHashMaps in order. */
    static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) map.put((String) e.getKey(), plain(e.getValue()));
        return map;
    }

    /** Reads a node as the given type (null for a missing node). */
    static Object convert(Object node, Class<?> type) {
        if (node == null) return null;
        if (type == Object.class) return plain(node);
        if (type == String.class) {
            if (node instanceof Map) throw cantConvert(node, type);
            return node.toString();
        }
        if (type == Boolean.class || type == boolean.class) {
            if (!(node instanceof Boolean)) throw cantConvert(node, type);
            return node;
        }
        if (type == Long.class || type == long.class || type == Integer.class || type == int.class
                || type == Double.class || type == double.class || type == Float.class || type == float.class) {
            if (!(node instanceof Number)) throw cantConvert(node, type);
            Number n = (Number) node;
            if (type == Long.class || type == long.class) return n.longValue();
            if (type == Integer.class || type == int.class) return n.intValue();
            if (type == Double.class || type == double.class) return n.doubleValue();
            return n.floatValue();
        }
        if (Map.class.isAssignableFrom(type)) {
            if (!(node instanceof Map)) throw cantConvert(node, type);
            return plain(node);
        }
        if (!(node instanceof Map) || type.isPrimitive() || type.isInterface() || type.getName().startsWith("java.")) {
            throw cantConvert(node, type);
        }
        Map<?, ?> map = (Map<?, ?>) node;
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Method setter : type.getMethods()) {
                String name = property(setter, false);
                if (name == null || !map.containsKey(name)) continue;
                Object value = convert(map.get(name), setter.getParameterTypes()[0]);
                if (value != null) setter.invoke(bean, value);
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Can't read a " + type.getName() + " (it needs a no-arg constructor and setters)", e);
        }
    }

    private static DatabaseException cantConvert(Object node, Class<?> type) {
        return new DatabaseException("Can't convert a value of type " + node.getClass().getName() + " to " + type.getName());
    }
}
