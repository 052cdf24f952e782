/*
 * Bundles an OpenIdConnectClient with its token store, token refresh handler and a Ktor
 * HttpClientConfig lambda, so these pieces travel together as one value.
 */
package shared.oidc

import io.ktor.client.HttpClientConfig
import org.publicvalue.multiplatform.oidc.OpenIdConnectClient
import org.publicvalue.multiplatform.oidc.tokenstore.TokenRefreshHandler
import org.publicvalue.multiplatform.oidc.tokenstore.TokenStore

data class OidcClient(
    val openIdConnectClient: OpenIdConnectClient,
    val tokenStore: TokenStore,
    val tokenRefreshHandler: TokenRefreshHandler,
    val serviceHttpClientConfig: HttpClientConfig<*>.() -> Unit,
)
