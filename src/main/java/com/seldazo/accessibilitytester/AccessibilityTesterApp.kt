package com.seldazo.accessibilitytester

import android.app.Application
import androidx.work.Configuration
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import dagger.hilt.android.HiltAndroidApp
import featureflags.FeatureFlagRepository
import workfactory.AppWorkerFactory
import repository.ProfileFactory
import logging.CrashlyticsTree
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import timber.log.Timber
import javax.inject.Inject

/** Application class to initialize various libraries and resources. */
@HiltAndroidApp(Application::class)
class AccessibilityTesterApp : Hilt_AccessibilityTesterApp(), Configuration.Provider {
    /** Worker factory used by WorkManager. */
    @Inject lateinit var workerFactory: AppWorkerFactory

    /** Profile factory. */
    @Inject lateinit var profileFactory: ProfileFactory

    /** Feature flag repository. */
    @Inject lateinit var featureFlagRepository: FeatureFlagRepository

    /** Provides the worker factory. */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder()
        .setWorkerFactory(workerFactory).build()

    /** Initialize Timber and Crashlytics, create the profile and fetch feature flags. */
    override fun onCreate() {
        // Logging is set up first, so Timber calls made by the profile and flag work below already
        // reach Crashlytics.
        super.onCreate()
        FirebaseApp.initializeApp(this)
        Timber.plant(CrashlyticsTree(FirebaseCrashlytics.getInstance()))
        // Profile creation runs asynchronously, so onCreate does not wait for it and the flag
        // fetch starts before the profile may exist.
        GlobalScope.launch { profileFactory.createProfile() }
        featureFlagRepository.fetch()
    }
}
