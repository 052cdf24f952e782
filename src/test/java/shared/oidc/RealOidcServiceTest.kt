/*
 * Tests RealOidcService against a MockOAuth2Server. A fake browser requests each authorization URL
 * itself and follows redirects, so the code reaches the service's loopback listener without a
 * person. Each test gets its own provider, its own map-backed token store and its own coroutine
 * scope, and tearDown releases them afterwards. The tests cover sign-in and sign-out with stored
 * tokens, the sign-up prompt, an unreachable issuer, state restored from the store, and the bearer
 * header with refresh on 401.
 */
package shared.oidc

import com.nimbusds.oauth2.sdk.OAuth2Error
import com.nimbusds.oauth2.sdk.TokenRequest
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import no.nav.security.mock.oauth2.MockOAuth2Server
import no.nav.security.mock.oauth2.OAuth2Exception
import no.nav.security.mock.oauth2.token.DefaultOAuth2TokenCallback
import no.nav.security.mock.oauth2.token.OAuth2TokenCallback
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.URI
import java.net.http.HttpClient.Redirect
import java.net.http.HttpRequest
import java.net.http.HttpResponse.BodyHandlers.discarding
import kotlin.concurrent.thread

class RealOidcServiceTest {
    private val provider = MockOAuth2Server().apply { start() }
    /**
     * Shared with tokenStore, so tests can assert that sign-out leaves nothing stored.
     */
    private val settings = mutableMapOf<String, String>()
    private val tokenStore = memoryTokenStore(settings)
    private val scope = CoroutineScope(Dispatchers.Default)
    private val openedUrls = mutableListOf<String>()
    private val browser = object : OidcBrowserOpener {
        // ALWAYS follows the provider's redirect on to the service's localhost redirect URI.
        private val http = java.net.http.HttpClient.newBuilder().followRedirects(Redirect.ALWAYS).build()

        // Retries in the background until the loopback listener answers the redirect.
        override fun openUrl(url: String) {
            openedUrls += url
            thread {
                // Makes up to 50 tries 100 ms apart, about five seconds, because the listener may
                // not be bound yet when openUrl is called; failed sends are swallowed.
                repeat(50) {
                    if (runCatching { http.send(HttpRequest.newBuilder(URI(url)).build(), discarding()) }.isSuccess) return@thread
                    Thread.sleep(100)
                }
            }
        }
    }

    /**
     * Each service gets a freshly chosen redirect port.
     */
    private fun service(baseUri: String = provider.issuerUrl("default").toString().trimEnd('/')) =
        RealOidcService(baseUri, "client", "http://localhost:${freePort()}/redirect", tokenStore, scope)

    /**
     * Suspends until the state flow emits exactly the expected value; after 5000 ms withTimeout
     * throws and fails the test.
     */
    private suspend fun OidcService.await(expected: OidcState) = withTimeout(5000) { state.first { it == expected } }

    @AfterEach
    fun tearDown() {
        // Cancelling the scope stops the coroutines that services launched in it before the
        // provider goes away.
        scope.cancel()
        provider.shutdown()
    }

    @Test
    fun signInThenSignOut() = runBlocking {
        // The next token issued by the provider carries sub alice.
        provider.enqueueCallback(DefaultOAuth2TokenCallback(subject = "alice"))
        val service = service()
        assertEquals(AuthResult.Success(Principal("alice")), service.signIn(browser))
        assertEquals(OidcState.SignedIn(Principal("alice")), service.state.value)
        assertTrue(tokenStore.getAccessToken() != null && tokenStore.getRefreshToken() != null)

        service.signOut()
        assertEquals(OidcState.SignedOut, service.state.value)
        assertTrue(settings.isEmpty())
    }

    @Test
    fun signUpAsksForRegistration() = runBlocking {
        assertTrue(service().signUp(browser) is AuthResult.Success)
        // single() also fails unless exactly one URL was opened.
        assertTrue("prompt=create" in openedUrls.single())
    }

    @Test
    fun unreachableIssuerFails() = runBlocking {
        // A fresh free port has nothing listening on it, so sign-in is expected to fail with a
        // message and leave the state SignedOut.
        val service = service("http://localhost:${freePort()}")
        assertTrue((service.signIn(browser) as AuthResult.Failure).message.isNotEmpty())
        assertEquals(OidcState.SignedOut, service.state.value)
    }

    @Test
    fun stateRestoredFromStore() = runBlocking<Unit> {
        // A signed JWT with sub bob serves as both the access token and the ID token; no refresh
        // token is stored.
        val idToken = provider.issueToken("default", "bob").serialize()
        tokenStore.saveTokens(accessToken = idToken, refreshToken = null, idToken = idToken)
        // A new service is expected to reach SignedIn from the stored tokens alone, without
        // signing in.
        service().await(OidcState.SignedIn(Principal("bob")))
    }

    @Test
    fun serviceCallsSendAndRefreshBearer() = runBlocking {
        val service = service()
        service.signIn(browser)
        val api = MockWebServer()
        val http = HttpClient { service.client.serviceHttpClientConfig(this) }
        // Enqueues one response per code and makes one request, then returns the Authorization
        // header of the last request the server received; call(401, 200) therefore returns the
        // header sent on the retry.
        suspend fun call(vararg codes: Int): String? {
            codes.forEach { api.enqueue(MockResponse().setResponseCode(it)) }
            http.get(api.url("/").toString())
            return codes.map { api.takeRequest().getHeader("Authorization") }.last()
        }
        val stored = tokenStore.getAccessToken()
        assertEquals("Bearer $stored", call(200))

        // A 401 refreshes through the provider, stores the new tokens and retries.
        val refreshed = call(401, 200)
        assertNotEquals("Bearer $stored", refreshed)
        assertEquals("Bearer ${tokenStore.getAccessToken()}", refreshed)

        // The next request loads the stored tokens again; the provider rejects their refresh.
        tokenStore.saveTokens(accessToken = "other", refreshToken = "rejected", idToken = null)
        // Uses the default callback except for subject, which makes the provider answer the
        // refresh request with invalid_grant.
        provider.enqueueCallback(object : OAuth2TokenCallback by DefaultOAuth2TokenCallback() {
            override fun subject(tokenRequest: TokenRequest) = throw OAuth2Exception(OAuth2Error.INVALID_GRANT, "revoked")
        })
        http.removeTokens()
        // Only one request arrives, carrying the stored access token; the rejected refresh is then
        // expected to sign the service out and empty the store.
        assertEquals("Bearer other", call(401))
        service.await(OidcState.SignedOut)
        assertTrue(settings.isEmpty())
    }
}
