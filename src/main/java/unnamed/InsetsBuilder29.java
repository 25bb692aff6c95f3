/*
 * Insets builder for API 29: the same as API 30's.
 */
package unnamed;

public class InsetsBuilder29 extends InsetsBuilder30 {
}
