/*
 * Runs a notification payload and a UPC-A encoding through Dispatcher and prints the results
 * without asserting anything, so the test fails only when a call throws, including the !! on a
 * null result.
 */
package unnamed

import android.os.Bundle

import com.google.zxing.EncodeHintType

import java.util.EnumMap

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Calls two jobs on input it makes and prints what comes back. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val payload = Dispatcher(Bundle().apply {
            putString("gcm.notification.title", "Spring sale")
            putString("gcm.n.light_settings", "[\"#FF8800\", 500, 1500]")
        })
        // The title was put under gcm.notification. but is read under gcm.n.; NotificationsTest
        // expects the two prefixes to be read alike.
        println("title: " + payload.getRawParam("gcm.n.title"))
        println("light settings: " + payload.getLightSettings()!!.joinToString())
        val bars = Dispatcher(20).encode("036000291452", 15, EnumMap<EncodeHintType, Any>(EncodeHintType::class.java))!!
        println("UPC-A 036000291452: " + (0 until bars.width).joinToString("") { if (bars.get(it, 0)) "1" else "0" })
    }
}
