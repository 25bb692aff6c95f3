package unnamed;

/**
 * Function that maps a value, given a LambdaBase, to a new value.
 */
public interface Transform {
    Object transform(Object value, LambdaBase lambdaBase);

    default Object emit(Object v) { return transform(v, null); }
}
