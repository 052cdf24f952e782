/*
 * Current authentication state: signed out, or signed in with a Principal.
 */
package shared.oidc

sealed interface OidcState {
    data object SignedOut : OidcState
    data class SignedIn(val principal: Principal) : OidcState
}
