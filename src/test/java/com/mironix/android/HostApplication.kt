package com.mironix.android

import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import androidx.lifecycle.ViewModelProvider
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowApplication

/**
 * The host's part that Robolectric leaves out: Android creates the content providers the manifest
 * declares (androidx.startup's WorkManager initializer, Firebase's init provider, the FileProviders)
 * before the app runs, in the app's default process, which the process and the application info
 * name after the package (WorkManager runs work only there). Named as the test application in robolectric.properties.
 * A process holds one Application, but Robolectric makes one a test: the libraries' singletons that
 * keep the first test's Application (its files, preferences and work database) are dropped, so they
 * start again with this one.
 */
class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ShadowApplication.setProcessName(packageName)
        applicationInfo.processName = packageName
        listOf(
            AppInitializer::class.java to "sInstance", WorkManagerImpl::class.java to "sDefaultInstance",
            WorkManagerImpl::class.java to "sDelegatedInstance", ViewModelProvider.AndroidViewModelFactory::class.java to "_instance",
        ).forEach { (owner, field) -> owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
        @Suppress("DEPRECATION")
        packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()
            .sortedByDescending { it.initOrder }
            .forEach {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
            }
    }
}
