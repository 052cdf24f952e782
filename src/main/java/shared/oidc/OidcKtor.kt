package shared.oidc

import io.ktor.client.HttpClient
import io.ktor.client.plugins.auth.AuthConfig
import io.ktor.client.plugins.auth.authProviders
import io.ktor.client.plugins.auth.providers.BearerAuthProvider
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import org.publicvalue.multiplatform.oidc.OpenIdConnectClient
import org.publicvalue.multiplatform.oidc.OpenIdConnectException
import org.publicvalue.multiplatform.oidc.tokenstore.TokenRefreshHandler
import org.publicvalue.multiplatform.oidc.tokenstore.TokenStore

/**
 * Configures the Ktor [AuthConfig] to use Bearer token authentication backed by [tokenStore].
 *
 * Tokens are loaded from the store and refreshed through [refreshHandler] with [client].
 * On a failed refresh caused by [OpenIdConnectException.UnsuccessfulTokenRequest],
 * [onRefreshFailed] is invoked with that exception.
 */
fun AuthConfig.oidcBearer(
    tokenStore: TokenStore,
    refreshHandler: TokenRefreshHandler,
    client: OpenIdConnectClient,
    onRefreshFailed: suspend (Exception) -> Unit,
) {
    bearer {
        loadTokens {
            val accessToken = tokenStore.getAccessToken()
            val refreshToken = tokenStore.getRefreshToken()
            // No stored access token means no header is sent; a missing refresh token becomes an
            // empty string.
            if (accessToken != null) BearerTokens(accessToken = accessToken, refreshToken = refreshToken ?: "")
            else null
        }
        refreshTokens {
            val tokens = try {
                // Without previous tokens, the handler receives an empty old access token.
                refreshHandler.refreshAndSaveToken(client, oldTokens?.accessToken ?: "")
            } catch (e: OpenIdConnectException) {
                // Only a rejected token request notifies the caller; other OIDC errors are
                // swallowed here.
                if (e is OpenIdConnectException.UnsuccessfulTokenRequest) {
                    onRefreshFailed(e)
                }
                // Returning null makes Ktor give up on the refresh, so the unauthorized response
                // is returned unchanged.
                null
            }
            if (tokens != null) BearerTokens(accessToken = tokens.accessToken, refreshToken = tokens.refreshToken ?: "")
            else null
        }
    }
}

/**
 * Clears the cached Bearer tokens held by the Ktor auth plugin, if exactly one
 * Bearer provider is installed.
 */
fun HttpClient.removeTokens() {
    // Zero or several Bearer providers leave the cached tokens untouched.
    authProviders.filterIsInstance<BearerAuthProvider>().singleOrNull()?.clearToken()
}
