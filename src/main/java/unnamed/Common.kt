/*
 * Small shared helpers: throwing shortcuts for null, argument, state and JSON-parse failures, a
 * weak registry of objects disabled after an error, and access to the application Context and a
 * private preferences file.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import java.util.Collections
import java.util.WeakHashMap

import org.json.JSONException

/**
 * raiseNull always throws, but its declared type is Unit, so the compiler does not treat code
 * after a call to it as unreachable.
 */
object Failures {
    @JvmStatic
    fun raiseNull(message: String) { throw NullPointerException(message) }
}

/**
 * The Nothing return type lets callers use fail inside expressions such as x ?: fail(message).
 */
object ArgumentErrors {
    @JvmStatic
    fun fail(message: String): Nothing = throw IllegalArgumentException(message)
}

object StateErrors {
    @JvmStatic
    fun fail(message: String): Nothing = throw IllegalStateException(message)
}

class ResponseParseException(message: String, cause: Throwable) : Exception(message, cause)

/**
 * The whole JSON text goes into the message, so a parse error shows the input; the tests check
 * that the message contains the bad text.
 */
object ParseErrors {
    @JvmStatic
    fun wrap(e: JSONException, what: String, json: String) = ResponseParseException("Failed to parse $what from JSON: $json", e)
}

/**
 * Objects that once threw; their later calls return early.
 */
object SafeGuard {
    /**
     * Weak keys let flagged objects still be garbage-collected, and the synchronized wrapper lets
     * handle run on any thread.
     */
    @JvmField
    val flagged: MutableSet<Any> = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<Any, Boolean>()))

    @JvmStatic
    fun handle(th: Throwable, o: Any) {
        Log.w("SafeGuard", "Disabled after an error", th)
        flagged.add(o)
    }
}

/**
 * The application Context, set once by the app at start.
 */
object SdkContext {
    /**
     * Reading context before it is set throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context

    @JvmStatic
    fun applicationContext() = context
}

class PrefsInitializer : () -> SharedPreferences {
    /**
     * Reads SdkContext on every call, so it works only after the context is set.
     */
    override fun invoke(): SharedPreferences = SdkContext.applicationContext().getSharedPreferences("app_link_preferences", Context.MODE_PRIVATE)

    companion object {
        @JvmField
        val instance = PrefsInitializer()
    }
}
