/*
 * Robolectric tests for three Dispatcher jobs: choosing a credential backend for a request type,
 * sending a call to the stub Play services binder and completing a Task from the Status it
 * returns, and reading the package name through a ContextProvider. Provider choice depends on the
 * leanback feature and on the services declared with the provider meta-data key, which
 * declareProviders writes into the package's info.
 */
package unnamed

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.TaskCompletionSource

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import stubs.PlayServices

/** A second provider, as another library of the app would declare. */
class OtherCredentialBackend(context: Context) : CredentialBackend {
    /**
     * Reports itself available, so when it is declared beside PlatformCredentialBackend, a null
     * choice cannot come from either one being unavailable.
     */
    override fun isAvailableOnDevice() = true
}

@RunWith(RobolectricTestRunner::class)
class RemoteTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The app's services with their provider meta-data, as its manifest would declare them. */
    private fun declareProviders(vararg names: String) {
        // Replaces the package's whole service list, so each call stands alone, and each service
        // names its own class under the provider key.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).services = names.map { name ->
            ServiceInfo().apply { packageName = app.packageName; applicationInfo = app.applicationInfo; this.name = name; metaData = Bundle().apply { putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", name) } }
        }.toTypedArray()
    }

    private fun provider(request: Any = "androidx.credentials.TYPE_GET_CREDENTIAL") = Dispatcher.getCredentialProvider(Dispatcher(app as Context), request)

    @Test
    fun platformBackendIsPickedWhenAvailable() {
        assertTrue(provider() is PlatformCredentialBackend)
    }

    @Test
    fun leanbackAndClearRestoreUseTheNamedProviders() {
        // A clear-restore request gets no provider even where a get request picks the platform
        // backend.
        assertNull(provider("androidx.credentials.TYPE_CLEAR_RESTORE_CREDENTIAL"))
        shadowOf(app.packageManager).setSystemFeature("android.software.leanback", true)
        // With the leanback feature on, no provider is chosen until some are declared.
        assertNull(provider())
        // Duplicate entries of one class and a class that cannot be loaded still leave
        // PlatformCredentialBackend as the only choice.
        declareProviders("unnamed.PlatformCredentialBackend", "unnamed.PlatformCredentialBackend", "no.such.Backend")
        assertTrue(provider() is PlatformCredentialBackend)
        declareProviders("unnamed.PlatformCredentialBackend", "unnamed.OtherCredentialBackend")
        // Two different loadable providers give null instead of a pick between them.
        assertNull(provider())
    }

    private fun call(callingPackage: String): TaskCompletionSource<Status> {
        val owner = object : ApiRequestOwner {
            override val callingPackage = callingPackage
        }
        val source = TaskCompletionSource<Status>()
        Dispatcher(owner, 0).accept(ServiceClient(PlayServices()), source)
        return source
    }

    @Test
    fun remoteCallCompletesTheTask() {
        assertTrue(call(app.packageName).task.result.isSuccess)
    }

    @Test
    fun failedStatusFailsTheTask() {
        // An empty calling package makes the stub reply with DEVELOPER_ERROR, code 10, so the task
        // fails with an ApiException carrying it.
        assertEquals(10, (call("").task.exception as ApiException).statusCode)
    }

    @Test
    fun packageNameComesFromTheContext() {
        assertEquals(app.packageName, Dispatcher(ContextProvider { app }, 0).get())
    }
}
