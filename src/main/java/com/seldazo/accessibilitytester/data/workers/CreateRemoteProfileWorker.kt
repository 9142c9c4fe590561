/*
 * Creates the user's remote profile as a WorkManager job, refreshing the user's credentials first
 * when no token is held. Only an explicit false from create() triggers failure handling, and any
 * exception ends the work as failed rather than retried.
 */
package com.seldazo.accessibilitytester.data.workers

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import remote.RemoteProfile
import remote.RemoteUser
import timber.log.Timber

/** Creates a remote profile if one does not exists. */
@HiltWorker class CreateRemoteProfileWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted workerParameters: WorkerParameters,
    private val remoteProfile: RemoteProfile,
    private val remoteUser: RemoteUser
) : CoroutineWorker(context, workerParameters) {
    override suspend fun doWork(): Result = try {
        // A null token means the credentials must be refreshed before create() can run.
        if (remoteUser.credentials.token == null) {
            remoteUser.refresh()
        }
        val created = remoteProfile.create()
        // Comparing with false means a null result is treated as success, like true.
        if (created == false) {
            remoteProfile.handleFailure()
        }
        Result.success()
    } catch (e: Exception) {
        Timber.e(e)
        Result.failure()
    }
}
