/*
 * Client side of an account-server protocol. Requests are JSONObject subclasses. RequestRunner
 * posts them on a shared pool, and each answer is parsed into an ApiResponse that fills itself
 * from JSON and returns itself. For requests sent by RequestRunner, each ResponseCallback gets
 * exactly one call, either handleResponse or handleErrorStatus, on a pool thread. AuthApiClient's
 * three Endpoints share one RequestHandler as request settings, so a tenantId set there is added
 * to every later request body sent with it. Used the other way, RequestHandler chains an account
 * lookup, an account update and a renewed sign-in, while StatusMapper turns server error messages
 * into Status codes.
 */
package unnamed

import com.google.android.gms.common.api.Status

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executor
import java.util.concurrent.Executors

import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Receives the outcome of one request: the parsed response on success, or a text message on
 * failure, taken from the server's error body or from a caught exception.
 */
interface ResponseCallback {
    fun handleResponse(response: ApiResponse)
    fun handleErrorStatus(errorMessage: String)
}

interface ApiResponse {
    /** Every response type's JSON parse; returns the response itself. */
    @Throws(ResponseParseException::class)
    fun parseJson(json: String): ApiResponse
}

/**
 * Gets one of three outcomes: an account, a mapped Status, or a CredentialFailure that also
 * carries the credential, email and tenant taken from the answer.
 */
interface AuthCallback {
    fun deliver(response: AccountResponse)
    fun reportStatus(status: Status)
    fun reportFailure(failure: CredentialFailure)
}

/**
 * For answers that are a bare value rather than an account; the tests show a ValueResponse's value
 * arriving through deliverValue.
 */
interface SimpleCallback {
    fun deliverValue(value: Any?)
    fun reportStatus(status: Status)
}

interface ProfileChange

/**
 * The tests show a needConfirmation answer producing this with status 17012, the answer's email
 * and a credential built from its oauthIdToken.
 */
class CredentialFailure(@JvmField val status: Status, @JvmField val credential: ProviderCredential?, @JvmField val email: String?, @JvmField val tenantId: String?)

class ProviderCredential(@JvmField val providerId: String?, @JvmField val idToken: String?, @JvmField val accessToken: String?)

/**
 * JSONObject.put with a null value removes the key, so a null idToken leaves the body without that
 * key rather than holding a JSON null.
 */
class AccountLookupRequest(idToken: String?) : JSONObject() {
    init { put("idToken", idToken) }
}

/**
 * Body of a refresh-token grant; as with the lookup, a null refreshToken leaves that key out.
 */
class RefreshTokenRequest(refreshToken: String?) : JSONObject() {
    init { put("grant_type", "refresh_token"); put("refresh_token", refreshToken) }
}

/**
 * These bodies start empty, and callers fill them with put before sending.
 */
class AccountUpdateRequest : JSONObject()

class EmailLinkRequest : JSONObject()

class MfaSignInFinalizeRequest : JSONObject()

open class MfaEnrollmentStartRequest : JSONObject()

/**
 * The tenantId is a property, not a body key. The enrollment test shows that sending this request
 * sets the shared request settings' tenantId, which RequestRunner then copies into this body and
 * every later one.
 */
class ScopedEnrollmentRequest(@JvmField val tenantId: String?) : MfaEnrollmentStartRequest()

/**
 * Answer shared by sign-in, account-update, email-link and MFA-finalize calls through the
 * typealiases below. Each parse overwrites every field, so a reused instance keeps nothing from an
 * earlier answer.
 */
class SignInResponse : ApiResponse {
    @JvmField var needConfirmation = false
    @JvmField var errorMessage: String? = null
    @JvmField var email: String? = null
    @JvmField var tenantId: String? = null
    @JvmField var refreshToken: String? = null
    @JvmField var idToken: String? = null
    @JvmField var expiresIn = 0L
    @JvmField var providerId: String? = null
    @JvmField var rawUserInfo: String? = null
    /**
     * Null when the key is absent, so an absent value can be told apart from false.
     */
    @JvmField var isNewUser: Boolean? = null
    /**
     * These two tokens are read only through credential(), which returns null when both are
     * missing.
     */
    private var oauthIdToken: String? = null
    private var oauthAccessToken: String? = null

