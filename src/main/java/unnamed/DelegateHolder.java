/*
 * Slot for the view delegate that FlutterViewHolder attaches and detaches.
 */
package unnamed;

public final class DelegateHolder {
    public io.flutter.view.AccessibilityBridge delegate;
}
