/*
 * Robolectric tests that drive Dispatcher's sign-in, token, enrollment and update calls against a
 * stub sign-in server, with one Answer object standing in for every callback type. JUnit builds a
 * new instance for each test, so every test gets its own server, client and dispatcher, and stop
 * shuts the server down afterwards. Most tests first sign in by email link to create the user and
 * obtain the tokens the later call needs.
 */
package unnamed

import com.google.android.gms.common.api.Status

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import stubs.SignInServer

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    private val server = SignInServer()
    private val client = AuthApiClient("test-key", server.url)
    private val dispatcher = Dispatcher(client, 0)

    @After
    fun stop() = server.stop()

    /** Records the one answer that each call gives. */
    private class Answer : AuthCallback, SimpleCallback, ResponseCallback {
        // The latch has a count of one, so await returns after the first answer and fails the test
        // if none comes within 10 seconds.
        private val done = CountDownLatch(1)
        var value: Any? = null

        private fun record(v: Any?) { value = v; done.countDown() }

        fun await(): Any? { assertTrue(done.await(10, TimeUnit.SECONDS)); return value }

        override fun deliver(response: AccountResponse) = record(response)
        override fun reportStatus(status: Status) = record(status)
        override fun reportFailure(failure: CredentialFailure) = record(failure)
        override fun deliverValue(value: Any?) = record(value)
        override fun handleResponse(response: ApiResponse) = record(response)
        override fun handleErrorStatus(errorMessage: String) = record(errorMessage)
    }

    /**
     * Reads the first user from the users array of an account answer.
     */
    private fun user(account: AccountResponse) = account.json.getJSONArray("users").getJSONObject(0)

    /**
     * The oobCode is present, so this sign-in succeeds and the returned account carries the new
     * token.
     */
    private fun signIn(email: String): AccountResponse {
        val answer = Answer()
        dispatcher.signInWithEmailLink(EmailLinkRequest().apply { put("email", email); put("oobCode", "code") }, answer)
        return answer.await() as AccountResponse
    }

    @Test
    fun emailLinkSignInDeliversTheAccount() {
        val account = signIn("ann@example.test")
        assertEquals("ann@example.test", user(account).getString("email"))
        assertEquals(true, account.isNewUser)
        assertEquals("Bearer", account.token!!.tokenType)
    }

    @Test
    fun emailLinkWithoutCodeReportsItsStatus() {
        val answer = Answer()
        dispatcher.signInWithEmailLink(EmailLinkRequest().apply { put("email", "ann@example.test") }, answer)
        assertEquals(17030, (answer.await() as Status).statusCode)
    }

    @Test
    fun signInAnswerNeedingConfirmationOrCarryingAnErrorFails() {
        val confirm = Answer()
        val needsConfirmation = SignInResponse().parseJson("{\"needConfirmation\":true,\"email\":\"ann@example.test\",\"providerId\":\"p\",\"oauthIdToken\":\"o\"}") as SignInResponse
        Dispatcher.handleSignInResponse(dispatcher, needsConfirmation, confirm, confirm)
        val failure = confirm.await() as CredentialFailure
        assertEquals(17012, failure.status.statusCode)
        assertEquals("ann@example.test", failure.email)
        assertEquals("o", failure.credential!!.idToken)
        val error = Answer()
        Dispatcher.handleSignInResponse(dispatcher, SignInResponse().parseJson("{\"errorMessage\":\"INVALID_EMAIL\"}") as SignInResponse, error, error)
        assertEquals(17008, (error.await() as CredentialFailure).status.statusCode)
    }

    @Test
    fun mfaSignInDeliversTheAccount() {
        signIn("bo@example.test")
        val answer = Answer()
        dispatcher.finalizeMfaSignIn(MfaSignInFinalizeRequest().apply { put("email", "bo@example.test") }, answer)
        assertEquals("bo@example.test", user(answer.await() as AccountResponse).getString("email"))
    }

    @Test
    fun scopedEnrollmentTenantGoesWithLaterRequests() {
        val first = Answer()
        dispatcher.startMfaEnrollment(ScopedEnrollmentRequest("tenant-1"), first)
        assertEquals("session-tenant-1", (first.await() as AccountResponse).json.getJSONObject("phoneSessionInfo").getString("sessionInfo"))
        assertEquals("tenant-1", client.requestSettings().tenantId)
        val later = Answer()
        dispatcher.startMfaEnrollment(MfaEnrollmentStartRequest(), later)
        assertEquals("session-tenant-1", (later.await() as AccountResponse).json.getJSONObject("phoneSessionInfo").getString("sessionInfo"))
    }

    @Test
    fun tokenRefresh() {
        val valid = Answer()
        dispatcher.exchangeRefreshToken("{\"access_token\":\"a\",\"refresh_token\":\"r\",\"expires_in\":3600}", valid)
        assertEquals("a", (valid.await() as TokenResponse).accessToken)
        val old = signIn("cy@example.test").token!!
        val expired = JSONObject().put("access_token", old.accessToken).put("refresh_token", old.refreshToken).put("expires_in", 3600).put("issued_at", 0)
        val refreshed = Answer()
        dispatcher.exchangeRefreshToken(expired.toString(), refreshed)
        val token = refreshed.await() as TokenResponse
        assertNotEquals(old.accessToken, token.accessToken)
        assertTrue(token.isValid())
        val unknown = Answer()
        dispatcher.exchangeRefreshToken(expired.put("refresh_token", "unknown").toString(), unknown)
        assertEquals("INVALID_REFRESH_TOKEN", unknown.await())
    }

    /**
     * The refusal is thrown from the call itself rather than reported to the callback.
     */
    @Test(expected = IllegalArgumentException::class)
    fun emptySerializedTokenIsRefused() = dispatcher.exchangeRefreshToken("", Answer())

    @Test
    fun accountUpdateDeliversTheUpdatedAccount() {
        val token = signIn("di@example.test").token!!
        val answer = Answer()
        val request = AccountUpdateRequest().apply { put("idToken", token.accessToken); put("displayName", "Di") }
        Dispatcher.setAccountInfo(dispatcher, request, answer, Dispatcher(dispatcher, answer as AuthCallback), object : ProfileChange {}, token)
        val account = answer.await() as AccountResponse
        assertEquals("Di", user(account).getString("displayName"))
        assertSame(token, account.token)
    }

    @Test
    fun customTokenLooksUpThenUpdatesWithNewTokens() {
        val token = signIn("ed@example.test").token!!
        val answer = Answer()
        val request = AccountUpdateRequest().apply { put("idToken", token.accessToken); put("displayName", "Ed"); put("returnSecureToken", true) }
        Dispatcher.signInWithCustomToken(dispatcher, request, answer, Dispatcher(dispatcher, answer as AuthCallback), token)
        val account = answer.await() as AccountResponse
        assertEquals("Ed", user(account).getString("displayName"))
        assertNotEquals(token.accessToken, account.token!!.accessToken)
    }

    @Test
    fun badIdTokenIsMappedToItsStatus() {
        val answer = Answer()
        val bad = TokenResponse("r", "not-a-token", 3600L, "Bearer")
        dispatcher.signInWithRequest(bad, null, null, null, null, answer, Dispatcher(dispatcher, answer as AuthCallback))
        assertEquals(17017, (answer.await() as Status).statusCode)
    }

    @Test
    fun authorizedDomainsAreParsed() {
        val parser = Dispatcher(0, false)
        assertSame(parser, parser.parseJson("{\"authorizedDomains\":[\"a.test\",\"b.test\"]}"))
        assertEquals(listOf("a.test", "b.test"), parser.target)
        parser.parseJson("{}")
        assertEquals(emptyList<Any?>(), parser.target)
        val error = assertThrows(ResponseParseException::class.java) { parser.parseJson("not json") }
        assertTrue(error.message!!.contains("not json"))
    }

    @Test
    fun answersReachTheAppsCallbacks() {
        val auth = Answer()
        val account = AccountResponse()
        Dispatcher(dispatcher, auth as AuthCallback).handleResponse(account)
        assertSame(account, auth.await())
        val simple = Answer()
        Dispatcher(dispatcher, simple as SimpleCallback).handleResponse(ValueResponse().parseJson("[1,2]"))
        assertEquals("[1,2]", simple.await().toString())
        val status = Answer()
        Dispatcher(dispatcher, status as SimpleCallback).handleErrorStatus("INVALID_EMAIL")
        assertEquals(17008, (status.await() as Status).statusCode)
    }
}
