/*
 * Timber tree that forwards every message to Crashlytics whatever its priority or tag, and records
 * attached throwables as non-fatal exceptions.
 */
package logging

import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber

/** Passes Timber's logs to Crashlytics. */
class CrashlyticsTree(private val crashlytics: FirebaseCrashlytics) : Timber.Tree() {
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        crashlytics.log(message)
        t?.let(crashlytics::recordException)
    }
}
