/*
 * Two-argument function whose behaviour is fixed by selector; the five shared constants all have
 * arity 2 and differ only in selector 0 to 4.
 */
package unnamed;

public final class SelectorFunction
  extends Lambda
  implements Function2 {

  public static final SelectorFunction FIRST_NULL_CHECK = new SelectorFunction(2, 0);
  public static final SelectorFunction SECOND_NULL_CHECK = new SelectorFunction(2, 1);
  public static final SelectorFunction THIRD_NULL_CHECK = new SelectorFunction(2, 2);
  public static final SelectorFunction FOURTH_NULL_CHECK = new SelectorFunction(2, 3);
  public static final SelectorFunction FIFTH_NULL_CHECK = new SelectorFunction(2, 4);
  public static final SelectorFunction ContextKey = SECOND_NULL_CHECK, COPY_ELEMENTS = FIRST_NULL_CHECK;
  public final int selector;

  public SelectorFunction(int arity, int selector) {
    super(arity);
    this.selector = selector;
  }

  @Override
  public final Object invoke(final Object value, final Object source) {
    // Selector 0 and any unknown value add source, as a Completion, to the context; 1 and 4 cast
    // and return the first argument, 2 returns it unchanged, and 3 returns null after calling
    // CheckLog.fail when the first argument is present.
    switch (this.selector) {
      case 0:
        return ((CoroutineContext) value).plus((Completion) source);
      case 1:
        Boolean bool = (Boolean) value;
        return bool;
      case 2:
        return value;
      case 3:
        if (value != null) {
          CheckLog.fail();
        }
        return null;
      case 4:
        return (CompletionState) value;
      default:
        return ((CoroutineContext) value).plus((Completion) source);
    }
  }
}
