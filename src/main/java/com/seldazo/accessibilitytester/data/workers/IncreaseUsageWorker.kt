/*
 * Sends the locally accumulated usage duration to the remote profile and then clears it from the
 * data store. An inactive profile fails at once, and a missing duration asks WorkManager to retry
 * later. Clearing happens only after the remote call succeeds.
 */
package com.seldazo.accessibilitytester.data.workers

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import usage.UsageKeys
import remote.RemoteProfile
import repository.UsageDataStore
import timber.log.Timber
import java.time.Duration

/** Increases remote usage if a profile exists. */
@HiltWorker class IncreaseUsageWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted workerParameters: WorkerParameters,
    private val remoteProfile: RemoteProfile,
    private val dataStore: UsageDataStore
) : CoroutineWorker(context, workerParameters) {
    override suspend fun doWork(): Result {
        // A null answer from isActive() counts as inactive, the same as false.
        return if (remoteProfile.isActive() != true) {
            Result.failure()
        } else {
            val usage: Duration? = dataStore.read(UsageKeys.duration)
            // A missing duration returns retry, so WorkManager runs this work again after its
            // backoff.
            if (usage == null) {
                Timber.wtf("")
                Result.retry()
            } else {
                // Each step has its own try, so a failed upload returns before the write and
                // leaves the stored duration in place.
                try {
                    remoteProfile.increaseUsage(usage)
                } catch (e: Exception) {
                    Timber.e(e)
                    return Result.failure()
                }
                try {
                    // Writing null clears the stored duration once the remote side has counted it,
                    // so it is not sent twice.
                    dataStore.write(UsageKeys.duration, null)
                } catch (e: Exception) {
                    Timber.e(e)
                    return Result.failure()
                }
                Result.success()
            }
        }
    }
}
