/*
 * The probe process's current session and the network its core sockets are bound to; the token
 * is cleared when the session stops.
 */
package unnamed;

public abstract class ProbeRegistry {
    public static final Object lock = new Object();
    public static volatile ProfileFileContext activeSession;
    public static volatile Object activeToken;
}
