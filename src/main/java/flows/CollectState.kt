package flows

import kotlinx.coroutines.flow.Flow

/** Collects the flow into handler. */
suspend fun <T> Flow<T>.collectState(handler: (T) -> Unit) = collect { handler(it) }
