/*
 * Prints the value of each public field of CacheKeys: String fields directly, ObjKey fields
 * through getKey, and the name of any field of another type to standard error.
 */
package com.domain.sinodynamic.tng.consumer.script;

import com.domain.sinodynamic.tng.consumer.util.CacheKeys;
import com.domain.sinodynamic.tng.consumer.util.generic.objkey.ObjKey;

import java.lang.reflect.Field;

public class ReflectionInterface {
    public static void main(String[] args) throws IllegalAccessException {
        final Field[] declaredFields = CacheKeys.class.getFields();
        for (Field field : declaredFields) {
            Class<?> type = field.getType();
            if (type == String.class) {
                // get(null) reads a static field; an instance field would throw here.
                final String key = (String) field.get(null);
                System.out.println(key);
            } else if (type == ObjKey.class) {
                final ObjKey key = (ObjKey) field.get(null);
                System.out.println(key.getKey());
            } else {
                System.err.println("error " + field.getName());
            }
        }

    }
}
