/*
 * Koin wiring: one shared network instance, injected into a new view model on each request.
 */
package com.gardeto.installer.di

import com.gardeto.installer.InstallerViewModel
import com.gardeto.installer.network.InstallerNetwork
import org.koin.dsl.module

val appModule = module {
    single { InstallerNetwork() }
    factory { InstallerViewModel(get()) }
}
