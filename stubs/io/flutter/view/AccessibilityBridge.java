/*
 * Stand-in for Flutter's io.flutter.view.AccessibilityBridge, the accessibility delegate a
 * Flutter view attaches; nothing of it is used here.
 */
package io.flutter.view;

public class AccessibilityBridge {
}
