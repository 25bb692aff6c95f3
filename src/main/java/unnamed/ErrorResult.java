package unnamed;

import java.util.Objects;

/** The failed outcome of a call, holding the exception in place of a value. */
public final class ErrorResult {
    public final Throwable exception;

    public ErrorResult(Throwable exception) {
        this.exception = exception;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ErrorResult && Objects.equals(exception, ((ErrorResult) other).exception);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(exception);
    }

    @Override
    public String toString() {
        return "Failure(" + exception + ")";
    }
}
