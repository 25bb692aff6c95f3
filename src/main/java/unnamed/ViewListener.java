/*
 * Empty placeholder type of a FlutterViewHolder field.
 */
package unnamed;

public class ViewListener {
}
