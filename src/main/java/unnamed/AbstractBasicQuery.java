/*
 * Reads the exception out of a failed result.
 */
package unnamed;

public abstract class AbstractBasicQuery {
    // The exception of an ErrorResult, or null for any other value.
    public static Throwable isParamValidObject(Object result) {
        return result instanceof ErrorResult ? ((ErrorResult) result).exception : null;
    }
}
