/*
 * Carries the saved fields of a suspended ProfileUtils.consumeEach call, and resumes that call
 * with the delivered result.
 */
package unnamed;

public final class ContinuationState extends LambdaBase {

    public Transform owner;
    public ProducerChannel flowCollector;
    public BufferIterator block;
    public boolean invokedFromSuspend;
    public Object result;
    public int label;

    public ContinuationState(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the sign bit of label, keeping its lower bits, then passes this state back into
        // consumeEach with null arguments.
        this.label |= Integer.MIN_VALUE;
        return ProfileUtils.consumeEach(null, null, false, this);
    }
}