    override fun parseJson(json: String): ApiResponse {
        try {
            val o = JSONObject(json)
            // optBoolean and optLong give false and 0 for a missing key, so an answer without
            // expiresIn reads as 0 seconds.
            needConfirmation = o.optBoolean("needConfirmation")
            errorMessage = o.optString("errorMessage", null)
            email = o.optString("email", null)
            tenantId = o.optString("tenantId", null)
            refreshToken = o.optString("refreshToken", null)
            idToken = o.optString("idToken", null)
            expiresIn = o.optLong("expiresIn")
            providerId = o.optString("providerId", null)
            rawUserInfo = o.optString("rawUserInfo", null)
            // getBoolean throws for a value that is neither a boolean nor the text true or false,
            // and the catch below wraps that failure.
            isNewUser = if (o.has("isNewUser")) o.getBoolean("isNewUser") else null
            oauthIdToken = o.optString("oauthIdToken", null)
            oauthAccessToken = o.optString("oauthAccessToken", null)
        } catch (e: JSONException) {
            // Any malformed answer surfaces as ResponseParseException. RequestRunner catches it
            // and reports its message to the callback as an error.
            throw ParseErrors.wrap(e, "SignInResponse", json)
        }
        return this
    }

    /** The provider's credential when the answer carries its tokens, else null. */
    fun credential() = if (oauthIdToken == null && oauthAccessToken == null) null else ProviderCredential(providerId, oauthIdToken, oauthAccessToken)
}

/**
 * The same class under other names: these answers share one set of fields and one parse.
 */
typealias AccountUpdateResponse = SignInResponse
typealias EmailLinkResponse = SignInResponse
typealias MfaSignInFinalizeResponse = SignInResponse

/**
 * Keeps the server's JSON whole, and callers read parts such as users[0] from it. token,
 * providerId, rawUserInfo, isNewUser and credential are never read from JSON; they are copied in
 * afterwards, as SignInContinuation does.
 */
class AccountResponse : ApiResponse {
    @JvmField var json = JSONObject()
    @JvmField var token: TokenResponse? = null
    @JvmField var providerId: String? = null
    @JvmField var rawUserInfo: String? = null
    @JvmField var isNewUser: Boolean? = null
    @JvmField var credential: ProviderCredential? = null

    override fun parseJson(json: String): ApiResponse {
        // The JSONObject constructor throws before the assignment, so a failed parse leaves the
        // previous json in place.
        try { this.json = JSONObject(json) } catch (e: JSONException) { throw ParseErrors.wrap(e, "AccountResponse", json) }
        return this
    }
}

typealias MfaEnrollmentStartResponse = AccountResponse

/**
 * nextValue accepts any JSON value, so value may be a JSONObject, JSONArray, String, number,
 * Boolean or JSONObject.NULL. For example, [1,2] gives a JSONArray that prints as [1,2].
 */
class ValueResponse : ApiResponse {
    @JvmField var value: Any? = null

    override fun parseJson(json: String): ApiResponse {
        try { value = JSONTokener(json).nextValue() } catch (e: JSONException) { throw ParseErrors.wrap(e, "ValueResponse", json) }
        return this
    }
}

/**
 * issuedAt is in milliseconds and defaults to the moment of construction; expiresIn is in seconds.
 */
class TokenResponse() : ApiResponse {
    @JvmField var refreshToken: String? = null
    @JvmField var accessToken: String? = null
    @JvmField var expiresIn: Long? = null
    @JvmField var tokenType: String? = null
    @JvmField var issuedAt = System.currentTimeMillis()

    constructor(refreshToken: String?, accessToken: String?, expiresIn: Long?, tokenType: String?) : this() {
        this.refreshToken = refreshToken
        this.accessToken = accessToken
        this.expiresIn = expiresIn
        this.tokenType = tokenType
    }

    override fun parseJson(json: String): ApiResponse {
        try {
            val o = JSONObject(json)
            refreshToken = o.optString("refresh_token", null)
            accessToken = o.optString("access_token", null)
            // A missing expires_in becomes 0, not null, and isValid's five-minute margin then
            // treats the token as stale at once. So is a token with issued_at 0 and expires_in
            // 3600, because 0 + 3,600,000 ms is far below now + 300,000.
            expiresIn = o.optLong("expires_in")
            tokenType = o.optString("token_type", null)
            // The construction time is kept when issued_at is missing; a serialized token that
            // carries issued_at keeps its original age.
            issuedAt = o.optLong("issued_at", issuedAt)
        } catch (e: JSONException) {
            throw ParseErrors.wrap(e, "TokenResponse", json)
        }
        return this
    }

    /** True while the access token has more than five minutes left. */
    fun isValid() = issuedAt + (expiresIn ?: 0L) * 1000 > System.currentTimeMillis() + 300_000

    /**
     * fromString parses a serialized token, and the cast holds because parseJson returns this.
     */
    companion object {
        @JvmStatic
        fun fromString(json: String) = TokenResponse().parseJson(json) as TokenResponse
    }
}

