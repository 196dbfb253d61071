/*
 * Binder plumbing for a remote service. BaseProxy writes an interface token and sends one-way
 * transactions. ParcelHelper writes a marker before a Parcelable, and TaskResultBinder reads that
 * marker and a Status back to complete a Task. PlatformCredentialBackend reports whether the
 * device offers the credential system service.
 */
package unnamed

import android.content.Context
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.TaskCompletionSource

interface CredentialBackend {
    fun isAvailableOnDevice(): Boolean
}

/** The platform's CredentialManager, available when the device has that service. */
class PlatformCredentialBackend(private val context: Context) : CredentialBackend {
    /**
     * getSystemService returns null when the device has no service under that name.
     */
    override fun isAvailableOnDevice() = context.getSystemService("credential") != null
}

fun interface ValueProvider {
    fun get(): Any?
}

typealias ContextProvider = ValueProvider

interface RemoteTask {
    fun accept(client: Any?, completion: Any?)
}

interface ApiRequestOwner {
    val callingPackage: String?
}

open class BaseProxy(private val remote: IBinder, private val descriptor: String) {
    fun obtainData(): Parcel {
        // The interface token lets the receiving Binder check the descriptor before it reads the
        // rest.
        val parcel = Parcel.obtain()
        parcel.writeInterfaceToken(descriptor)
        return parcel
    }

    fun send(parcel: Parcel, code: Int) {
        // The call is one-way: it has no reply parcel and returns without waiting. The parcel is
        // recycled even if transact throws, so callers must not use it after send.
        try { remote.transact(code, parcel, null, IBinder.FLAG_ONEWAY) } finally { parcel.recycle() }
    }
}

class ServiceProxy(remote: IBinder) : BaseProxy(remote, DESCRIPTOR) {
    companion object {
        const val DESCRIPTOR = "unnamed.IRemoteService"
    }
}

open class BaseServiceClient(private val binder: IBinder) {
    /**
     * Makes a new proxy on every call.
     */
    fun service(): Any = ServiceProxy(binder)
}

class ServiceClient(binder: IBinder) : BaseServiceClient(binder)

object ApiMetadataFactory {
    @JvmStatic
    fun create(): Parcelable = Bundle()
}

object ParcelHelper {
    /** Written before a present Parcelable. */
    const val marker = 1

    @JvmStatic
    fun writeParcelable(parcel: Parcel, p: Parcelable) {
        // The reader must read this int before the Parcelable, as TaskResultBinder does.
        parcel.writeInt(marker)
        p.writeToParcel(parcel, 0)
    }
}

/**
 * The service calls back with a Status: success completes the task with it, anything else fails it.
 */
class TaskResultBinder(kind: Int, owner: ApiRequestOwner, private val source: TaskCompletionSource<*>) : Binder() {
    /**
     * Every transaction code is handled the same way, and returning true reports the call as
     * handled.
     */
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        data.readInt() // ParcelHelper.marker, written before the Status
        val status = Status.CREATOR.createFromParcel(data)
        @Suppress("UNCHECKED_CAST")
        if (status.isSuccess) (source as TaskCompletionSource<Any?>).setResult(status) else source.setException(ApiException(status))
        return true
    }
}
