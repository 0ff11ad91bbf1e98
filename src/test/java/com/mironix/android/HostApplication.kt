package com.mironix.android

import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowApplication

/**
 * The host's part that Robolectric leaves out: Android creates the content providers the manifest
 * declares (androidx.startup's WorkManager initializer, Firebase's init provider, the FileProviders)
 * before the app runs, in the app's default process, named after its package (WorkManager runs work
 * only there). Named as the test application in robolectric.properties.
 */
class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ShadowApplication.setProcessName(packageName)
        @Suppress("DEPRECATION")
        packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()
            .sortedByDescending { it.initOrder }
            .forEach {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
            }
    }
}
