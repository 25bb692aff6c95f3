/*
 * Picks once, at class load, the ReflectionFactory used everywhere, and wraps Java classes as
 * ClassReference.
 */
package unnamed;

import kotlin.jvm.internal.ClassReference;
import kotlin.jvm.internal.ReflectionFactory;

public abstract class ReflectionHolder {
   public static final ReflectionFactory factory;

   static {
      ReflectionFactory loaded = null;
      try {
         // Loading by name keeps the full implementation optional. Any of the caught failures
         // leaves loaded null, while other throwables escape from class initialisation.
         loaded = (ReflectionFactory)Class.forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl").newInstance();
      } catch (ClassCastException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
         // Full reflection is not available; the plain factory is used instead.
      }

      factory = loaded == null ? new ReflectionFactory() : loaded;
   }

   public static ClassReference kotlinClassOf(Class javaClass) {
      return new ClassReference(javaClass);
   }
}
