package unnamed;

/**
 * Contract for objects attached to and detached from a view bridge, and asked which ids they
 * handle or release.
 */
public interface FlutterViewCallbacks {
   void detachDelegate();

   void attachDelegate(io.flutter.view.AccessibilityBridge bridge);

   boolean isVirtualDisplay(int id);

   void onViewEvent(int id);
}
