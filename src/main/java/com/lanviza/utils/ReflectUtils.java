package com.lanviza.utils;

import java.lang.reflect.Method;

public class ReflectUtils {
    // Finds a declared method by name in a class and makes it accessible.
    public static Method findMethod(Class<?> cls, String methodName) {
        // A null class or name, or no match, gives null. Only methods declared on this class are
        // searched.
        if (methodName != null && cls != null) {
            for (Method m : cls.getDeclaredMethods()) {
                // The first method with this name wins. Overloads are not told apart.
                if (m.getName().equals(methodName)) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }

        return null;
    }
}
