/*
 * Keeps the latest feature flag map from RemoteFlags, refreshed each time fetch is called.
 */
package featureflags

import kotlinx.coroutines.*
import remote.RemoteFlags
import timber.log.Timber
import javax.inject.*

/** Fetches the remote feature flags; on failure the last values stay. */
@Singleton class FeatureFlagRepository @Inject constructor(private val remoteFlags: RemoteFlags) {
    var flags = emptyMap<String, Boolean>()

    // Returns the launched Job so callers can join it; a successful fetch replaces the whole map,
    // dropping flags absent from the answer.
    fun fetch() = GlobalScope.launch {
        try { flags = remoteFlags.fetch() } catch (e: Exception) { Timber.e(e) }
    }
}
