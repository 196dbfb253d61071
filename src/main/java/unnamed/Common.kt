package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import java.util.Collections
import java.util.WeakHashMap

import org.json.JSONException

object Failures {
    @JvmStatic
    fun raiseNull(message: String) { throw NullPointerException(message) }
}

object Checks {
    @JvmStatic
    fun notNull(value: Any?) { if (value == null) throw NullPointerException() }

    @JvmStatic
    fun notEmpty(text: String?) { if (text.isNullOrEmpty()) throw IllegalArgumentException("Given String is empty or null") }
}

object NullChecks {
    @JvmStatic
    fun <T> checkNotNull(value: T?, name: String): T = value ?: throw NullPointerException(name)
}

object ArgumentErrors {
    @JvmStatic
    fun fail(message: String): Nothing = throw IllegalArgumentException(message)
}

object StateErrors {
    @JvmStatic
    fun fail(message: String): Nothing = throw IllegalStateException(message)
}

class ResponseParseException(message: String, cause: Throwable) : Exception(message, cause)

object ParseErrors {
    @JvmStatic
    fun wrap(e: JSONException, what: String, json: String) = ResponseParseException("Failed to parse $what from JSON: $json", e)
}

/**
 * Objects that once threw; their later calls return early.
 */
object SafeGuard {
    @JvmField
    val flagged: MutableSet<Any> = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<Any, Boolean>()))

    @JvmStatic
    fun handle(th: Throwable, o: Any) {
        Log.w("SafeGuard", "Disabled after an error", th)
        flagged.add(o)
    }
}

object TextMatch {
    @JvmStatic
    fun contains(text: String, part: String) = text.contains(part)
}

object Lists {
    @JvmStatic
    fun <T> distinct(list: List<T>): List<T> = list.distinct()
}

/**
 * The application Context, set once by the app at start.
 */
object SdkContext {
    lateinit var context: Context

    @JvmStatic
    fun applicationContext() = context
}

object AppEventsState {
    @JvmField
    val tag = "AppEvents"
}

class PrefsInitializer : () -> SharedPreferences {
    override fun invoke(): SharedPreferences = SdkContext.applicationContext().getSharedPreferences("app_link_preferences", Context.MODE_PRIVATE)

    companion object {
        @JvmField
        val instance = PrefsInitializer()
    }
}

class LazyValue<T>(initializer: () -> T) {
    val value: T by lazy(initializer)
}
