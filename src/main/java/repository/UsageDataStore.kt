/*
 * Persists usage durations in shared preferences and schedules the one-time creation of the remote
 * profile through WorkManager.
 */
package repository

import android.content.Context
import androidx.work.*
import com.seldazo.accessibilitytester.data.workers.CreateRemoteProfileWorker
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.Duration
import javax.inject.*

/** Stores usage durations as text; null removes one. */
@Singleton class UsageDataStore @Inject constructor(@ApplicationContext context: Context) {
    private val preferences = context.getSharedPreferences("usage", 0)

    // Parses ISO-8601 text such as PT5M for five minutes, the form Duration.toString writes; a
    // missing key gives null.
    fun read(key: String) = preferences.getString(key, null)?.let(Duration::parse)

    // apply updates memory at once and writes to disk in the background.
    fun write(key: String, value: Duration?) = preferences.edit().putString(key, value?.toString()).apply()
}

/** Creates the remote profile once. */
class ProfileFactory @Inject constructor(@ApplicationContext val context: Context) {
    /**
     * Unique name with KEEP: while earlier work under this name is still pending or running, a new
     * call is dropped. The Operation is returned so callers can wait on it.
     */
    fun createProfile() = WorkManager.getInstance(context).enqueueUniqueWork("createRemoteProfile",
        ExistingWorkPolicy.KEEP, OneTimeWorkRequest.from(CreateRemoteProfileWorker::class.java))
}
