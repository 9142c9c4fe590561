// In-memory stand-ins for the remote sign-in, profile and feature flag services.
package remote

import java.time.Duration
import java.util.UUID
import javax.inject.*

class Credentials(var token: String? = null)

@Singleton class RemoteUser @Inject constructor() {
    val credentials = Credentials()

    suspend fun refresh() { credentials.token = "${UUID.randomUUID()}" }
}

/** Profiles, their usage totals, by the user's token; create() is null when one exists already. */
@Singleton class RemoteProfile @Inject constructor(private val user: RemoteUser) {
    val profiles = mutableMapOf<String, Duration>()

    suspend fun create(): Boolean? {
        val token = user.credentials.token ?: return false
        return if (profiles.putIfAbsent(token, Duration.ZERO) == null) true else null
    }

    fun handleFailure() = timber.log.Timber.w("Remote profile not created")

    suspend fun isActive() = user.credentials.token?.let(profiles::get)?.let { true }

    suspend fun increaseUsage(usage: Duration) = checkNotNull(profiles.computeIfPresent("${user.credentials.token}") { _, total -> total + usage })
}

@Singleton class RemoteFlags @Inject constructor() {
    val table = mutableMapOf<String, Boolean>()

    suspend fun fetch() = table.toMap()
}
