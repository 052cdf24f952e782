package shared.oidc

import kotlinx.coroutines.flow.StateFlow

/**
 * High-level OIDC entry point.
 *
 * The interactive flows ([signUp], [signIn]) take a platform [OidcBrowserOpener] to open
 * the authorization URL.
 */
interface OidcService {
    /**
     * Current sign-in status; new collectors receive the latest value at once.
     */
    val state: StateFlow<OidcState>

    suspend fun signUp(browserOpener: OidcBrowserOpener): AuthResult

    suspend fun signIn(browserOpener: OidcBrowserOpener): AuthResult

    suspend fun signOut()
}