/**
 * url joins base, path and key; for example, base B/v1, path /getAccountInfo and key K give
 * B/v1/getAccountInfo?key=K.
 */
class Endpoint(private val base: String, @JvmField val handler: RequestHandler) {
    fun url(path: String, apiKey: String) = "$base$path?key=$apiKey"
}

/**
 * The account server's client; baseUrl is the setting that points it at a server.
 */
class AuthApiClient(@JvmField val apiKey: String, baseUrl: String) {
    /**
     * One settings object serves all three endpoints, so a tenantId set on it reaches every
     * request sent with these endpoints' handler.
     */
    private val settings = RequestHandler()

    @JvmField val identityEndpoint = Endpoint("$baseUrl/v1", settings)

    @JvmField val tokenEndpoint = Endpoint("$baseUrl/securetoken/v1", settings)

    @JvmField val identityV2Endpoint = Endpoint("$baseUrl/v2", settings)

    /**
     * Exposed so callers and tests can read or set the tenantId on the shared settings.
     */
    fun requestSettings() = settings

    /**
     * A fresh AccountResponse is made for each call because parseJson fills the object it is
     * given. The answer arrives on a pool thread.
     */
    fun lookupAccount(request: AccountLookupRequest, callback: ResponseCallback) {
        RequestRunner.send(identityEndpoint.url("/getAccountInfo", apiKey), request, callback, AccountResponse(), settings)
    }
}

/**
 * The threads are daemons, so idle pool threads do not keep the JVM from exiting.
 */
class SharedPool(n: Int) : Executor by Executors.newFixedThreadPool(n, { r -> Thread(r).apply { isDaemon = true } })

object RequestRunner {
    @JvmStatic
    fun send(url: String, request: JSONObject, callback: ResponseCallback, response: ApiResponse, settings: RequestHandler) {
        // The work runs on Dispatcher.pool, so send returns at once and the callback later runs on
        // a pool thread.
        Dispatcher.pool.execute {
            var error: String? = null
            try {
                // Copies the request through its text, so adding the tenantId next never changes
                // the caller's object.
                val body = JSONObject(request.toString())
                // settings.tenantId is read when the task runs, not when send is called.
                if (settings.tenantId != null) body.put("tenantId", settings.tenantId)
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
                // Any 2xx code counts as success. For any other code the error stream must hold
                // error.message; for example, {"error":{"message":"INVALID_EMAIL"}} yields the
                // error INVALID_EMAIL.
                val ok = connection.responseCode in 200..299
                val text = (if (ok) connection.inputStream else connection.errorStream).bufferedReader().use { it.readText() }
                if (ok) response.parseJson(text) else error = JSONObject(text).getJSONObject("error").getString("message")
            } catch (e: Exception) {
                error = e.message ?: e.toString()
            }
            // The callback is called outside the try, so an exception thrown by the callback
            // itself is never turned into a second, error call.
            if (error != null) callback.handleErrorStatus(error) else callback.handleResponse(response)
        }
    }
}

object StatusMapper {
    /**
     * Unknown messages and null fall back to 17499; for example, INVALID_OOB_CODE gives 17030. The
     * message also becomes the Status's message text.
     */
    private val codes = mapOf("INVALID_EMAIL" to 17008, "INVALID_ID_TOKEN" to 17017, "INVALID_OOB_CODE" to 17030)

    @JvmStatic
    fun toStatus(message: String?) = Status(codes[message] ?: 17499, message)
}

/**
 * Holds the token and provider data that its creator set until the lookup it handles returns, then
 * copies that data onto the looked-up account. callback and responseCallback must be set before an
 * answer arrives, or the !! throws on the pool thread.
 */
class SignInContinuation(kind: Int) : ResponseCallback {
    @JvmField var responseCallback: ResponseCallback? = null
    @JvmField var rawUserInfo: String? = null
    @JvmField var providerId: String? = null
    @JvmField var isNewUser: Boolean? = null
    @JvmField var credential: ProviderCredential? = null
    @JvmField var callback: AuthCallback? = null
    @JvmField var token: TokenResponse? = null

    override fun handleResponse(response: ApiResponse) {
        // Only a lookup's AccountResponse may arrive here; any other type fails the cast.
        val account = response as AccountResponse
        account.token = token
        account.providerId = providerId
        account.rawUserInfo = rawUserInfo
        account.isNewUser = isNewUser
        account.credential = credential
        callback!!.deliver(account)
    }

