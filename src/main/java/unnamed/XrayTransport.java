/*
 * Calls the libXray core class by reflection. callBoolean runs a static String method and reads
 * its answer: true, an empty string, or Base64 JSON whose "success" is true count as success.
 * setHandler registers a DialerController of the core's package whose protectFd answers through
 * the given handler.
 */
package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public final class XrayTransport {
    public final Class<?> core;

    public XrayTransport(Class<?> core) {
        this.core = core;
    }

    /** A null argument calls the method's no-argument form. */
    public final boolean callBoolean(String method, String argument) throws ReflectiveOperationException {
        Object result = argument == null
                ? this.core.getMethod(method).invoke(null)
                : this.core.getMethod(method, String.class).invoke(null, argument);
        if (Boolean.TRUE.equals(result) || "".equals(result)) {
            return true;
        }
        if (!(result instanceof String)) {
            return false;
        }
        try {
            byte[] json = Base64.getDecoder().decode((String) result);
            return new JSONObject(new String(json, StandardCharsets.UTF_8)).optBoolean("success", false);
        } catch (IllegalArgumentException | JSONException e) {
            return false;
        }
    }

    public final void setHandler(ReplyHandler handler) throws ReflectiveOperationException {
        Class<?> dialer = Class.forName(this.core.getPackage().getName() + ".DialerController", false, this.core.getClassLoader());
        InvocationHandler calls = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                }
                if (method.getName().equals("protectFd")) {
                    return Boolean.TRUE.equals(handler.invoke(args[0]));
                }
                return null;
            }
        };
        Object controller = Proxy.newProxyInstance(dialer.getClassLoader(), new Class<?>[]{dialer}, calls);
        this.core.getMethod("registerDialerController", dialer).invoke(null, controller);
    }
}
