// Stand-in for the sign-in server: an in-process HTTP server on a loopback port, accounts kept in
// memory. Its url is the baseUrl handed to AuthApiClient.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

class SignInServer {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val accounts = HashMap<String, JSONObject>()
    private val idTokens = HashMap<String, String>()
    private val refreshTokens = HashMap<String, String>()

    val url = "http://" + server.address.hostString + ":" + server.address.port

    init {
        server.createContext("/") { exchange -> synchronized(this) { answer(exchange) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val body = JSONObject(exchange.requestBody.bufferedReader().readText())
        val path = exchange.requestURI.path
        val result = try {
            when {
                path.endsWith("/emailLinkSignin") -> {
                    // Only the presence of oobCode is checked here, so any code signs in, whereas
                    // the real service verifies the code.
                    if (!body.has("oobCode")) throw Failure("INVALID_OOB_CODE")
                    val email = body.optString("email").ifEmpty { throw Failure("INVALID_EMAIL") }
                    val isNew = !accounts.containsKey(email)
                    val account = accounts.getOrPut(email) { JSONObject().put("localId", UUID.randomUUID().toString()).put("email", email) }
                    issueTokens(account).put("email", email).put("isNewUser", isNew)
                }
                path.endsWith("/getAccountInfo") -> JSONObject().put("users", JSONArray().put(accountOf(body)))
                path.endsWith("/setAccountInfo") -> {
                    val account = accountOf(body)
                    for (key in body.keys()) if (key !in setOf("idToken", "returnSecureToken", "tenantId")) account.put(key, body.get(key))
                    val answer = JSONObject(account.toString())
                    if (body.optBoolean("returnSecureToken")) issueTokens(account, answer) else answer
                }
                path.endsWith("/token") -> {
                    val email = refreshTokens[body.optString("refresh_token")] ?: throw Failure("INVALID_REFRESH_TOKEN")
                    val tokens = issueTokens(accounts.getValue(email))
                    JSONObject().put("access_token", tokens.get("idToken")).put("refresh_token", tokens.get("refreshToken"))
                        .put("expires_in", "3600").put("token_type", "Bearer")
                }
                path.endsWith("/accounts/mfaSignIn:finalize") ->
                    issueTokens(accounts[body.optString("email")] ?: throw Failure("INVALID_MFA_PENDING_CREDENTIAL"))
                path.endsWith("/accounts/mfaEnrollment:start") ->
                    JSONObject().put("phoneSessionInfo", JSONObject().put("sessionInfo", "session-" + body.optString("tenantId", "none")))
                else -> throw Failure("NOT_FOUND")
            }
        } catch (failure: Failure) {
            JSONObject().put("error", JSONObject().put("code", 400).put("message", failure.message))
        }
        val bytes = result.toString().toByteArray()
        exchange.sendResponseHeaders(if (result.has("error")) 400 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun accountOf(body: JSONObject) = accounts[idTokens[body.optString("idToken")]] ?: throw Failure("INVALID_ID_TOKEN")

    private fun issueTokens(account: JSONObject, answer: JSONObject = JSONObject()): JSONObject {
        val email = account.getString("email")
        // Tokens are random UUIDs, not the signed JWT id tokens the real service issues, so they
        // carry no claims to decode.
        val idToken = UUID.randomUUID().toString()
        val refreshToken = UUID.randomUUID().toString()
        idTokens[idToken] = email
        refreshTokens[refreshToken] = email
        return answer.put("idToken", idToken).put("refreshToken", refreshToken).put("expiresIn", "3600")
    }

    private class Failure(message: String) : Exception(message)
}
