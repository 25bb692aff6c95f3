/*
 * Kotlin names of the coroutine and helper types that ProfileUtils.kt uses.
 */
package unnamed

typealias Marker = FoldingType
typealias ContinuationContext = unnamed.Continuation
typealias ExecutionContext = CoroutineContext
typealias DispatchInterceptor = ContextKeyHolder
typealias FailureResult = ErrorResult
typealias ValueCollector = Transform
typealias ContextFolder = SelectorFunction
