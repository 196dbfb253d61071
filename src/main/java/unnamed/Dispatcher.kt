/*
 * Combines many unrelated roles in one class. What each method does depends on the untyped target
 * field, and kind records which constructor built the instance. Notification parameters are read
 * from a Bundle target, auth requests go out through an AuthApiClient target, and protobuf writes
 * go to an output object that gets this instance back as its writer. Channel calls are routed by
 * kind to either a cursor handler or a restoration state. Most methods cast target to the type
 * they need, so calling one on an instance built for another role throws ClassCastException. The
 * app-link, preferences and install-referrer paths check SafeGuard.flagged first and pass any
 * Throwable to SafeGuard.handle.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.RemoteException
import android.text.TextUtils
import android.util.Log

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.ReferrerDetails
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.zxing.common.BitMatrix

import java.io.IOException
import java.util.Arrays
import java.util.EnumMap
import java.util.HashMap
import java.util.MissingFormatArgumentException
import java.util.Objects
import java.util.concurrent.ConcurrentHashMap

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements several callback interfaces at once. Which implementation is meaningful for a given
 * instance depends on what target holds.
 */
class Dispatcher : RemoteTask, ValueProvider, CallHandler, Collectable, BarcodeEncoder, PermissionListener, ResponseCallback, ApiResponse {

    /**
     * Set exactly once by each constructor. Only handleResponse, handleErrorStatus and
     * onMethodCall read it, to choose between kind 25 and the rest, or kind 13 and the rest.
     */
    @JvmField
    val kind: Int

    /**
     * Role-specific payload, such as a Bundle, Context, AuthApiClient, output stream or lazy
     * preferences holder. parseJson reassigns it to the parsed domain list, and the kind-18 and
     * (Int, Boolean) constructors leave it null.
     */
    @JvmField
    var target: Any? = null

    /**
     * Builds a default target for a few kinds. Kind 1 gets a composite source, 15 a HashMap, 20 an
     * EanEncoder and 10 a ConcurrentHashMap. Any other value gets a Lazy built from
     * PrefsInitializer.instance, which getPreferences later resolves.
     */
    constructor(i: Int) {
        kind = i
        when (i) {
            1 -> {
                // Falls back to the shared defaultNode if the class is absent, its getInstance
                // method is missing, or the invocation or cast throws.
                val source = try { Class.forName("com.google.crypto.tink.shaded.protobuf.DescriptorMessageInfoFactory").getDeclaredMethod("getInstance").invoke(null) as MessageInfoSource } catch (e: Exception) { defaultNode }
                val sources = arrayOf<MessageInfoSource>(BasicInfoSource.generated, source)
                val composite = CompositeInfoSource()
                composite.sources = sources
                target = composite
            }
            15 -> {
                target = HashMap<Any?, Any?>()
            }
            20 -> {
                target = EanEncoder(0)
            }
            10 -> {
                target = ConcurrentHashMap<Any?, Any?>()
            }
            else -> {
                val initializer = PrefsInitializer.instance
                target = lazy(initializer)
            }
        }
    }

    /**
     * Stores only kind and leaves target null; the Boolean argument is ignored.
     */
    constructor(i: Int, z: Boolean) { kind = i }

    constructor(o: Any?, i: Int) { kind = i; target = o }

    /**
     * The owner argument is not stored. Any kind other than 25 makes handleResponse and
     * handleErrorStatus treat target as an AuthCallback.
     */
    constructor(owner: Dispatcher, callback: AuthCallback) { kind = 26; target = callback }

    /**
     * Kind 25 is the one value that makes handleResponse and handleErrorStatus treat target as a
     * SimpleCallback.
     */
    constructor(owner: Dispatcher, callback: SimpleCallback) { kind = 25; target = callback }

    constructor(context: Context) { kind = 4; target = context }

    /**
     * Keeps a copy of the bundle, so later changes to the caller's Bundle are not seen by
     * getRawParam or filterBundle. A null bundle goes to Failures.raiseNull, and a
     * NullPointerException is thrown if that call returns.
     */
    constructor(bundle: Bundle?) {
        kind = 14
        if (bundle == null) { Failures.raiseNull("data"); throw NullPointerException() }
        target = Bundle(bundle)
    }

