/*
 * Forwards callMethod's class, target, name, parameter types and arguments unchanged to
 * Reflect.invoke.
 */
package com.melrolin;

import app.reflect.Reflect;

/** The older name of app.reflect.Reflect. */
public class ReflectHelper extends Reflect {

    public static Object callMethod(Class<?> cls, Object target, String name, Class<?>[] parameterTypes,
            Object[] args) {
        return invoke(cls, target, name, parameterTypes, args);
    }
}
