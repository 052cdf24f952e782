/*
 * Outcome of authentication: a signed-in Principal, or a failure message.
 */
package shared.oidc

sealed interface AuthResult {
    data class Success(val principal: Principal) : AuthResult
    data class Failure(val message: String) : AuthResult
}
