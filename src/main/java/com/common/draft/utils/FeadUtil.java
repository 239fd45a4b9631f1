/*
 * Holds static helpers: a test that is true for a null or empty collection, and a reflective field
 * read that walks up the class chain.
 */
package com.common.draft.utils;

import com.common.draft.FeadException;

import java.lang.reflect.Field;
import java.util.Collection;

public final class FeadUtil {

    private FeadUtil() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * Reads a field declared on the object's class or one of its superclasses, whatever its access.
     */
    public static Object getFieldValueByName(String fieldName, Object object) {
        // The nearest declaration wins. A subclass field hides a superclass field of the same
        // name, and the search goes up to Object.
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new FeadException("cannot read field " + fieldName + " of " + object.getClass().getName());
            }
        }
        // Reached only when no class in the chain declares that name.
        throw new FeadException("no field " + fieldName + " in " + object.getClass().getName());
    }
}
