/*
 * Dispatcher that returns itself as its immediate form, reports no delay and always asks for a
 * dispatch.
 */
package unnamed;

public final class ImmediateDispatcher extends unnamed.BaseDispatcher implements ImmediateMarker {

	@Override
	public final unnamed.ImmediateDispatcher getImmediate() {
		return this;
	}

	@Override
	public final boolean isDelayed() {
		return false;
	}

	@Override
	public final boolean isDispatchNeeded() {
		return true;
	}
}
