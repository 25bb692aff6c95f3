/*
 * Abstract base for two-argument functions that fixes the reported arity at 2. When there is no
 * completion, it names an instance after its first generic interface.
 */
package unnamed;

/**
 * Base for lambdas taking two parameters.
 */
public abstract class ArityLambda extends LambdaBase implements ArityFunction {

    /**
     * Set to 2 by the constructor and returned unchanged by getArity.
     */
    public final int arity;

    public ArityLambda(Continuation completion) {
        super(completion);
        this.arity = 2;
    }

    @Override
    public final int getArity() {
        return this.arity;
    }

    /**
     * Without a completion, renders the first generic interface, dropping the
     * {@code kotlin.jvm.functions.} prefix; otherwise defers to the superclass.
     */
    @Override
    public final String toString() {
        if (this.completion == null) {
            String genericInterface
                    = getClass().getGenericInterfaces()[0].toString();
            // For example, a type rendered as kotlin.jvm.functions.Function2<...> prints as
            // Function2<...>.
            if (genericInterface.startsWith("kotlin.jvm.functions.")) {
                return genericInterface.substring("kotlin.jvm.functions.".length());
            }
            return genericInterface;
        }
        return super.toString();
    }
}
