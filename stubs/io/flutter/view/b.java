/*
 * Stand-in for Flutter's obfuscated io.flutter.view.b, the accessibility delegate a Flutter view
 * attaches; nothing of it is used here.
 */
package io.flutter.view;

public class b {
}
