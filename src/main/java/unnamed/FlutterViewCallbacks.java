package unnamed;

/**
 * Contract for objects attached to and detached from a view bridge, and asked which ids they
 * handle or release.
 */
public interface FlutterViewCallbacks {
   void detach();

   void attach(io.flutter.view.b bridge);

   boolean handles(int id);

   void release(int id);
}
