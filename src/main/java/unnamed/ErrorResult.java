package unnamed;

/** The failed outcome of a call, holding the exception in place of a value. */
public final class ErrorResult {
    public final Throwable exception;

    public ErrorResult(Throwable exception) {
        this.exception = exception;
    }
}