    /**
     * Errors go to responseCallback as the raw message, never to the AuthCallback.
     */
    override fun handleErrorStatus(errorMessage: String) = responseCallback!!.handleErrorStatus(errorMessage)
}

/**
 * With no arguments, a client's request settings; otherwise the account update's callback: the
 * lookup's answer sends the update, and the update's answer signs in again.
 */
class RequestHandler() : ResponseCallback {
    /**
     * In the settings role only tenantId is used, and RequestRunner adds it to every body it sends
     * with these settings.
     */
    @JvmField var tenantId: String? = null
    private var dispatcher: Dispatcher? = null
    private var request: AccountUpdateRequest? = null
    private var callback: AuthCallback? = null
    private var responseCallback: ResponseCallback? = null
    private var token: TokenResponse? = null

    /**
     * In the account-update role, request is the update to send once the lookup answers, and token
     * is kept for the case where the update's answer brings no new idToken.
     */
    constructor(dispatcher: Dispatcher, request: AccountUpdateRequest, callback: AuthCallback, responseCallback: ResponseCallback, token: TokenResponse) : this() {
        this.dispatcher = dispatcher
        this.request = request
        this.callback = callback
        this.responseCallback = responseCallback
        this.token = token
    }

    constructor(dispatcher: Dispatcher, request: AccountUpdateRequest, callback: AuthCallback, responseCallback: ResponseCallback, change: ProfileChange, token: TokenResponse) :
        this(dispatcher, request, callback, responseCallback, token)

    /**
     * Called twice in one chain. First comes the lookup's AccountResponse, which sends request to
     * /setAccountInfo with this same object as the callback; then comes that update's
     * SignInResponse.
     */
    override fun handleResponse(response: ApiResponse) {
        val owner = dispatcher!!
        if (response is AccountResponse) {
            // owner.target must be the AuthApiClient. The update goes through its identity
            // endpoint and shared handler, so it carries the same tenant settings.
            val client = owner.target as AuthApiClient
            val endpoint = client.identityEndpoint
            RequestRunner.send(endpoint.url("/setAccountInfo", client.apiKey), request!!, this, AccountUpdateResponse(), endpoint.handler)
            return
        }
        val answer = response as SignInResponse
        // A new idToken yields a fresh Bearer token built from the answer's refreshToken and
        // expiresIn. Without one, the original token object is reused, which the update test
        // checks with assertSame.
        val newToken = if (answer.idToken != null) TokenResponse(answer.refreshToken, answer.idToken, answer.expiresIn, "Bearer") else token!!
        // Signing in again with the chosen token finishes the chain, and its outcome goes to
        // callback and responseCallback.
        owner.signInWithRequest(newToken, null, null, null, null, callback!!, responseCallback!!)
    }

    /**
     * Errors from either the lookup or the update step end the chain here.
     */
    override fun handleErrorStatus(errorMessage: String) = responseCallback!!.handleErrorStatus(errorMessage)
}

/**
 * Passes both outcomes unchanged to responseCallback.
 */
class TokenCallback(kind: Int, owner: Dispatcher, private val responseCallback: ResponseCallback) : ResponseCallback {
    override fun handleResponse(response: ApiResponse) = responseCallback.handleResponse(response)

    override fun handleErrorStatus(errorMessage: String) = responseCallback.handleErrorStatus(errorMessage)
}

/**
 * Dispatcher.handleSignInResponse judges each sign-in answer, and the tests show that
 * needConfirmation or an errorMessage there becomes a CredentialFailure. Errors are handled by a
 * new Dispatcher that wraps the same owner and callback.
 */
class ResultForwarder(private val owner: Dispatcher, private val callback: AuthCallback, kind: Int, flag: Boolean) : ResponseCallback {
    override fun handleResponse(response: ApiResponse) =
        Dispatcher.handleSignInResponse(owner, response as SignInResponse, callback, Dispatcher(owner, callback))

    override fun handleErrorStatus(errorMessage: String) = Dispatcher(owner, callback).handleErrorStatus(errorMessage)
}

/**
 * Answers arrive as the AccountResponse alias MfaEnrollmentStartResponse. Server error messages
 * reach the callback mapped to a Status, for example INVALID_ID_TOKEN as 17017.
 */
class EnrollmentCallback(owner: Dispatcher, request: MfaEnrollmentStartRequest, private val callback: AuthCallback, kind: Int) : ResponseCallback {
    override fun handleResponse(response: ApiResponse) = callback.deliver(response as AccountResponse)

    override fun handleErrorStatus(errorMessage: String) = callback.reportStatus(StatusMapper.toStatus(errorMessage))
}
