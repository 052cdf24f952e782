/*
 * Builds the OpenID Connect client for a public client that has no secret, finds the provider's
 * endpoints through its discovery document and uses PKCE with S256. Each create call pairs a new
 * DefaultOpenIdConnectClient with a TokenRefreshHandler over the given token store. It also
 * supplies a block that installs bearer auth into service HttpClients, and that block reports
 * failed refreshes to the flow given at construction.
 */
package shared.oidc

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json

import kotlinx.coroutines.flow.MutableSharedFlow

import org.publicvalue.multiplatform.oidc.DefaultOpenIdConnectClient
import org.publicvalue.multiplatform.oidc.OpenIdConnectClientConfig
import org.publicvalue.multiplatform.oidc.tokenstore.TokenRefreshHandler
import org.publicvalue.multiplatform.oidc.tokenstore.TokenStore
import org.publicvalue.multiplatform.oidc.types.CodeChallengeMethod

internal class RealOidcClientFactory(
    baseUri: String,
    clientId: String,
    redirectUri: String,
    private val refreshFailedFlow: MutableSharedFlow<Exception>
) {
    /**
     * Built once and shared by every client that create returns; endpoints is null, so they are
     * read from discovery under baseUri, and offline_access asks the provider for a refresh token.
     */
    private val oidcConfig = OpenIdConnectClientConfig(
        discoveryUri = "$baseUri/.well-known/openid-configuration",
        endpoints = null,
        clientId = clientId,
        clientSecret = null,
        scope = "openid profile offline_access",
        codeChallengeMethod = CodeChallengeMethod.S256,
        redirectUri = redirectUri,
    )

    fun create(tokenStore: TokenStore): OidcClient {
        // Each call builds its own HttpClient, with JSON content negotiation for the server's
        // responses and a 10-second request timeout.
        val oidcClient = DefaultOpenIdConnectClient(
            httpClient = HttpClient {
                install(ContentNegotiation) {
                    json()
                }
                install(HttpTimeout) { requestTimeoutMillis = 10_000 }
            },
            config = oidcConfig,
        )
        // The same handler goes to both OidcClient and the bearer plugin, so they share one
        // refresh path over the same token store.
        val tokenRefreshHandler = TokenRefreshHandler(tokenStore)
        // The trailing lambda is an HttpClient configuration block handed to OidcClient, not
        // applied to the client built above.
        return OidcClient(oidcClient, tokenStore, tokenRefreshHandler) {
            install(Auth) {
                // Failed token refreshes are forwarded to the shared flow
                oidcBearer(tokenStore, tokenRefreshHandler, oidcClient) {
                    refreshFailedFlow.emit(it)
                }
            }
        }
    }
}
