/*
 * Empty placeholder type used by TrackController.
 */
package unnamed;

public class TrackBase {
}
