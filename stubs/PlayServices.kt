// Stand-in for the device's Play services: a Binder that reads the call (callback binder, calling
// package, metadata) and calls back with a success Status, or an error Status when the package is
// empty.
package stubs

import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel

import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

import unnamed.ParcelHelper
import unnamed.ServiceProxy

class PlayServices : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        data.enforceInterface(ServiceProxy.DESCRIPTOR)
        val callback = data.readStrongBinder()
        val callingPackage = data.readString()
        if (data.readInt() == ParcelHelper.marker) Bundle.CREATOR.createFromParcel(data)
        val status = if (callingPackage.isNullOrEmpty()) Status(CommonStatusCodes.DEVELOPER_ERROR, "No calling package") else Status.RESULT_SUCCESS
        val answer = Parcel.obtain()
        ParcelHelper.writeParcelable(answer, status)
        callback.transact(1, answer, null, IBinder.FLAG_ONEWAY)
        answer.recycle()
        return true
    }
}
