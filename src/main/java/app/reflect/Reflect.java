package app.reflect;

import java.lang.reflect.Method;

/** Looks up and calls methods that older Android versions may lack. */
public class Reflect {

    /** The public method, or null when the class has none by that name and parameter types. */
    public static Method getMethod(Class<?> cls, String name, Class<?>[] parameterTypes) {
        try {
            return cls.getMethod(name, parameterTypes);
        } catch (Exception e) {
            return null;
        }
    }

    public static Object invoke(Method method, Object target, Object[] args) throws Exception {
        return method.invoke(target, args);
    }

    /** Finds and calls the method in one step; null when it is missing or fails. */
    public static Object invoke(Class<?> cls, Object target, String name, Class<?>[] parameterTypes,
            Object[] args) {
        Method method = getMethod(cls, name, parameterTypes);
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(target, args);
        } catch (Exception e) {
            return null;
        }
    }
}