    /**
     * Links both ways: output.writer points back at this instance, so code holding only the output
     * can reach this writer.
     */
    constructor(output: ProtoOutput?) {
        kind = 28
        if (output == null) { Failures.raiseNull("output"); throw NullPointerException() }
        target = output
        output.writer = this
    }

    /**
     * Same two-way link for a CodedOutput. writeNestedMessage relies on it when it passes
     * output.writer to the schema.
     */
    constructor(output: CodedOutput) { kind = 3; Objects.requireNonNull(output, "output"); target = output; output.writer = this }

    /**
     * The second object argument is ignored.
     */
    constructor(i: Int, o: Any?, o2: Any?) { kind = i; target = o }

    /**
     * Registers a ScribeHandler bound to this instance on the named channel. The channel is not
     * kept in a field and target stays null.
     */
    constructor(messenger: Messenger) {
        kind = 18
        val handler = ScribeHandler(this)
        val channel = Channel(messenger, "flutter/scribe", Codecs.standard)
        channel.setHandler(handler)
    }

    /**
     * Does nothing when this instance is flagged or the launching intent has no data URI.
     * Otherwise it hands the URI and the intent to storeCampaignIds.
     */
    fun checkAppLinkFromActivity(activity: Activity) {
        val flagged = SafeGuard.flagged.contains(this)
        try {
            if (!flagged) {
                val data = activity.intent.data
                if (data != null) {
                    val intent = activity.intent
                    storeCampaignIds(data, intent)
                }
            }
        } catch (th: Throwable) { SafeGuard.handle(th, this) }
    }

    /**
     * Each lookup has its own try, so a failure while reading the URI still lets the intent step
     * run. When neither source yields a value, the preferences are not touched.
     */
    fun storeCampaignIds(uri: Uri, intent: Intent) {
        if (SafeGuard.flagged.contains(this)) return
        try {
            // Campaign ids come from the link's query first, then from the intent extras.
            var campaignIds: String? = null
            if (!SafeGuard.flagged.contains(this)) {
                try {
                    val appLinkData = uri.getQueryParameter("al_applink_data")
                    if (appLinkData != null) {
                        try {
                            // getString throws when the key is missing, and the constructor throws
                            // on malformed JSON. Both are logged and leave campaignIds null, so
                            // the intent extras are tried next.
                            campaignIds = JSONObject(appLinkData).getString("campaign_ids")
                        } catch (exception: Exception) {
                            Log.d("AppLinkManager", "Fail to parse Applink data from Uri")
                        }
                    }
                } catch (th: Throwable) { SafeGuard.handle(th, this) }
            }
            if (campaignIds == null) {
                var fromIntent: String? = null
                if (!SafeGuard.flagged.contains(this)) {
                    try {
                        val bundleExtra = intent.getBundleExtra("al_applink_data")
                        if (bundleExtra != null) {
                            fromIntent = bundleExtra.getString("campaign_ids")
                        }
                    } catch (th: Throwable) { SafeGuard.handle(th, this) }
                }
                campaignIds = fromIntent
            }
            if (campaignIds != null) {
                // getPreferences returns null when the instance is flagged or the Lazy fails. The
                // !! then throws, and the outer catch hands that to SafeGuard.
                getPreferences()!!.edit().putString("campaign_ids", campaignIds).apply()
            }
        } catch (th: Throwable) { SafeGuard.handle(th, this) }
    }

    /**
     * True for "1" or any letter case of "true", through parseBoolean. A missing key, null and
     * every other string give false.
     */
    fun getBooleanParam(key: String): Boolean {
        val rawParam = getRawParam(key)
        return "1" == rawParam || java.lang.Boolean.parseBoolean(rawParam)
    }

    /**
     * Returns null when the key is absent, empty or not a valid long. For example "1700" gives
     * 1700, while "12a" logs a warning and gives null.
     */
    fun getEventTime(): Long? {
        val rawParam = getRawParam("gcm.n.event_time")
        return if (!TextUtils.isEmpty(rawParam)) {
            try {
                java.lang.Long.parseLong(rawParam)
            } catch (numberFormatException: NumberFormatException) {
                Log.w("NotificationParams", "Couldn't parse value of " + stripNotificationPrefix("gcm.n.event_time") + "(" + rawParam + ") into a long")
                null
            }
        } else null
    }

