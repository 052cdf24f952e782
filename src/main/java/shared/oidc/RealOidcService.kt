/*
 * Tracks a user's OIDC sign-in state as a StateFlow. It starts signed out and switches to signed
 * in when a stored ID token is found at startup or a browser flow succeeds. It returns to signed
 * out on signOut or when the client reports a failed refresh through the shared flow. Sign-up and
 * sign-in run the same flow, and only the authorization URL parameters differ.
 */
package shared.oidc

import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.http.URLBuilder
import io.ktor.http.Url
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.publicvalue.multiplatform.oidc.OpenIdConnectException
import org.publicvalue.multiplatform.oidc.appsupport.JvmCodeAuthFlowFactory
import org.publicvalue.multiplatform.oidc.appsupport.webserver.SimpleKtorWebserver
import org.publicvalue.multiplatform.oidc.tokenstore.TokenStore
import org.publicvalue.multiplatform.oidc.tokenstore.removeTokens
import org.publicvalue.multiplatform.oidc.tokenstore.saveTokens
import org.publicvalue.multiplatform.oidc.types.parseJwt

private val logger = KotlinLogging.logger {}

/**
 * [OidcService] over the authorization-code flow with PKCE, a loopback redirect on the
 * redirectUri's port and the caller's [TokenStore]. Background work runs in [scope].
 */
class RealOidcService(
    baseUri: String,
    clientId: String,
    private val redirectUri: String,
    private val tokenStore: TokenStore,
    scope: CoroutineScope,
) : OidcService {
    /**
     * Has no replay and no buffer, so emit in the refresh path suspends until the collector
     * launched in init takes the value; a failure emitted before that collector subscribes is
     * lost.
     */
    private val refreshFailedFlow = MutableSharedFlow<Exception>()

    /** Callers build service clients with `HttpClient { client.serviceHttpClientConfig(this) }`. */
    val client: OidcClient = RealOidcClientFactory(baseUri, clientId, redirectUri, refreshFailedFlow).create(tokenStore)

    /**
     * Starts SignedOut even when tokens are stored, so early readers can see SignedOut before the
     * restore in init runs.
     */
    private val mutableState = MutableStateFlow<OidcState>(OidcState.SignedOut)
    override val state: StateFlow<OidcState> = mutableState.asStateFlow()

    init {
        scope.launch {
            // An ID token without a subject makes principalOf throw here, where nothing catches
            // it, so the state stays SignedOut.
            tokenStore.getIdToken()?.let { mutableState.value = OidcState.SignedIn(principalOf(it)) }
        }
        scope.launch {
            // The provider rejected the refresh token: the stored tokens are of no more use.
            refreshFailedFlow.collect {
                logger.warn(it) { "Token refresh failed, signing out" }
                signOut()
            }
        }
    }

    // prompt=create asks the provider for its registration page.
    override suspend fun signUp(browserOpener: OidcBrowserOpener): AuthResult =
        authenticate(browserOpener) { parameters.append("prompt", "create") }

    override suspend fun signIn(browserOpener: OidcBrowserOpener): AuthResult = authenticate(browserOpener) {}

    /**
     * Tokens are removed before the state changes, so an observer that sees SignedOut finds no
     * tokens still stored.
     */
    override suspend fun signOut() {
        tokenStore.removeTokens()
        mutableState.value = OidcState.SignedOut
    }

    private suspend fun authenticate(browserOpener: OidcBrowserOpener, configureAuthUrl: URLBuilder.() -> Unit): AuthResult =
        try {
            val tokens = JvmCodeAuthFlowFactory(
                webserverProvider = { SimpleKtorWebserver(port = Url(redirectUri).port) },
                openUrl = { browserOpener.openUrl(it.toString()) },
            ).createAuthFlow(client.openIdConnectClient).getAccessToken(configureAuthUrl)
            // The principal is derived before anything is saved, so a response without an ID token
            // or subject leaves the store and the state unchanged.
            val principal = principalOf(tokens.id_token ?: throw OidcException("Token response has no ID token"))
            tokenStore.saveTokens(tokens)
            mutableState.value = OidcState.SignedIn(principal)
            AuthResult.Success(principal)
        } catch (e: OpenIdConnectException) {
            failure(e)
        } catch (e: OidcException) {
            failure(e)
        }

    private fun failure(e: Exception): AuthResult {
        logger.error(e) { "Authentication failed" }
        // Falls back to toString when the exception has no message.
        return AuthResult.Failure(e.message ?: e.toString())
    }

    /**
     * The ID token's sub claim becomes the principal; a missing sub throws OidcException, which
     * authenticate turns into a Failure.
     */
    private fun principalOf(idToken: String) =
        Principal(idToken.parseJwt().payload.sub ?: throw OidcException("ID token has no subject"))
}
