/*
 * The main-thread dispatcher as MainHandlerProvider builds it, or null without a main looper.
 */
package unnamed;

public abstract class DispatcherHolder {
    public static final DispatcherContext context = MainHandlerProvider.dispatcher;
}
