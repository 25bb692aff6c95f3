package unnamed;

/** A one-argument callback: fills a reply Bundle, filters a feature, or protects a socket fd. */
public interface ReplyHandler extends kotlin.jvm.functions.Function1<Object, Object> {
}
