/*
 * Builds an immutable lookup from Name to int by reflecting over a NameEnumeration instance's
 * class. The class must extend Object directly and implement exactly that one interface. It may
 * declare at most one nested class, which supplies optional public static String bindings that
 * rename enumerators. Each declared field must be a static int or Integer, and becomes an entry
 * keyed by its binding or, failing that, its own name. Every rule violation and every duplicate
 * Name throws IllegalArgumentException during construction. get returns Integer.MIN_VALUE for
 * unknown names, so that value is rejected as an enumerator.
 */
package com.zentaro.blpapi;

import com.zentaro.blpapi.impl.infr.util.LogConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

/**
 * Deprecated.
 */
@Deprecated
public class NameEnumerationTable {

    /**
     * Keys are canonical Names from Name.getName, so lookups work with any Name equal to them.
     * Only the constructor fills this map.
     */
    private HashMap<Name, Integer> constants;
    private static final java.util.logging.Logger log = LogConfig.getLogger("blpapi.NameEnumerationTable");

    /**
     * The IllegalAccessException comes from reading a static field that is not accessible, such as
     * a private enumerator.
     */
    public NameEnumerationTable(NameEnumeration e) throws IllegalAccessException {

        Class clazz = e.getClass();

        Class superClazz = clazz.getSuperclass();

        if (superClazz != Object.class) {
            throw new IllegalArgumentException("Name Enumerations cannot extend other "
                    + "classes");
        }

        Class[] intfs = clazz.getInterfaces();

        // A class implementing NameEnumeration plus any other interface is rejected.
        if ((intfs.length != 1) || (intfs[0] != NameEnumeration.class)) {
            throw new IllegalArgumentException("Name Enumerations must "
                    + "implement the NameEnumeration interface");
        }

        this.constants = new HashMap<Name, Integer>();

        Class stringBindings = findNameBindings(clazz);
        Field[] fields = clazz.getDeclaredFields();

        for (int i = 0; i < fields.length; ++i) {
            Field field = fields[i];
            String enumName = field.getName();
            // Example: field FOO with a nested class holding public static String FOO = "foo" maps
            // to Name "foo". Without that binding field it maps to Name "FOO".
            String binding =
                    stringBindings != null
                    ? getNameBinding(enumName, stringBindings) : null;
            // This fallback also applies when the binding field exists but holds null.
            if (binding == null) {
                binding = enumName;
            }
            Integer enumVal = getConstantValue(field);
            // Name.getName registers the text globally, so Name.findName can find it after
            // construction.
            addConstant(Name.getName(binding), enumVal);
        }
    }

    /**
     * Returns the value for the given Name <i>text</i>, or <i>Integer.MIN_VALUE</i> 
     * if <i>text</i> is not found in this NameEnumeration.
     * @param text Name whose associated value will be returned
     * @return value associated with Name whose text is <i>text</i>
     */
    public int get(Name text) {
        Integer tmp = this.constants.get(text);
        return tmp != null
                ? tmp : Integer.MIN_VALUE;
    }

    private void addConstant(Name name, Integer tmp) {
        // Two fields that resolve to the same Name fail here, for example a binding "X" on one
        // field and another field named X. The message reports the earlier value.
        Integer prev = this.constants.get(name);
        if (prev != null) {
            throw new IllegalArgumentException("Name: " + name
                    + " is already assigned constant value: " + prev);
        }

        this.constants.put(name, tmp);
    }

    private Class<?> findNameBindings(Class<? extends NameEnumeration> clazz) {
        Class stringBindings = null;
        Class[] classes = clazz.getDeclaredClasses();
        // Whatever its name, the single nested class is treated as the bindings class.
        if (classes.length > 1) {
            throw new IllegalArgumentException("Name Enumerations can have only"
                    + " one internal class and it should be NameBindings");
        }
        if (classes.length > 0) {
            stringBindings = classes[0];
            Class superClazz = stringBindings.getSuperclass();
            if (superClazz != Object.class) {
                throw new IllegalArgumentException("NameBindings cannot extend "
                        + "other classes");
            }
            Class[] intfs = stringBindings.getInterfaces();
            if (intfs.length != 0) {
                throw new IllegalArgumentException("NameBindings cannot "
                        + "implement other interfaces");
            }
        }
        return stringBindings;
    }

    private String getNameBinding(String fieldName, Class<?> stringBindings) {
        Field field = null;
        String binding = null;

        try {
            // getField sees only public fields, so a non-public binding is ignored and the field's
            // own name is used.
            field = stringBindings.getField(fieldName);
        } catch (NoSuchFieldException e) {
            ;
        }

        if (field != null) {
            if (field.getType() != String.class) {
                throw new IllegalArgumentException("NameBinding: "
                        + field.getName() + " must be a string");
            }

            if (!Modifier.isStatic(field.getModifiers())) {
                throw new IllegalArgumentException("NameBinding: "
                        + field.getName() + " must be a static string");
            }

            // If reading the binding fails, the failure is logged and construction throws.
            try {
                binding = (String) field.get(null);
            } catch (Throwable ex) {
                // Any Throwable from the read is logged at WARNING, then rethrown as
                // IllegalArgumentException with the original as cause.
                log.log(java.util.logging.Level.WARNING, "Failed to get name binding", ex);
                throw new IllegalArgumentException("NameBinding: "
                        + field.getName() + " could not be read", ex);
            }
        }

        return binding;
    }

    private Integer getConstantValue(Field field) throws IllegalAccessException {

        Integer tmp = null;
        Class fieldType = field.getType();

        // Boxed and primitive types are both accepted, because Field.get returns an Integer for
        // either.
        if ((fieldType != Integer.class) && (fieldType != int.class)) {
            throw new IllegalArgumentException("Enumerator: " + field.getName()
                    + " must be a integer");
        }

        if (!Modifier.isStatic(field.getModifiers())) {
            throw new IllegalArgumentException("Enumerator: " + field.getName()
                    + " must be a static integer");
        }

        tmp = (Integer) field.get(null);

        // MIN_VALUE is the not-found result of get, so allowing it would make that enumerator
        // indistinguishable from a missing one.
        if (tmp.intValue() == Integer.MIN_VALUE) {
            throw new IllegalArgumentException("Enumerator: " + field.getName()
                    + " has a value: " + ((int) Integer.MIN_VALUE) + " which is reserved");
        }

        return tmp;
    }
}
