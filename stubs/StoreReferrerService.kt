// Stand-in for the store app's install-referrer service on the Robolectric device: installs a
// package com.android.vending recent enough for InstallReferrerClient, with the service it binds
// to, answering the referrer that the test passes in, or failing with a RemoteException for null.
package stubs

import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.RemoteException

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService

import org.robolectric.Shadows.shadowOf

object StoreReferrerService {
    fun install(app: Application, referrer: String?) {
        val component = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        val packageManager = shadowOf(app.packageManager)
        packageManager.installPackage(PackageInfo().apply { packageName = component.packageName; longVersionCode = 80837300 })
        packageManager.addServiceIfNotPresent(component)
        packageManager.addIntentFilterForService(component, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        shadowOf(app).setComponentNameAndServiceForBindService(component, object : IGetInstallReferrerService.Stub() {
            override fun c(request: Bundle) = Bundle().apply { putString("install_referrer", referrer ?: throw RemoteException()) }
        })
    }
}
