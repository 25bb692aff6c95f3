/*
 * Stand-in for androidx.window.extensions.core.util.function.Consumer (Jetpack WindowManager
 * extensions).
 */
package androidx.window.extensions.core.util.function;

public interface Consumer<T> {
    void accept(T value);
}
