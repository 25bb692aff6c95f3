/*
 * Looks up, once at class initialization, the public Throwable method named addSuppressed that
 * takes a single Throwable. It stores that method in a static field for reflective calls, and the
 * field stays null when no such method exists.
 */
package unnamed;

import java.lang.reflect.Method;

/**
 * Holds {@code Throwable.addSuppressed(Throwable)} looked up by reflection, or null when it is absent.
 */
public abstract class ThrowableSuppression {

    public static final Method addSuppressedMethod;

    static {
        Method add = null;
        for (Method method : Throwable.class.getMethods()) {
            if (Checks.equal(method.getName(), "addSuppressed")) {
                Class<?>[] parameters = method.getParameterTypes();
                // Checking the parameter list as well as the name stops any other overload from
                // being chosen.
                if (parameters.length == 1 && Checks.equal(parameters[0], Throwable.class)) {
                    add = method;
                    break;
                }
            }
        }
        addSuppressedMethod = add;
        // getSuppressed is searched for, but the result is not kept
        for (Method method : Throwable.class.getMethods()) {
            if (Checks.equal(method.getName(), "getSuppressed")) {
                break;
            }
        }
    }
}