    /**
     * Same pattern as getEventTime for ints. "42" gives 42; "2147483648" exceeds the Int range, so
     * parseInt throws and it is logged and treated as null like any malformed value.
     */
    fun getIntegerParam(key: String): Int? {
        val rawParam = getRawParam(key)
        return if (!TextUtils.isEmpty(rawParam)) {
            try {
                Integer.parseInt(rawParam)
            } catch (numberFormatException: NumberFormatException) {
                Log.w("NotificationParams", "Couldn't parse value of " + stripNotificationPrefix(key) + "(" + rawParam + ") into an int")
                null
            }
        } else null
    }

    /**
     * Absent or empty values return null without logging; only malformed JSON produces a warning.
     */
    fun getJsonArrayParam(key: String): JSONArray? {
        val rawParam = getRawParam(key)
        return if (!TextUtils.isEmpty(rawParam)) {
            try {
                JSONArray(rawParam)
            } catch (jSONException: JSONException) {
                Log.w("NotificationParams", "Malformed JSON for key " + stripNotificationPrefix(key) + ": " + rawParam + ", falling back to default")
                null
            }
        } else null
    }

    /**
     * Expects exactly three entries: a color string, then two numbers read with optInt, which
     * yields 0 for a non-numeric entry. For example ["#FF0000", 500, 1000] gives the parsed ARGB
     * red, 500 and 1000. A two-element array is logged and gives null.
     */
    fun getLightSettings(): IntArray? {
        val jsonArrayParam = getJsonArrayParam("gcm.n.light_settings") ?: return null
        val settings = IntArray(3)
        try {
            if (jsonArrayParam.length() != 3) throw JSONException("lightSettings don't have all three fields")
            val parseColor = Color.parseColor(jsonArrayParam.optString(0))
            // A parsed Color.BLACK is rejected; the resulting exception and any from
            // parseColor for an unknown string both end in null.
            if (parseColor == Color.BLACK) throw IllegalArgumentException("Transparent color is invalid")
            settings[0] = parseColor
            settings[1] = jsonArrayParam.optInt(1)
            settings[2] = jsonArrayParam.optInt(2)
            return settings
        } catch (jSONException: JSONException) {
            Log.w("NotificationParams", "LightSettings is invalid: $jsonArrayParam. Skipping setting LightSettings")
            return null
        } catch (illegalArgumentException: IllegalArgumentException) {
            Log.w("NotificationParams", "LightSettings is invalid: $jsonArrayParam. ${illegalArgumentException.message}. Skipping setting LightSettings")
            return null
        }
    }

    /**
     * Reads the sibling key formed by appending _loc_key. It goes through getRawParam, so the
     * long-prefix fallback still applies.
     */
    fun getLocalizationKey(key: String): String? = getRawParam("${key}_loc_key")

    /**
     * Each element becomes a string through optString, so 5 turns into "5". An empty JSON array
     * gives an empty array, not null.
     */
    fun getLocalizedArgs(key: String): Array<out Any?>? {
        val jsonArrayParam = getJsonArrayParam("${key}_loc_args") ?: return null
        val length = jsonArrayParam.length()
        val args = arrayOfNulls<String>(length)
        for (i in 0 until length) args[i] = jsonArrayParam.optString(i)
        return args
    }

    /**
     * Order of resolution: a literal value stored under key wins. Otherwise the _loc_key value
     * names a string resource in packageName, formatted with the _loc_args when present. The
     * result is null when there is no localization key, when getIdentifier returns 0 because the
     * resource is not found, or when the format needs more arguments than were supplied.
     */
    fun getLocalizedString(resources: Resources, packageName: String, key: String): String? {
        val rawParam = getRawParam(key)
        if (!TextUtils.isEmpty(rawParam)) return rawParam
        val localizationKey = getLocalizationKey(key)
        if (TextUtils.isEmpty(localizationKey)) return null
        val identifier = resources.getIdentifier(localizationKey, "string", packageName)
        if (identifier == 0) {
            Log.w("NotificationParams", stripNotificationPrefix("${key}_loc_key") + " resource not found: " + key + " Default value will be used.")
            return null
        }
        // Without args the resource text is returned as stored, so any format specifiers in it are
        // not expanded.
        val args = getLocalizedArgs(key) ?: return resources.getString(identifier)
        return try {
            resources.getString(identifier, *args)
        } catch (exception: MissingFormatArgumentException) {
            Log.w("NotificationParams", "Missing format argument for " + stripNotificationPrefix(key) + ": " + Arrays.toString(args) + " Default value will be used.", exception)
            null
        }
    }

