/*
 * Looks up, once when the class loads, the public Throwable method named addSuppressed that takes
 * exactly one Throwable, and publishes it in addSuppressedMethod, or null when no such method is
 * found. ShellActivity invokes it reflectively on API levels below 19.
 */
package app.compat;

import check.Checks;

import java.lang.reflect.Method;

public abstract class SuppressionCompat {
    public static final Method addSuppressedMethod;

    static {
        Method[] methods = Throwable.class.getMethods();
        Method method = null;
        int length = methods.length;
        int index = 0;
        while (true) {
            if (index >= length) {
                break;
            }
            Method candidate = methods[index];
            if (Checks.areEqual(candidate.getName(), "addSuppressed")) {
                Class<?>[] parameterTypes = candidate.getParameterTypes();
                // A candidate with any parameter count other than one gives null here, so it can
                // never match.
                Class<?> firstParameter = parameterTypes.length == 1 ? parameterTypes[0] : null;
                if (Checks.areEqual(firstParameter, Throwable.class)) {
                    method = candidate;
                    break;
                }
            }
            index++;
        }
        addSuppressedMethod = method;
        int length2 = methods.length;
        // Scans for getSuppressed; the result is not kept
        for (int i = 0; i < length2 && !Checks.areEqual(methods[i].getName(), "getSuppressed"); i++) {
        }
    }
}
