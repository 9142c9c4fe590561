package featureflags

import kotlinx.coroutines.*
import remote.RemoteFlags
import timber.log.Timber
import javax.inject.*

/** Keeps the feature flag values of the remote flag service. */
@Singleton class FeatureFlagRepository @Inject constructor(private val remoteFlags: RemoteFlags) {
    var flags = emptyMap<String, Boolean>()

    /** Starts fetching the flag values; on failure the last ones stay. */
    fun fetch() = GlobalScope.launch {
        try { flags = remoteFlags.fetch() } catch (e: Exception) { Timber.e(e) }
    }
}