    /**
     * The first successful access to the Lazy runs its initializer. A target that is not a Lazy,
     * or a value that is not SharedPreferences, ends in SafeGuard.handle and null.
     */
    fun getPreferences(): SharedPreferences? {
        if (SafeGuard.flagged.contains(this)) return null
        try {
            val value = (target as Lazy<*>).value
            return value as SharedPreferences
        } catch (th: Throwable) { SafeGuard.handle(th, this); return null }
    }

    /**
     * A key starting with gcm.n. switches to its gcm.notification. form only when the short key is
     * absent and the long one is present. For example, if gcm.n.title is missing but
     * gcm.notification.title is set, the latter is read. A missing key in both forms gives null.
     */
    fun getRawParam(key: String): String? {
        val bundle = target as Bundle
        val resolvedKey =
            if (!bundle.containsKey(key) && key.startsWith("gcm.n.")) {
                val longKey = key.replace("gcm.n.", "gcm.notification.")
                if (bundle.containsKey(longKey)) longKey else key
            } else key
        return bundle.getString(resolvedKey)
    }

    /**
     * Needs at least two entries. optLong gives 0 for a non-numeric entry, so ["a", 200] yields
     * {0, 200} instead of failing, and [300] is logged and gives null.
     */
    fun getVibrateTimings(): LongArray? {
        val jsonArrayParam = getJsonArrayParam("gcm.n.vibrate_timings") ?: return null
        return try {
            if (jsonArrayParam.length() <= 1) throw JSONException("vibrateTimings have invalid length")
            val length = jsonArrayParam.length()
            val timings = LongArray(length)
            for (i in 0 until length) timings[i] = jsonArrayParam.optLong(i)
            timings
        } catch (jSONException: JSONException) {
            Log.w("NotificationParams", "User defined vibrateTimings is invalid: $jsonArrayParam. Skipping setting vibrateTimings.")
            null
        } catch (numberFormatException: NumberFormatException) {
            Log.w("NotificationParams", "User defined vibrateTimings is invalid: $jsonArrayParam. Skipping setting vibrateTimings.")
            null
        }
    }

    /**
     * Keeps only the from key and keys starting with google.c.a. The loop iterates the original
     * bundle's key set while removing from the copy, so the set being iterated never changes.
     */
    fun filterBundle(): Bundle {
        val bundle = target as Bundle
        val filtered = Bundle(bundle)
        for (key in bundle.keySet()) {
            if (!key.startsWith("google.c.a.") && key != "from") filtered.remove(key)
        }
        return filtered
    }

