package unnamed;

/**
 * Copies the half-open range from startIndex to endIndex of source into destination at
 * destinationOffset.
 */
public abstract class ArrayUtils extends Checks {
   public static final void copyRange(Object[] source, Object[] destination, int destinationOffset, int startIndex, int endIndex) {
      // An endIndex equal to startIndex copies nothing; a smaller one gives a negative length, and
      // System.arraycopy throws.
      System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex);
   }
}
