/*
 * Gives each thread one EventLoop, created on first request. getCurrent returns the stored loop,
 * or builds a ThreadEventLoop for the calling thread and stores it. Later calls on the same thread
 * get that same object.
 */
package unnamed;

public abstract class ThreadLocalHolder {
    public static final ThreadLocal perThread;

    static {
        perThread = new ThreadLocal();
    }

    public static EventLoop getCurrent() {
        ThreadLocal threadLocal = ThreadLocalHolder.perThread;
        EventLoop current = (EventLoop)threadLocal.get();
        if(current == null) {
            ThreadEventLoop created = new ThreadEventLoop(Thread.currentThread());
            threadLocal.set(((EventLoop)created));
            return ((EventLoop)created);
        }

        return current;
    }
}
