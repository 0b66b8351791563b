/*
 * Sets up dependency injection when the app's Application object is created, so activities and
 * services created afterwards can get their objects from Koin.
 */
package com.dalvaro.remote

import android.app.Application
import com.dalvaro.remote.di.appModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

/**
 * Starts Koin with the app module.
 */
class IxlalinApp : Application() {

    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@IxlalinApp)
            modules(appModule)
        }
    }
}