    /**
     * An OK or FEATURE_NOT_SUPPORTED response records is_referrer_updated. Any other code leaves
     * it unset and only closes the connection.
     */
    fun handleReferrerResult(responseCode: Int) {
        // The cast runs before the flagged check and outside the try, so a wrong target type
        // throws even for a flagged instance.
        val client = target as InstallReferrerClient
        if (SafeGuard.flagged.contains(this)) return
        try {
            if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                // A RemoteException closes the client and returns at once, so nothing is marked as updated.
                val details: ReferrerDetails = try { client.installReferrer } catch (remoteException: RemoteException) { client.endConnection(); return }
                val referrer = details.installReferrer
                // The referrer is stored only when it is non-null and contains either of two
                // marker substrings. The updated flag is written regardless.
                if (referrer != null && (referrer.contains("fb") || referrer.contains("facebook"))) {
                    SdkContext.applicationContext().getSharedPreferences("com.facebook.sdk.appEventPreferences", Context.MODE_PRIVATE).edit().putString("install_referrer", referrer).apply()
                }
                SdkContext.applicationContext().getSharedPreferences("com.facebook.sdk.appEventPreferences", Context.MODE_PRIVATE).edit().putBoolean("is_referrer_updated", true).apply()
            } else if (responseCode == InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED) {
                SdkContext.applicationContext().getSharedPreferences("com.facebook.sdk.appEventPreferences", Context.MODE_PRIVATE).edit().putBoolean("is_referrer_updated", true).apply()
            }
            // A failure while closing the connection is ignored.
            try { client.endConnection() } catch (exception: Exception) {}
        } catch (th: Throwable) { SafeGuard.handle(th, this) }
    }

    companion object {
        /**
         * Volatile, so a value written on one thread is visible to readers on other threads.
         */
        @Volatile
        @JvmField
        var instance: Dispatcher? = null

        /**
         * Looks up the account for the token's access token. The request, both callbacks and the
         * token go to a RequestHandler, which serves as the lookup's callback. The dispatcher's
         * target must be an AuthApiClient.
         */
        @JvmStatic
        fun signInWithCustomToken(dispatcher: Dispatcher, request: AccountUpdateRequest, callback: AuthCallback, responseCallback: ResponseCallback, token: TokenResponse) {
            Preconditions.checkNotNull(token)
            val accessToken = token.accessToken
            val lookup = AccountLookupRequest(accessToken)
            val client = dispatcher.target as AuthApiClient
            val handler = RequestHandler(dispatcher, request, callback, responseCallback, token)
            client.lookupAccount(lookup, handler)
        }

        /**
         * A response that needs confirmation or carries an error message is reported as a
         * CredentialFailure. Confirmation takes priority and uses the fixed status code; otherwise
         * StatusMapper maps the error text. A successful response builds a Bearer TokenResponse
         * and continues through signInWithRequest.
         */
        @JvmStatic
        fun handleSignInResponse(dispatcher: Dispatcher, response: SignInResponse, callback: AuthCallback, responseCallback: ResponseCallback) {
            if (response.needConfirmation || !TextUtils.isEmpty(response.errorMessage)) {
                val credential = response.credential()
                val email = response.email
                val tenantId = response.tenantId
                val status = if (response.needConfirmation) Status(17012) else StatusMapper.toStatus(response.errorMessage)
                callback.reportFailure(CredentialFailure(status, credential, email, tenantId))
            } else {
                val token = TokenResponse(response.refreshToken, response.idToken, response.expiresIn, "Bearer")
                dispatcher.signInWithRequest(token, response.providerId, response.rawUserInfo, response.isNewUser, response.credential(), callback, responseCallback)
            }
        }

        /**
         * The clear-restore request type always uses findCredentialProvider, and so do TV
         * (leanback) and automotive devices. On API 34 and above, the platform backend is
         * preferred when isAvailableOnDevice is true; otherwise the OEM search runs. API 33 and
         * below use the OEM search.
         */
        @JvmStatic
        fun getCredentialProvider(dispatcher: Dispatcher, request: Any): CredentialBackend? {
            return if (request == "androidx.credentials.TYPE_CLEAR_RESTORE_CREDENTIAL") {
                dispatcher.findCredentialProvider()
            } else {
                val context = dispatcher.target as Context
                if (!context.getPackageManager().hasSystemFeature("android.software.leanback") &&
                    !context.getPackageManager().hasSystemFeature("android.hardware.type.automotive")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        val platformBackend = PlatformCredentialBackend(context)
                        val availableProvider: CredentialBackend? = if (platformBackend.isAvailableOnDevice()) platformBackend else null
                        availableProvider ?: dispatcher.findCredentialProvider()
                    } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
                        dispatcher.findCredentialProvider()
                    } else {
                        null
                    }
                } else {
                    dispatcher.findCredentialProvider()
                }
            }
        }

        @JvmStatic
        fun hasNotificationFlag(bundle: Bundle): Boolean {
            val flag = bundle.getString("gcm.n.e") ?: ""
            return "1" == flag || "1" == bundle.getString("gcm.n.e".replace("gcm.n.", "gcm.notification."))
        }

        @JvmStatic
        fun stripNotificationPrefix(key: String): String =
            if (key.startsWith("gcm.n.")) key.substring(6) else key

        @JvmStatic
        fun setAccountInfo(
            dispatcher: Dispatcher, request: AccountUpdateRequest, callback: AuthCallback, responseCallback: ResponseCallback, change: ProfileChange, token: TokenResponse) {
            Preconditions.checkNotNull(token)
            Preconditions.checkNotNull(change)
            val client = dispatcher.target as AuthApiClient
            val handler = RequestHandler(dispatcher, request, callback, responseCallback, change, token)
            val endpoint = client.identityEndpoint
            RequestRunner.send(endpoint.url("/setAccountInfo", client.apiKey), request, handler, AccountUpdateResponse(), endpoint.handler)
        }

        @JvmField
        val pool = SharedPool(3)

        /**
         * Fallback source used by the kind-1 constructor when reflective loading fails.
         */
        @JvmField
        val defaultNode = BasicInfoSource(1)
    }

    /**
     * Suspend state machine. Label 0 wraps the collector in a MappingCollector and collects from
     * target, which must itself be Collectable. Label 1 is the resume after that collection
     * suspended. Any other label fails.
     */
    override fun runSuspending(collector: Collector, continuation: Resumable): Any? {
        val step: CollectStep
        if (continuation is CollectStep) {
            val label = continuation.label
            // A set sign bit marks a resumed call on an existing CollectStep, and clearing it
            // recovers the stored label. Otherwise a fresh step wraps the caller's continuation.
            if ((label and Int.MIN_VALUE) != 0) {
                continuation.label = label - Int.MIN_VALUE
                step = continuation
            } else {
                step = CollectStep(this, continuation)
            }
        } else {
            step = CollectStep(this, continuation)
        }
        val result = step.result
        val label = step.label
        if (label == 0) {
            Results.throwOnFailure(result)
            val mapping = MappingCollector(collector, 1)
            // The label is advanced before the call, so a resume after suspension lands in the
            // label-1 branch instead of collecting again.
            step.label = 1
            val outcome = (target as Collectable).runSuspending(mapping, step)
            // COROUTINE_SUSPENDED is passed straight up. Any other outcome means collection
            // finished without suspending, and Unit is returned.
            if (outcome == COROUTINE_SUSPENDED) return outcome
        } else if (label != 1) {
            StateErrors.fail("call to 'resume' before 'invoke' with coroutine")
            return null
        } else {
            Results.throwOnFailure(result)
        }
        return Unit
    }

    /**
     * Builds a binder request carrying a TaskResultBinder that wraps the TaskCompletionSource,
     * followed by the calling package and the metadata, and sends it with code 2. The receiving
     * side reads a Parcel in write order, so these writes must stay in this sequence.
     */
    override fun accept(client: Any?, completion: Any?) {
        val taskCompletionSource = completion as TaskCompletionSource<*>
        val owner = target as ApiRequestOwner
        val serviceClient: BaseServiceClient = client as ServiceClient
        val binder = TaskResultBinder(0, owner, taskCompletionSource)
        val proxy: BaseProxy = serviceClient.service() as ServiceProxy
        val metadata = ApiMetadataFactory.create()
        val callingPackage = owner.callingPackage
        val parcel = proxy.obtainData()
        parcel.writeStrongBinder(binder)
        parcel.writeString(callingPackage)
        ParcelHelper.writeParcelable(parcel, metadata)
        proxy.send(parcel, 2)
    }

    /**
     * Supplies the package name of the Context that target provides. A null name goes to
     * Failures.raiseNull.
     */
    override fun get(): Any? {
        val packageName = ((target as ContextProvider).get() as Context).packageName
        if (packageName != null) return packageName
        Failures.raiseNull("Cannot return null from a non-@Nullable @Provides method")
        return null
    }

    /**
     * Only kind 25 treats target as a SimpleCallback and unwraps ValueResponse.value. Every other
     * kind expects an AuthCallback and an AccountResponse.
     */
    override fun handleResponse(response: ApiResponse) {
        val currentTarget = target
        if (kind != 25) {
            (currentTarget as AuthCallback).deliver(response as AccountResponse)
        } else {
            (currentTarget as SimpleCallback).deliverValue((response as ValueResponse).value)
        }
    }

    /**
     * Maps the error text to a Status and routes it using the same kind-25 split as
     * handleResponse.
     */
    override fun handleErrorStatus(errorMessage: String) {
        if (kind != 25) {
            (target as AuthCallback).reportStatus(StatusMapper.toStatus(errorMessage))
        } else {
            (target as SimpleCallback).reportStatus(StatusMapper.toStatus(errorMessage))
        }
    }

    @Throws(ResponseParseException::class)
    override fun parseJson(json: String): ApiResponse {
        try {
            val jSONObject = JSONObject(json)
            val domains = ArrayList<Any?>()
            target = domains
            val optJSONArray = jSONObject.optJSONArray("authorizedDomains")
            if (optJSONArray != null) {
                for (i in 0 until optJSONArray.length()) {
                    domains.add(optJSONArray.getString(i))
                }
            }
            return this
        } catch (jSONException: JSONException) {
            throw ParseErrors.wrap(jSONException, "l8", json)
        }
    }

    /**
     * Only format 15, named UPC-A in the error message, is accepted. The contents get a leading 0
     * and go to the EanEncoder with format 8, so 036000291452 is passed on as 0036000291452.
     */
    override fun encode(contents: String, barcodeFormat: Int, map: EnumMap<*, *>): BitMatrix? {
        if (barcodeFormat != 15) {
            ArgumentErrors.fail("Can only encode UPC-A, but got " + FormatNames.nameOf(barcodeFormat))
            return null
        }
        return (target as EanEncoder).encode("0$contents", 8, map)
    }

    override fun setValue(value: Boolean) {
        (target as ChannelResult).success(value)
    }

    override fun notifyPermissionInProgress() {
        (target as ChannelResult).error("permissionRequestInProgress", "Another permission request is already in progress", null)
    }

    /**
     * An empty string fails checkNotEmpty before parsing. A token that is still valid is returned
     * at once. Otherwise its refresh token is posted to /token on the token endpoint, with a
     * TokenCallback built around responseCallback.
     */
    fun exchangeRefreshToken(serializedToken: String, responseCallback: ResponseCallback) {
        Preconditions.checkNotEmpty(serializedToken)
        val token = TokenResponse.fromString(serializedToken)
        if (token.isValid()) { responseCallback.handleResponse(token); return }
        val refreshToken = token.refreshToken
        val request = RefreshTokenRequest(refreshToken)
        val client = target as AuthApiClient
        val tokenCallback = TokenCallback(1, this, responseCallback)
        val endpoint = client.tokenEndpoint
        RequestRunner.send(endpoint.url("/token", client.apiKey), request, tokenCallback, TokenResponse(), endpoint.handler)
    }

    /**
     * Kind 13 serves cursor calls; any other kind treats target as a RestorationState.
     */
    override fun onMethodCall(call: ChannelCall, result: ChannelResult) {
        if (kind == 13) {
            val cursorHandler = target as CursorHandler
            // Calls that arrive before a controller is attached get no reply at all.
            if (cursorHandler.controller == null) return
            val method = call.method
            try {
                // Only activateSystemCursor yields a reply. For any other method reply stays null,
                // so no result call is made.
                val reply = if (method == "activateSystemCursor") {
                    val cursorKind = (call.arguments as HashMap<*, *>)["kind"] as String?
                    try {
                        (cursorHandler.controller as CursorController).activateCursor(cursorKind)
                        true
                    } catch (exception: Exception) {
                        result.error("error", "Error when setting cursors: ${exception.message}", null)
                        // Returning here skips the success call, so the result is answered only
                        // once.
                        return
                    }
                } else null
                if (reply != null) result.success(reply)
            } catch (exception2: Exception) {
                result.error("error", "Unhandled error: ${exception2.message}", null)
            }
        } else {
            val state = target as RestorationState
            val method = call.method
            val arguments = call.arguments
            // A get call marks that the engine asked. It answers now if data has arrived or
            // waiting is off; otherwise it keeps the reply in pendingReply.
            if ("get" == method) {
                state.engineRequested = true
                if (state.dataReceived || !state.waitForData) {
                    result.success(RestorationState.packageData(state.data))
                } else {
                    state.pendingReply = result
                }
            } else if ("put" == method) {
                // A put call overwrites data with the raw bytes, which may be null, and
                // acknowledges with null.
                state.data = arguments as ByteArray?
                result.success(null)
            } else {
                result.notImplemented()
            }
        }
    }

    @Throws(IOException::class)
    fun writeMessage(fieldNumber: Int, value: Any, schema: MessageSchema) {
        val message = value as ProtoMessage
        val output = target as ProtoOutput
        output.writeTag(fieldNumber, 2)
        output.writeLength(message.serializedSize(schema))
        schema.writeTo(this, message)
    }

    @Throws(IOException::class)
    fun writeNestedMessage(fieldNumber: Int, value: Any?, schema: GroupSchema) {
        val output = target as CodedOutput
        val message = value as LiteMessage?
        output.writeTag(fieldNumber, 3)
        schema.writeTo(output.writer, message)
        output.writeTag(fieldNumber, 4)
    }

    /**
     * Both callbacks are checked before anything is sent. The account lookup uses the token's
     * access token, and SignInContinuation carries every remaining argument to the lookup's
     * callback.
     */
    fun signInWithRequest(token: TokenResponse, providerId: String?, rawUserInfo: String?, isNewUser: Boolean?, credential: ProviderCredential?, callback: AuthCallback, responseCallback: ResponseCallback) {
        Preconditions.checkNotNull(responseCallback)
        Preconditions.checkNotNull(callback)
        val accessToken = token.accessToken
        val lookup = AccountLookupRequest(accessToken)
        val client = target as AuthApiClient
        val continuation = SignInContinuation(0)
        continuation.responseCallback = responseCallback
        continuation.rawUserInfo = rawUserInfo
        continuation.providerId = providerId
        continuation.isNewUser = isNewUser
        continuation.credential = credential
        continuation.callback = callback
        continuation.token = token
        client.lookupAccount(lookup, continuation)
    }

    /**
     * Posts to /emailLinkSignin on the identity endpoint, with a ResultForwarder around the
     * callback as the response handler.
     */
    fun signInWithEmailLink(request: EmailLinkRequest, callback: AuthCallback) {
        val client = target as AuthApiClient
        val forwarder = ResultForwarder(this, callback, 2, false)
        val endpoint = client.identityEndpoint
        RequestRunner.send(endpoint.url("/emailLinkSignin", client.apiKey), request, forwarder, EmailLinkResponse(), endpoint.handler)
    }

    /**
     * Same pattern as signInWithEmailLink, except the request goes to the v2 endpoint's
     * mfaSignIn:finalize path.
     */
    fun finalizeMfaSignIn(request: MfaSignInFinalizeRequest, callback: AuthCallback) {
        val client = target as AuthApiClient
        val forwarder = ResultForwarder(this, callback, 7, false)
        val endpoint = client.identityV2Endpoint
        RequestRunner.send(endpoint.url("/accounts/mfaSignIn:finalize", client.apiKey), request, forwarder, MfaSignInFinalizeResponse(), endpoint.handler)
    }

    /**
     * For a ScopedEnrollmentRequest with a non-empty tenant id, writes that id into
     * client.requestSettings() before sending. Other requests leave those settings untouched.
     */
    fun startMfaEnrollment(request: MfaEnrollmentStartRequest, callback: AuthCallback) {
        Preconditions.checkNotNull(request)
        val client = target as AuthApiClient
        val enrollmentCallback = EnrollmentCallback(this, request, callback, 6)
        if (request is ScopedEnrollmentRequest) {
            val tenantId = request.tenantId
            if (!TextUtils.isEmpty(tenantId)) {
                client.requestSettings().tenantId = tenantId
            }
        }
        val endpoint = client.identityV2Endpoint
        RequestRunner.send(endpoint.url("/accounts/mfaEnrollment:start", client.apiKey), request, enrollmentCallback, MfaEnrollmentStartResponse(), endpoint.handler)
    }

    /**
     * Collects provider class names from this app's services' meta-data, then instantiates each
     * one through a Context constructor. It returns the single available provider. If none is
     * available it returns null, and if a second available one appears it logs and returns null.
     * Classes that fail to load, construct or cast are skipped silently.
     */
    fun findCredentialProvider(): CredentialBackend? {
        val ctx = target as Context
        val packageInfo: PackageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA or PackageManager.GET_SERVICES)
        val names = ArrayList<String>()
        val services = packageInfo.services
        if (services != null) {
            for (serviceInfo in services) {
                val metaData = serviceInfo.metaData
                if (metaData != null) {
                    val providerName = metaData.getString("androidx.credentials.CREDENTIAL_PROVIDER_KEY")
                    if (providerName != null) names.add(providerName)
                }
            }
        }
        // distinct keeps first-seen order, so two services naming the same class count only once.
        val providerNames = names.distinct()
        if (providerNames.isEmpty()) return null
        var found: CredentialBackend? = null
        for (className in providerNames) {
            try {
                val created = Class.forName(className).getConstructor(Context::class.java).newInstance(ctx)
                val candidate = created as CredentialBackend
                if (!candidate.isAvailableOnDevice()) continue
                if (found == null) {
                    found = candidate
                } else {
                    Log.i("CredProviderFactory", "Only one active OEM CredentialProvider allowed")
                    return null
                }
            } catch (exception: Throwable) {
            }
        }
        return found
    }
}
