/*
 * Registers Koin bindings: settings, transport and scanner as app-wide singletons built from the
 * Android context, plus a new MainViewModel per request wired from those three.
 */
package com.dalvaro.remote.di

import com.dalvaro.remote.MainViewModel
import com.dalvaro.remote.ble.BleBoardScanner
import com.dalvaro.remote.ble.BleIxlalinTransport
import com.dalvaro.remote.ble.BoardScanner
import com.dalvaro.remote.ble.IxlalinTransport
import com.dalvaro.remote.ble.LinkSettings
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val appModule = module {
    single { LinkSettings(androidContext()) }
    // get() resolves the LinkSettings single above, so the transport and each view model share one
    // settings instance.
    single<IxlalinTransport> { BleIxlalinTransport(androidContext(), get()) }
    single<BoardScanner> { BleBoardScanner(androidContext()) }
    // Params order must match MainViewModel(transport, settings, scanner).
    factory { MainViewModel(get(), get(), get()) }
}
