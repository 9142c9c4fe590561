/*
 * Collects the flow, handing each value to a non-suspending handler.
 */
package flows

import kotlinx.coroutines.flow.Flow

suspend fun <T> Flow<T>.collectState(handler: (T) -> Unit) = collect { handler(it) }
