package shared.oidc

/**
 * The signed-in user; subject is the ID token's sub.
 */
data class Principal(val subject: String)
